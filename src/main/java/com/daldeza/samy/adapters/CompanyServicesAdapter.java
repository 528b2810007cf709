/*
 * Builds the list of service rows for one company and sends each tap on a row to the matching
 * screen. The constructor fills the rows from cached company data, then restarts a loader keyed to
 * the company. When that loader delivers non-null data, onLoadFinished sets loaded and calls
 * reinitialize, which rebuilds every row and clears the offers row's spinner. onItemClick matches
 * the tapped row by its title, and for web menu rows by service type and index. Offers, messages
 * and cards open only for a company in My Samy; otherwise alertAddToMySamy asks first and, on Yes,
 * runs onItemClick again with the same arguments.
 */
package com.daldeza.samy.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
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
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.fragments.AroundMeBlackBerryFragment;
import com.daldeza.samy.fragments.AroundMeListFragment;
import com.daldeza.samy.fragments.ContactFragment;
import com.daldeza.samy.fragments.MembershipCardFragment;
import com.daldeza.samy.fragments.MenuServiceItemWebFragment;
import com.daldeza.samy.fragments.NewMessageListFragment;
import com.daldeza.samy.fragments.OfferListFragment;
import com.daldeza.samy.fragments.RatingFeedbackFragment;
import com.daldeza.samy.loaders.CompanyDetailsLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.AlertsIntentService;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.uidata.CompanyServiceItem;
import com.daldeza.samy.uidata.CompanyServiceItemInterface;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.MenuServiceItem;
import net.eldavan.webservice.RatingService;

/**
 * Company services adapter
 * 
 */
public class CompanyServicesAdapter extends SamyListArrayAdapter<CompanyServiceItemInterface> implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<CompanyDetails> {

	private static final String TAG = CompanyServicesAdapter.class.getSimpleName();
	/**
	 * Used for strings and resources, and cast to SamyMainActivity in the click and interaction
	 * code, so the adapter must be built with that activity or those casts throw.
	 */
	private Context context;
	/**
	 * Replaced by reinitialize, onLoadFinished and the click paths, but always by a record looked
	 * up with the same id, so the loader key and every database query keep pointing at one
	 * company.
	 */
	private CompanyDetails companyDetails;
	/**
	 * Set only by checkLocationEnabled, so it does not open a second location prompt while one is
	 * showing; the dialogs in onItemClick and alertAddToMySamy are locals and are not tracked
	 * here.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * False until the loader first returns non-null data; while false, reinitialize marks the
	 * offers row as loading.
	 */
	private boolean loaded = false;

	/**
	 * Class Contructor
	 * 
	 * @param context
	 * @param companyDetails
	 */
	public CompanyServicesAdapter(Context context, CompanyDetails companyDetails) {
		// Starts with an empty list; reinitialize fills the rows right after.
		super(context, R.layout.company_services_item, android.R.id.text1, new ArrayList<CompanyServiceItemInterface>());

		this.context = context;
		this.companyDetails = companyDetails;

		// Rows are built from cached data before the loader starts, so the list is not empty while
		// it loads. A null companyDetails gets through reinitialize but throws at getId on the
		// next line.
		reinitialize();
		// Restart the company details loader in case it already exists
		SamyLoaderManager.getInstance(null).destroyLoader(companyDetails.getId() + SamyLoaderConstants.LOADER_DYNAMIC);
		// Each company gets its own loader id, its company id plus LOADER_DYNAMIC, and this
		// adapter receives the callbacks; destroying first makes the loader run again even if one
		// already existed for that id.
		SamyLoaderManager.getInstance(null).startLoader(companyDetails.getId() + SamyLoaderConstants.LOADER_DYNAMIC, this);
	}

