/*
 * Shows one company's vouchers as a list with a header row first and, while no vouchers are held,
 * a loading row under it, so adapter positions run one ahead of item indexes. The constructor
 * seeds the rows from the company's stored active vouchers. Each loader result then passes through
 * convertDataToList, which may write the company's voucher count back to the database, and
 * replaces the rows. Each row shows the voucher's name, subline, a coloured countdown badge and a
 * lock icon. A tap on a locked voucher asks for confirmation and then opens the register screen. A
 * tap on an unlocked one opens the offer screen, but only after the main activity's services check
 * when the voucher needs location.
 */
package com.daldeza.samy.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.fragments.OfferFragment;
import com.daldeza.samy.fragments.OfferRegisterFragment;
import com.daldeza.samy.loaders.OfferListLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.HeaderBarLogo;
import net.eldavan.webservice.VoucherDetails;

/**
 * Item type and data type are both VoucherDetails, so loader results become rows without
 * conversion. Taps only navigate when this adapter is set as the ListView's item click listener.
 */
public class OfferListAdapter extends SamyListLoaderAdapter<VoucherDetails, VoucherDetails> implements AdapterView.OnItemClickListener
{
	private static final String TAG = OfferListAdapter.class.getSimpleName();
	private CompanyDetails companyDetails;
	/**
	 * View type ids. ListView needs each one to be below getViewTypeCount, which returns 3.
	 */
	public static final int HEADER_VIEW = 0;
	public static final int ITEM_VIEW   = 1;
	public static final int LOADING_VIEW = 2;
	private AlertDialog alertDialog = null;
	/**
	 * Static, so all adapters share one instance, and each constructor sets it to the current
	 * time.
	 */
	private static final Calendar calendar = Calendar.getInstance();
	/**
	 * Badge backgrounds are loaded once in the constructor and reused by every row.
	 */
	private Drawable red;
	private Drawable yellow;
	private Drawable green;
	
