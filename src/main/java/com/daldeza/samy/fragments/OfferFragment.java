/*
 * Shows one voucher: its HTML in a WebView, a button that saves it to My Samy, a button that uses
 * it, and action-bar items to share it or open its website. onActivityCreated looks the voucher up
 * by the id in its arguments and picks the coupon fragment that "use" navigates to. It then wires
 * both buttons, loads the voucher HTML and records a Voucher_Impression interaction. Saving and
 * using write the voucher back to the database and notify the company's dynamic loader and all
 * loaders; navigation goes through SamyMainActivity.switchContent. setRetainInstance(true) keeps
 * this instance, with its cached view and coupon, across activity recreation.
 */
package com.daldeza.samy.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.HtmlUtil;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.SamyWebViewClient;

import java.util.Date;
import java.util.HashMap;

import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.VoucherDetails;

public class OfferFragment extends SamyBaseFragment {
	private static final String TAG = OfferFragment.class.getName();
	private Button useOfferButton;
	private Button saveToMySamy;
	private String website;
	private WebView webView;
	/**
	 * Placeholder page loaded when the view is created; onActivityCreated replaces it with the
	 * voucher's own HTML.
	 */
	public String data = "<html><body><h1> Here is where the offer's term and conditions are shown</body></html>";
	private VoucherDetails voucher;
	private SamyMainActivity activity;
	private View view;
	private OfferCouponFragment coupon;
	/**
	 * Set from outside through setHasExpired. When true, the use button is disabled during set-up
	 * and a click shows the expired dialog.
	 */
	private boolean hasExpired = false;
	private static final String MARKET_LINK = "market://details?id=com.daldeza.samy";
	
	/**
	 * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected.
	 */
	private final int SHARE = 4;
	private final int WEBSITE = 1;
	
	public static OfferFragment newInstance(Bundle bundle) {
		OfferFragment frag = new OfferFragment();
		frag.setArguments(bundle);
		return frag;
	}
	