	/**
	 * Rebuilds rows in a fixed order: cards only for a positive count, offers always, messages
	 * when the query returns a list, around me, one row per menu service item, contact, and rating
	 * only when its URL is non-empty. It reads the company from the database by the current id, so
	 * the record used is always the stored one, even straight after onLoadFinished.
	 */
	public void reinitialize() {
		Log.e(TAG, "reinitialize()");

		if (companyDetails != null) {

			// Always rebuild the items from fresh cached data
			companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyDetails.getId());
			if (items != null) {
				items.clear();
			} else {
				items = new ArrayList<CompanyServiceItemInterface>();
			}

			List<CompanyServiceItemInterface> newItems = new ArrayList<CompanyServiceItemInterface>();

			CompanyServiceItem serviceItem;

			// MembershipCardCount
			if (companyDetails.getMembershipCardCount() != null && companyDetails.getMembershipCardCount() > 0) {
				int cardSize = companyDetails.getMembershipCardCount();
				serviceItem = new CompanyServiceItem(context.getString(R.string.cards), context.getString(R.string.cards_subline), R.drawable.cards_icon, cardSize);
				newItems.add(serviceItem);
			}

			// VoucherCount 
			int offerSize = companyDetails.getVoucherCount();
			// The offers row is added even with zero vouchers; getView then hides its badge, and a
			// tap shows the no-offers dialog.
			serviceItem = new CompanyServiceItem(context.getString(R.string.offers), context.getString(R.string.offers_subline), R.drawable.new_offers_icon, offerSize);
			// mark as loading state until the company's loader has delivered
			serviceItem.setLoading(!loaded);
			newItems.add(serviceItem);

			// The branch count becomes the around-me badge; a null branch list gives 0 and hides
			// it.
			int aroundMeBranches = 0;
			if (companyDetails.getBranches() != null) {
				aroundMeBranches = companyDetails.getBranches().size();
			}

			List<AlertDetails> messages = SamyDataManager.getDatabaseManager().getAlertDetailsByTypeAndCompanyId("message", companyDetails.getId());
			// A non-null list adds the messages row even when it is empty. The badge counts only
			// unread messages, so 5 messages with 2 unread show 2.
			if (messages != null) {

				// Count unreads
				int messageUnreadCount = 0;
				for (AlertDetails details : messages) {
					if (!details.getRead()) {
						messageUnreadCount++;
					}
				}

				serviceItem = new CompanyServiceItem(context.getString(R.string.messages), context.getString(R.string.messages_subline), R.drawable.messages_icon, messageUnreadCount);

				newItems.add(serviceItem);
			}

			// Around me
			serviceItem = new CompanyServiceItem(context.getString(R.string.around_me), context.getString(R.string.around_me_subline), R.drawable.around_me_icon, aroundMeBranches);
			newItems.add(serviceItem);

			// Web view menu items added here including custom menu items (support for 1,2,3...N items)
			if (companyDetails.getMenuServiceItems() != null) {
				// For indexing web items, used for handling clicks in onItemClick
				int index = 0;
				for (MenuServiceItem menuServiceItem : companyDetails.getMenuServiceItems()) {
					serviceItem = new CompanyServiceItem(menuServiceItem.getTitle(), menuServiceItem.getSubline(), R.drawable.website);
					serviceItem.setServiceType(menuServiceItem.getType());
					serviceItem.setServiceIndex(index);
					newItems.add(serviceItem);
					index++;
				}
			}

			serviceItem = new CompanyServiceItem(context.getString(R.string.contact), context.getString(R.string.contact_subline), R.drawable.contact_icon);
			newItems.add(serviceItem);

			// Rating&Feedback
			RatingService rs = companyDetails.getRatingService();
			if (rs != null) {
				if (rs.getUrl() != null && rs.getUrl().length() > 0) {
					serviceItem = new CompanyServiceItem(rs.getTitle(), rs.getSubline(), R.drawable.rating_feedback_icon);
					serviceItem.setServiceType("web");
					newItems.add(serviceItem);
				}
			}

			setItems(newItems);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is built every call; it is used only when a new row is inflated, and a
		// passed-in row brings its own holder from the tag.
		CompanyServicesViewHolder holder = new CompanyServicesViewHolder();
		// Any exception while binding is logged and the row is returned as far as it was filled,
		// so one bad item gives a blank row instead of a crash.
		try {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.company_services_item, null);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subline = (TextView) convertView.findViewById(R.id.subline);
				holder.icon = (ImageView) convertView.findViewById(R.id.cs_item_icon);
				holder.badgeIcon = (ImageView) convertView.findViewById(R.id.badge_icon);
				holder.badgeText = (TextView) convertView.findViewById(R.id.badge_text);
				holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
				convertView.setTag(holder);
			} else {
				holder = (CompanyServicesViewHolder) convertView.getTag();
			}