	public OfferListAdapter(Context context,int companyId) 
	{
		// The superclass constructor already starts the offer loader. The empty list passed here
		// is not where rows are read from, since the base class keeps its own items list.
		super(context, R.layout.offers_list_item, android.R.id.text1, companyId, new ArrayList<VoucherDetails>(),SamyLoaderConstants.LOADER_OFFER_DETAILS_LIST);
		calendar.setTime(new Date());
		List<VoucherDetails> items = new ArrayList<VoucherDetails>();
		// Null when the company has no stored record. Rows then start empty and the header cannot
		// be filled.
		companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyId);
		if(companyDetails!=null) {
			items = (List<VoucherDetails>)companyDetails.getActiveVouchers();
		}
		// Seeds the rows before the loader delivers; onLoadFinished later replaces them.
		setItems(items);
		red = getContext().getResources().getDrawable(R.drawable.rounded_edges_red);
		yellow = getContext().getResources().getDrawable(R.drawable.rounded_edges_yellow);
		green = getContext().getResources().getDrawable(R.drawable.rounded_edges_green);
	}
	
	/**
	 * Fills the header from companyDetails. The count shown is the stored voucher count, not the
	 * number of rows. Any failure, including a null companyDetails, is logged and leaves the
	 * header partly filled.
	 */
	public void resetHeader(View headerView) {
		try {
			TextView title = (TextView)headerView.findViewById(R.id.title);
			title.setText(companyDetails.getTitle());
			HeaderBarLogo logo = companyDetails.getHeaderBarLogo();
			ImageView imgLogo = (ImageView)headerView.findViewById(R.id.headerBarLogo);
			TextView offerCount = (TextView)headerView.findViewById(R.id.offerCount);
			offerCount.setText(Integer.toString(companyDetails.getVoucherCount()));
			if(logo!=null) {
				imgLogo.setImageBitmap(logo.getBitmap());
			} else {
				imgLogo.setImageBitmap(null);
			}
		} catch(Exception ex) {
			Log.e(TAG,"Unable to reset header: "+ex.getMessage(),ex);
		}
	}
	
	public void initLoadingView(View loadView) {
		try {
			TextView loadingText = (TextView)loadView.findViewById(R.id.loadingText);
			ProgressBar loadingProgress = (ProgressBar)loadView.findViewById(R.id.loadingProgress);
		} catch(Exception ex) {
			Log.e(TAG,"Unable to reset header: "+ex.getMessage(),ex);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = ITEM_VIEW;
		if(position == 0) {
			type = HEADER_VIEW;
		} else if(position == 1 && super.getCount() == 0) {
			type = LOADING_VIEW;
		}
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public int getCount() {
		int count = super.getCount();
		
		if(count == 0) {
			count += 2;
		} else {
			count += 1;
		}
		return count;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != HEADER_VIEW && getItemViewType(position) != LOADING_VIEW;
	}

	/**
	 * NewApi lint is suppressed because setBackground is only called behind the SDK version check
	 * below.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch(getItemViewType(position))
		{
			case HEADER_VIEW:
				// Header and loading views are filled only when first inflated; a recycled one is
				// returned as it is.
				if(convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.offers_header, null);
					resetHeader(convertView);
					// A null tag marks header and loading views, so the item branch never treats
					// them as carrying a view holder.
					convertView.setTag(null);
				}
				Log.v(TAG,"Return HEADER_VIEW convertView at pos: "+position);
			break;
			case LOADING_VIEW:
				if(convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.loading_list_item, null);
					initLoadingView(convertView);
					convertView.setTag(null);
				}
				Log.v(TAG,"Return LOADING_VIEW convertView at pos: "+position);
				break;
			case ITEM_VIEW:
				Log.v(TAG,"Return ITEM_VIEW convertView at pos: "+position);
				// Position 0 is the header, so row data sits one index lower.
				int index = position - 1;
				try{
					OfferListViewHolder holder = null;
					// A recycled view without a holder, such as a header or loading view, is
					// replaced by a fresh item layout.
					if(convertView == null || convertView.getTag() == null) {
						holder = new OfferListViewHolder();
						LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.offers_list_item, null);
						holder.name = (TextView)convertView.findViewById(R.id.offerName);
						holder.subline = (TextView)convertView.findViewById(R.id.offerSubline);
						holder.expires = (TextView)convertView.findViewById(R.id.expiration);
						holder.lock = (ImageView)convertView.findViewById(R.id.lock);
						convertView.setTag(holder);
					} else {
						holder = (OfferListViewHolder)convertView.getTag();
					}
					
					// With no matching item, the row keeps the recycled view's old text or the
					// layout's defaults.
					if(items==null || items.isEmpty() || getItem(index)==null) {
						Log.w(TAG,"Warning ZERO items in ArrayAdapter!");
						//NO DATA BY INDEX or list data is empty!
					} else {
						VoucherDetails item = getItem(index);
						if(item!=null) {
							holder.name.setText(item.getName());
							holder.subline.setText(item.getSubline());
							
							// Whole days left, or -1 once the end has passed.
							long expiresIn = expiresIn(item.getEnd());
							
							String daysTxt = String.format("%s %s",expiresIn, getContext().getString(R.string.days));
							
							Drawable bg = green;
							
							// Badge bands: 0 or 1 day is red with the singular unit, 2 or 3 is
							// yellow, and 4 or more, as well as -1, stay green with the plural
							// unit. Example: 36 hours left truncates to 1, giving a red "1 day".
							if(expiresIn >= 0 && expiresIn <= 1) {
								bg = red;
								daysTxt = String.format("%s %s",expiresIn, getContext().getString(R.string.day));
							} else if(expiresIn > 1 && expiresIn < 4) {
								bg = yellow;
							}
							
							// setBackground exists from Jelly Bean on; older releases need
							// setBackgroundDrawable.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								holder.expires.setBackground(bg);
							} else {
								holder.expires.setBackgroundDrawable(bg);
							}
							
							holder.expires.setText(daysTxt);
							if(item.isLocked()) {
								holder.lock.setVisibility(View.VISIBLE);
							} else {
								holder.lock.setVisibility(View.GONE);
							}
						}
					}
				} catch(Exception ex) {
					// Logs the line of the innermost frame that threw, then the full exception.
					// The partly bound view is still returned.
					StackTraceElement[] stack = ex.getStackTrace();
					Log.e(TAG,"Line error: "+stack[0].getLineNumber());
					Log.e(TAG,"Unable to getView at position maybe not added yet? "+index,ex);
				}
			break;
		}
		return convertView;
	}
	
	/**
	 * Truncates to whole days, so 47 hours left gives 1 and 30 minutes gives 0. Any past end date
	 * gives -1 rather than a larger negative count. The end date must not be null.
	 */
	private long expiresIn(Date endDate) {
		long daysLeft = 0;
		long endTime = endDate.getTime();
		long nowTime = new Date().getTime();
		long diff = endTime - nowTime; //value in ms
		if(diff < 0) {
			daysLeft = -1;
		} else {
			daysLeft = TimeUnit.MILLISECONDS.toDays(diff);
		}
		return daysLeft;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Only voucher rows act; subtracting one from the position skips the header to reach the
		// item index.
		if(getItemViewType(position)==ITEM_VIEW)
		{
			final VoucherDetails voucher = getItem(position - 1);
			if(voucher != null) {
				if(voucher.isLocked()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
					Context context = getContext();
					alert.setTitle(context.getString(R.string.exclusive_offer_title));
					alert.setMessage(context.getString(R.string.exclusive_offer_msg));
					alert.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
						// The init call below stores the voucher in this field so onClick can read
						// it once the dialog is answered.
						private VoucherDetails voucher;
						
						private DialogInterface.OnClickListener init(VoucherDetails voucher)
						{
							this.voucher = voucher;
							return this;
						}
						
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							 Bundle b = new Bundle();
							 // The voucher id goes under the VoucherDetails class name key, the
							 // same key useOffer uses.
							 b.putInt(VoucherDetails.class.getName(), voucher.getId());
							 
							switchContent(OfferRegisterFragment.newInstance(b), true);
							dialog.cancel();
						}

					}.init(voucher));

					alert.setNegativeButton(context.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});
					AlertDialog ad = alert.create();
					// Not cancelable, so the dialog closes only through Yes or No.
					ad.setCancelable(false);
					ad.show();
				} else {
					// A voucher that needs location opens only when servicesConnected(false)
					// returns true; otherwise the tap does nothing more here.
					if(voucher.isNeedsLocation()) {
						Log.e(TAG,"Needs Location Services!");
						if(getSamyMainActivity().servicesConnected(false)) {
							useOffer(voucher);
						}
					} else {
						useOffer(voucher);
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the current content with the offer screen for this voucher and adds that change to
	 * the back stack.
	 */
	private void useOffer(VoucherDetails voucher) {
		Bundle b = new Bundle();
		b.putInt(VoucherDetails.class.getName(), voucher.getId());
		switchContent(OfferFragment.newInstance(b), true);
	}
	
	private void checkLocationEnabled() {
		// Skips building a second dialog while the previous one is still showing.
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setMessage(getContext().getResources().getString(R.string.offer_requires_location));

			alert.setPositiveButton(getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							dialog.cancel();
							// Opens the system location settings screen through the adapter's
							// context.
							Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							getContext().startActivity(i);
						}
			});

			alert.setNegativeButton(getContext().getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			alertDialog = alert.create();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}
	
	@Override
	public Loader<List<VoucherDetails>> onCreateLoader(int id, Bundle args) 
	{
		Loader<List<VoucherDetails>> loader = null;
		// Only the offer list id gets a loader, and forceLoad starts loading at once. Any other id
		// returns null.
		if(id == SamyLoaderConstants.LOADER_OFFER_DETAILS_LIST)
		{
			loader = new OfferListLoader(getContext(),getCompanyId());
			loader.forceLoad();
		}
		return loader;
	}
	
	@Override
	public void onLoaderReset(Loader<List<VoucherDetails>> loader) {
		// Forces a fresh load, where the base class would reset the loader.
		loader.forceLoad();
	}
	
	/**
	 * Orders by days left in descending order, so later-ending vouchers sort first. Two vouchers
	 * that truncate to the same day count compare equal.
	 */
	private Comparator<VoucherDetails> COMPARATOR_DATE_ASC = new Comparator<VoucherDetails>() {
		public int compare(VoucherDetails object1, VoucherDetails object2) {
			if (expiresIn(object1.getEnd()) > expiresIn(object2.getEnd()))
				return -1;
			if (expiresIn(object1.getEnd()) < expiresIn(object2.getEnd()))
				return 1;
			return 0;
		};
	};
	
	@Override
	public List<VoucherDetails> convertDataToList(List<VoucherDetails> data) {
		Log.e(TAG,"#convertDataToList(): Sorting Voucher Data!");
		// When the active voucher count differs from the stored count, the company record is
		// written back; a company missing when the adapter was built has no record to write.
		// Data is returned unchanged.
		if(companyDetails == null) return data;
		int beforeUpdateCount = companyDetails.getVoucherCount();
		int voucherCount = companyDetails.getActiveVoucherCount();
		if(voucherCount != beforeUpdateCount) {
			Log.e(TAG,"Updating voucher count!"+companyDetails.getVoucherCount());
			SamyDataManager.getDatabaseManager().updateCompanyDetailsNotChildren(companyDetails);
		}
		return data;
	}
	
	/**
	 * Holds the four child views of an inflated item row, so rebinding a recycled row skips the
	 * view lookups.
	 */
	static class OfferListViewHolder {
		TextView name;
		TextView subline;
		TextView expires;
		ImageView lock;
	}
}