	public void readArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A missing key yields 0, which is treated as "no voucher".
			int voucherId = bundle.getInt(VoucherDetails.class.getName(), 0);
			if (voucherId > 0) { 
				voucher = SamyDataManager.getDatabaseManager().getVoucherDetailsById(voucherId);
				if (voucher != null) {
					// A time limit of -1 marks an untimed offer with a plain OfferCouponFragment;
					// any other value uses a TimedOfferCouponFragment.
					if(voucher.getTimeLimit() != -1) {
						// The key joins the class name and the voucher id, for example the class
						// name followed by 42 for voucher 42. Each voucher therefore gets its own
						// cache entry.
						String offerKey = TimedOfferCouponFragment.class.getName() + voucher.getId();
						// The static map is created lazily and outlives this fragment. Opening the
						// same timed offer again reuses the stored coupon instead of creating a
						// new one.
						if(SamyMainActivity.timedOfferCoupons == null) {
							SamyMainActivity.timedOfferCoupons = new HashMap<String, Fragment>();
						}
						Fragment frag = SamyMainActivity.timedOfferCoupons.get(offerKey);
						TimedOfferCouponFragment timedOffer = null;
						if(frag != null) {
							timedOffer = (TimedOfferCouponFragment) frag;
						}
						if(timedOffer == null) {
							timedOffer = TimedOfferCouponFragment.newTimedInstance(this, bundle);
							SamyMainActivity.timedOfferCoupons.put(offerKey, timedOffer);
						}
						setCoupon(timedOffer);
					}else {
						setCoupon(OfferCouponFragment.newInstance(this, bundle));
					}			
					// Rebuilds the options menu now that the voucher is known, so the Website item
					// can be added.
					getSherlockActivity().supportInvalidateOptionsMenu();
				}
			}
		}			
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and the WebView configured only once. A retained instance reuses
		// the view after detaching it from its previous parent.
		if (view == null) {
			view = inflater.inflate(R.layout.offer, container, false);
			webView = (WebView)view.findViewById(R.id.webview);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			// 1024 * 1024 * 8 = 8,388,608 bytes of application cache.
			webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new SamyWebViewClient(getActivity()));
			webView.loadDataWithBaseURL("fake://not/needed", data, "text/html", "utf-8", "");	
			webView.getSettings().setLoadWithOverviewMode(false);
		} else {
			((ViewGroup) view.getParent()).removeView(view);
		}

		return view;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
		// readArguments must run before the voucher checks below, because they depend on the
		// voucher and coupon it sets.
		readArguments();
		activity = (SamyMainActivity) getActivity();
		// Without a voucher (no such row) the page keeps its placeholder and the buttons do
		// nothing.
		if(voucher == null) {
			Log.wtf(TAG, "Voucher is null");
			return;
		}
		
		saveToMySamy = (Button) view.findViewById(R.id.save_to_samy);
		if(voucher.isMySamy()) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				saveToMySamy.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.roundrect_darkgrey));
			}else {
				saveToMySamy.setBackground(getActivity().getResources().getDrawable(R.drawable.roundrect_darkgrey));
			}
			saveToMySamy.setText(getActivity().getString(R.string.offer_save_to_my_samy_added));;
		}
		
		saveToMySamy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only on the first save. Once the voucher is marked, later clicks do
				// nothing.
				if(voucher.isMySamy() == false) {
					voucher.setMySamy(true);
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						saveToMySamy.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.roundrect_darkgrey));
					}else {
						saveToMySamy.setBackground(getActivity().getResources().getDrawable(R.drawable.roundrect_darkgrey));
					}
					SamyDataManager.getDatabaseManager().updateVoucherDetails(voucher);
					// The loader id is the company id plus LOADER_DYNAMIC; for company 7 it is 7 +
					// LOADER_DYNAMIC.
					SamyLoaderManager.getInstance(getActivity()).notifyDataChanged(voucher.getCompanyDetails().getId().intValue() + SamyLoaderConstants.LOADER_DYNAMIC, getClass());
					SamyLoaderManager.getInstance(getActivity()).notifyDataChangedOnAll(getClass());
					
					Interaction interaction = new Interaction("Favourite_Voucher");
					interaction.setDetail(voucher);
					Location loc = (((SamyMainActivity)getActivity()).getLastLocation());
					if(loc != null) {
						interaction.setInteractionLocation(loc, ((SamyMainActivity)getActivity()).getLastLocationTimeStamp());
					}
					// The interaction is stored in the database first, then
					// InteractionIntentService is started with the last location extras.
					SamyDataManager.getDatabaseManager().addInteraction(interaction);
			        Intent sendInteraction = new Intent(getSherlockActivity(), InteractionIntentService.class);
			    	sendInteraction.putExtras(((SamyMainActivity)getActivity()).getLastLocationBundle());
			    	
			        getSherlockActivity().startService(sendInteraction);
			        saveToMySamy = (Button) view.findViewById(R.id.save_to_samy);
			        saveToMySamy.setText(getActivity().getString(R.string.offer_save_to_my_samy_added));;
				}
			}
		});
		
		useOfferButton = (Button) view.findViewById(R.id.use_offer);
		// The use button is active only when neither the stored voucher nor the hasExpired flag
		// marks the offer as expired; otherwise the else branch greys it out.
		if(!voucher.isExpired() && !hasExpired) {
			useOfferButton.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					final Context context = getActivity();
					// Reloads the voucher on each click, so expiry and the last-use time come from
					// the latest saved row rather than the copy read at set-up.
					voucher = SamyDataManager.getDatabaseManager().getVoucherDetailsById(voucher.getId());
					if(voucher.getTimeLimit() != -1)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(activity);
						if(hasExpired || voucher.isExpired()) {
							alert.setTitle(context.getString(R.string.offer_has_expired));;
							alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {	
								public void onClick(DialogInterface dialog, int whichButton) {
										dialog.cancel();			    							
								}});
							
							AlertDialog alertDialog = alert.create();
							alertDialog.setCancelable(false);
							alertDialog.show();
						}
						else {
							// Refuse reuse while the time limit since the last use hasn't passed
							Date currDate = new Date();
							// A voucher that has never been used counts from 0, so the elapsed
							// time is the whole current epoch time and the reuse check passes.
							long currentlyUsing = 0;
							if(voucher.getCurrentlyUsing() == null) {
								currentlyUsing = 0;
							}
							else {
								currentlyUsing = voucher.getCurrentlyUsing().getTime();
							}
							// Negative limits other than -1 fall back to 180000 ms (three
							// minutes). Example: with a 60000 ms limit and a last use 20 s ago,
							// 20000 < 60000, so the toast is shown instead of the dialog.
							long timeExpiration = voucher.getTimeLimit() < 0 ? 180000 : voucher.getTimeLimit();
							if(currDate.getTime() - currentlyUsing < timeExpiration) {
								Toast.makeText(getActivity(), getActivity().getString(R.string.timed_offer_already_in_use), Toast.LENGTH_LONG).show();
							}
							else {
								alert.setTitle(context.getString(R.string.offer_time_limit_warning_title));
								alert.setMessage(context.getString(R.string.offer_time_limit_warning_msg));
								alert.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {	
									public void onClick(DialogInterface dialog, int whichButton) {
										if (coupon != null) {
											// Records the start of this use, saves it and notifies
											// the loaders before opening the coupon. The next
											// click is then measured from this time.
											voucher.setCurrentlyUsing(new Date());
											SamyDataManager.getDatabaseManager().updateVoucherDetails(voucher);
											SamyLoaderManager.getInstance(getActivity()).notifyDataChanged(voucher.getCompanyDetails().getId().intValue() + SamyLoaderConstants.LOADER_DYNAMIC, getClass());
											SamyLoaderManager.getInstance(getActivity()).notifyDataChangedOnAll(getClass());
											
											activity.switchContent(activity.currentMenu, coupon, true);
										} else {
											Log.e(TAG, "OfferCouponFragment shouldn't ever be NULL when trying to use it... that means OfferFragment didn't get instantiate it with a bundle that had a coupon");
										}
									}});
								alert.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int whichButton) {
								        dialog.cancel();
								    }
								});
								
								AlertDialog alertDialog = alert.create();
								alertDialog.setCancelable(false);
								alertDialog.show();
							}				
						}
					}
					else {
						// Untimed offers open the cached coupon if there is one; otherwise they
						// open a new coupon built without a bundle.
						if (coupon != null) {
							activity.switchContent(activity.currentMenu, coupon, true);
						} else {
							activity.switchContent(activity.currentMenu, OfferCouponFragment.newInstance(OfferFragment.this, null), true);	
						}
					}
				}
			});
		}
		else {
			// Expired state: the save button is hidden, the use button is greyed, relabelled and
			// loses its click listener.
			saveToMySamy.setVisibility(View.INVISIBLE);
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				useOfferButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.roundrect_darkgrey));
			}else {
				useOfferButton.setBackground(getActivity().getResources().getDrawable(R.drawable.roundrect_darkgrey));
			}
			
			useOfferButton.setText(getActivity().getString(R.string.offer_used));
			useOfferButton.setOnClickListener(null);
		}
		
		
		if (voucher != null) {
			data = voucher.getVoucherHtml();
			if (data != null) {
				data = HtmlUtil.ReplaceImgTagsWithImageData(data);
			} else {
				// Fallback page built from the voucher's name and subline when it has no HTML.
				data = "<h1>" + voucher.getName() + "</h1><p>" + voucher.getSubline() + "</p>";
			}
			webView.loadDataWithBaseURL("fake://not/needed", data, "text/html", "utf-8", "");	
			// An impression is recorded every time this set-up runs with a voucher.
			Interaction interaction = new Interaction("Voucher_Impression");
			interaction.setDetail(voucher);
			Location loc = (((SamyMainActivity)getActivity()).getLastLocation());
			if(loc != null) {
				interaction.setInteractionLocation(loc, ((SamyMainActivity)getActivity()).getLastLocationTimeStamp());					
			}
			SamyDataManager.getDatabaseManager().addInteraction(interaction);
	        Intent sendInteraction = new Intent(getSherlockActivity(), InteractionIntentService.class);
	    	sendInteraction.putExtras(((SamyMainActivity)getActivity()).getLastLocationBundle());
	        getSherlockActivity().startService(sendInteraction);
		}else {
			Log.e(TAG, "Voucher is null unable to add interaction to queue");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(voucher != null && voucher.getCompanyDetails() != null) {
			// Title is "offer" + separator + the company title when the company is known;
			// otherwise just "offer".
			getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.offer) + getResources().getString(R.string.header_sep) + voucher.getCompanyDetails().getTitle());
		}else {
			getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.offer));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Context context = getActivity();
		// The subject is formatted with the company title and the voucher name; the body is a
		// fixed string resource.
		if(item.getItemId() == SHARE && voucher != null) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String subjectFormat = context.getString(R.string.email_subject);
			String subject = String.format(subjectFormat, voucher.getCompanyDetails().getTitle(), voucher.getName());
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			String content = context.getString(R.string.email_content);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
			activity.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_via)));
		}
		// website is set only in onCreateOptionsMenu, together with adding this item, so the item
		// exists only when a URL was present.
		if (item.getItemId() == WEBSITE) {
			activity.switchContent(activity.currentMenu, SimpleWebContentFragment.newInstance(website), true);
		} 
		// Returns true for every item, so this fragment consumes all selections, including ones it
		// did not handle.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item;
		// Share is added even without a voucher; selecting it then does nothing because of the
		// voucher check in onOptionsItemSelected.
		item = menu.add(0, SHARE, 0, getActivity().getString(R.string.share)).setIcon(R.drawable.social_share);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (voucher != null) {
			// The Website item is added only for a non-null, non-empty URL.
			if (voucher.getUrl() != null && !voucher.getUrl().isEmpty()) {
				website = voucher.getUrl();
				item = menu.add(0, WEBSITE, 1, "Website").setIcon(R.drawable.website);
				item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}		
		}		
	}
	
	public OfferCouponFragment getCoupon() {
		return coupon;
	}

	public void setCoupon(OfferCouponFragment coupon) {
		this.coupon = coupon;
	}
	
	public boolean isHasExpired() {
		return hasExpired;
	}

	public void setHasExpired(boolean hasExpired) {
		this.hasExpired = hasExpired;
	}
	
}