			if (items != null && !items.isEmpty() && getItem(position) != null) {
				CompanyServiceItemInterface companyServiceItem = getItem(position);

				if (companyServiceItem.getTitle() != null) {
					holder.title.setText(companyServiceItem.getTitle());
				}
				if (companyServiceItem.getSubline() != null) {
					holder.subline.setText(companyServiceItem.getSubline());
				}

				// The badge shows only for a positive count: 3 shows "3", and 0 hides both the
				// badge image and its text.
				if (companyServiceItem.getCount() > 0) {
					holder.badgeIcon.setVisibility(View.VISIBLE);
					holder.badgeText.setVisibility(View.VISIBLE);
					holder.badgeText.setText("" + companyServiceItem.getCount());
				} else {
					holder.badgeIcon.setVisibility(View.GONE);
					holder.badgeText.setVisibility(View.GONE);
				}

				// Icon and spinner are set only for the concrete CompanyServiceItem; other
				// implementations keep the layout's default icon.
				if (companyServiceItem instanceof CompanyServiceItem) {
					CompanyServiceItem item = (CompanyServiceItem) companyServiceItem;
					Drawable d = context.getResources().getDrawable(item.getIconResourceId());
					if (d != null) {
						holder.icon.setImageDrawable(d);
					}
					if (item.isLoading()) {
						holder.loading.setProgress(1);
						holder.loading.setVisibility(View.VISIBLE);
					} else {
						holder.loading.setVisibility(View.GONE);
					}
				}
			} else {
				Log.w(TAG, "Warning ZERO items in ArrayAdapter!");
			}
		} catch (Exception e) {
			Log.w(TAG, "Unable to getView at position maybe not added yet? " + position, e);
		}
		return convertView;
	}

	// No row view is handed to another row for reuse, so one type count stays valid however many
	// rows the loader adds after the list was attached
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	/**
	 * Caches the row's view lookups on the row's tag, so a reused row is bound without calling
	 * findViewById again.
	 */
	static class CompanyServicesViewHolder {
		private ImageView icon;
		private ImageView badgeIcon;
		private TextView title;
		private TextView subline;
		private TextView badgeText;
		private ProgressBar loading;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Requires the adapter's context to be SamyMainActivity, which owns switchContent and the
		// current menu.
		SamyMainActivity act = (SamyMainActivity) context;
		CompanyServiceItemInterface companyServiceItemInterface = this.getItem(position);

		if (companyServiceItemInterface != null) {
			// Rows are told apart by their visible title, so a menu or rating title equal to one
			// of these string resources takes the first branch that matches, in this order:
			// offers, messages, around me, contact, rating, cards.
			if (companyServiceItemInterface.getTitle().equals(context.getString(R.string.offers))) {
				// Always get the fresh data from cache by service id before opening this
				companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyDetails.getId());
				if (companyDetails.getVoucherCount() > 0) {
					if (!companyDetails.isMySamy()) {
						alertAddToMySamy(parent, view, position, id);
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt(CompanyDetails.class.getName(), companyDetails.getId());
						act.switchContent(act.currentMenu, OfferListFragment.newInstance(bundle), true);
					}
				} else {
					// With no vouchers, a dialog that only its OK button can close replaces
					// navigation.
					AlertDialog.Builder alert = new AlertDialog.Builder(context);

					alert.setTitle(context.getString(R.string.no_offers));
					alert.setPositiveButton(act.getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
			} else if (companyServiceItemInterface.getTitle().equals(context.getString(R.string.messages))) {
				// Checks the stored messages rather than the row's unread badge, so a company
				// whose messages are all read still opens the list.
				if (SamyDataManager.getDatabaseManager().getAlertDetailsByTypeAndCompanyId("message", companyDetails.getId()).size() > 0) {
					if (!companyDetails.isMySamy()) {
						alertAddToMySamy(parent, view, position, id);
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt(CompanyDetails.class.getName(), companyDetails.getId());
						NewMessageListFragment frag = NewMessageListFragment.newInstance(bundle);
						act.switchContent(act.currentMenu, frag, true);
					}
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);

					alert.setTitle(context.getString(R.string.no_messages));
					alert.setPositiveButton(act.getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
			} else if (companyServiceItemInterface.getTitle().equals(context.getString(R.string.around_me))) {
				// The around-me screen opens only when the company has a branch list, even an
				// empty one.
				if (companyDetails.getBranches() != null) {
					
					Bundle bundle=new Bundle();
					bundle.putInt(CompanyDetails.class.getName(), companyDetails.getId());
					// When the os.name property is "qnx", a location-based fragment opens; on
					// other systems the list fragment opens only if servicesConnected(false)
					// returns true, and otherwise nothing happens.
					if (!System.getProperty("os.name").equals("qnx")) {
						if (getSamyMainActivity().servicesConnected(false)) {
							act.switchContent(act.currentMenu, AroundMeListFragment.newInstance(bundle), true);
						}
					} else {
						Location loc = ((SamyMainActivity) context).getLastLocation();

						Bundle locationBundle=new Bundle();
						locationBundle.putInt(CompanyDetails.class.getName(), companyDetails.getId());
						
						// With no last known location, latitude and longitude are passed as 0 and
						// 0.
						if (loc != null) {
							locationBundle.putDouble("latitude", loc.getLatitude());
							locationBundle.putDouble("longitude", loc.getLongitude());
						} else {
							locationBundle.putDouble("latitude", 0);
							locationBundle.putDouble("longitude", 0);
						}

						act.switchContent(act.currentMenu, AroundMeBlackBerryFragment.newInstance(locationBundle), true);
					}
				}
			} else if (companyServiceItemInterface.getTitle().equals(context.getString(R.string.contact))) {
				if (companyDetails.getContactDetails() != null) {
					Bundle bundle=new Bundle();
					bundle.putInt(CompanyDetails.class.getName(), companyDetails.getId());
					
					act.switchContent(act.currentMenu, ContactFragment.newInstance(bundle), true);
				}
			} // Rating&Feedback
			else if (companyDetails.getRatingService() != null && companyServiceItemInterface.getTitle().equals(companyDetails.getRatingService().getTitle())) {
				if (companyDetails.getRatingService() != null) {
					Bundle bundle=new Bundle();
					bundle.putInt(CompanyDetails.class.getName(), companyDetails.getId());
					RatingFeedbackFragment frag = RatingFeedbackFragment.newInstance(bundle);
					act.switchContent(act.currentMenu, frag, true);
				}
			} else if (companyServiceItemInterface.getTitle().equals(context.getString(R.string.cards))) {
				// The card count is checked on the current record before it is reloaded from the
				// database.
				if (companyDetails.getMembershipCardCount() != null && companyDetails.getMembershipCardCount() > 0) {
					companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyDetails.getId());

					if (!companyDetails.isMySamy()) {
						alertAddToMySamy(parent, view, position, id);
					}
					else {
						Bundle bundle = new Bundle();
						bundle.putInt(CompanyDetails.class.getName(), companyDetails.getId());
						MembershipCardFragment frag = MembershipCardFragment.newInstance(bundle);
						act.switchContent(act.currentMenu, frag, true);
					}
				}
			}else {

				// Web service, other menu items
				String type = companyServiceItemInterface.getServiceType();
				if (type.equalsIgnoreCase("web")) {
					Log.d(TAG, "WEB: " + type);

					if (companyDetails.getMenuServiceItems() != null && !companyDetails.getMenuServiceItems().isEmpty()) {
						// Get according to the service index
						ArrayList<MenuServiceItem> list = new ArrayList<MenuServiceItem>();
						// Copied into a list so the menu item can be read by the index stored on
						// the row.
						list.addAll(companyDetails.getMenuServiceItems());
						MenuServiceItem item = list.get(companyServiceItemInterface.getServiceIndex());

						Bundle bundle = new Bundle();
						bundle.putParcelable(MenuServiceItem.class.getName(), item);

						// Before the web screen opens, a Custom_Tab_Opened interaction is stored,
						// with location when one is known, and InteractionIntentService is started
						// with the last location bundle.
						Interaction interaction = new Interaction("Custom_Tab_Opened");
						Location loc = ((SamyMainActivity) context).getLastLocation();
						if (loc != null) {
							interaction.setInteractionLocation(loc, ((SamyMainActivity) context).getLastLocationTimeStamp());
						}
						interaction.setDetail(companyDetails);

						SamyDataManager.getDatabaseManager().addInteraction(interaction);

						Intent interactionIntent = new Intent(getContext(), InteractionIntentService.class);
						interactionIntent.putExtras(((SamyMainActivity) context).getLastLocationBundle());
						getContext().startService(interactionIntent);

						act.switchContent(act.currentMenu, MenuServiceItemWebFragment.newInstance(bundle), true);
					}
				}
			}

		}
	}

	/**
	 * Shows at most one location prompt at a time, checked through the alertDialog field; Yes
	 * closes it and opens the system location settings, No only closes it.
	 */
	private void checkLocationEnabled() {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setMessage(getContext().getResources().getString(R.string.no_gps_message));

			alert.setPositiveButton(getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					getContext().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});

			alert.setNegativeButton(getContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alertDialog = alert.create();
			alertDialog.setCancelable(false);
			alertDialog.show();

		}
	}

	/**
	 * Stores two interactions, Favourite_Company and OptIn, each with the last location when one
	 * is known. It then starts the interaction service and the alerts service, so alerts are
	 * refreshed for the newly added company.
	 */
	private void addToMySamyInteraction() {
		Interaction interaction = new Interaction("Favourite_Company");
		Location loc = ((SamyMainActivity) context).getLastLocation();
		if (loc != null)
			interaction.setInteractionLocation(loc, ((SamyMainActivity) context).getLastLocationTimeStamp());
		interaction.setDetail(companyDetails);
		SamyDataManager.getDatabaseManager().addInteraction(interaction);

		Interaction optInInteraction = new Interaction("OptIn");
		if (loc != null)
			optInInteraction.setInteractionLocation(loc, ((SamyMainActivity) context).getLastLocationTimeStamp());
		optInInteraction.setDetail(companyDetails);
		SamyDataManager.getDatabaseManager().addInteraction(optInInteraction);

		Intent interactionIntent = new Intent(getContext(), InteractionIntentService.class);
		interactionIntent.putExtras(((SamyMainActivity) context).getLastLocationBundle());
		getContext().startService(interactionIntent);

		Intent refreshAlerts = new Intent(getContext(), AlertsIntentService.class);
		getContext().startService(refreshAlerts);

	}

	@Override
	public Loader<CompanyDetails> onCreateLoader(int loaderId, Bundle data) {
		Log.d(TAG, "$ onCreateLoader");
		// The loader id and bundle are ignored; the loader is built for the current company id,
		// and forceLoad starts it at once.
		CompanyDetailsLoader loader = new CompanyDetailsLoader(getSamyMainActivity(), companyDetails.getId());
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<CompanyDetails> loader, CompanyDetails data) {
		Log.d(TAG, "$ onLoadFinished");
		// Null data leaves the rows and the loaded flag as they are, so the offers spinner keeps
		// showing.
		if (data != null) {
			companyDetails = data;
			loaded = true;
			reinitialize(); // re-init when loaded
		} else {
			Log.e(TAG, "$ onLoadFinished() data is null ");
		}
	}

	@Override
	public void onLoaderReset(Loader<CompanyDetails> loader) {
		loader.reset();
	}

	public void alertAddToMySamy(final AdapterView<?> parent, final View view, final int position, final long id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(getContext().getString(R.string.add_to_my_samy));
		// The company title is put into the message through the string resource's format argument.
		String msg = getContext().getString(R.string.add_to_my_samy_alert_msg, companyDetails.getTitle());
		alert.setMessage(msg);
		alert.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// On Yes, the flag is saved without the child records, the returned object
				// replaces the field, and loaders tied to this class are notified. After the
				// interactions are recorded, onItemClick is called again with the original
				// arguments; the flag is now true, so that same row opens its screen.
				companyDetails.setMySamy(true);
				companyDetails = SamyDataManager.getDatabaseManager().updateCompanyDetailsNotChildren(companyDetails);

				// Update fragment from same Loader
				SamyLoaderManager.getInstance(null).notifyDataChangedOnAll(getClass());
				addToMySamyInteraction();
				// Restart after user selected Yes and we then call onItemClick to restart the dialog for company services
				onItemClick(parent, view, position, id);
			}

		});
		alert.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alert.create();
		// Only Yes or No can close it; back and outside taps do nothing.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
}
