/*
 * Backs the settings list: it draws each SettingsItem's title and region text, and routes each tap
 * by comparing the tapped title with resource strings. A tap can open a debug screen, a web page,
 * a licence dialog, the help screen or a region picker. On construction it restarts the region
 * loader, and when the Region arrives, every item that already shows region text takes that
 * region's title. The picker reads all regions from the database and preselects the flagged one.
 * On OK it updates the database and the items, then hands the change to SetRegionAsync on a new
 * thread. The picker's maps, old region and chosen id are fields shared between selectRegion and
 * its dialog listeners.
 */
package com.daldeza.samy.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.async.SetRegionAsync;
import com.daldeza.samy.fragments.DebugSettingsFragment;
import com.daldeza.samy.fragments.FeedbackHelpFragment;
import com.daldeza.samy.fragments.SamySettingsFragment;
import com.daldeza.samy.fragments.SimpleWebContentFragment;
import com.daldeza.samy.loaders.RegionLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.uidata.SettingsItem;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.eldavan.webservice.Region;

/**
 * Silences the lint hint that suggests SparseArray for the Integer-keyed region map.
 */
@SuppressLint("UseSparseArrays")
public class SamySettingsAdapter extends SamyListArrayAdapter<SettingsItem>
		implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Region> {

	private static final String TAG = SamySettingsAdapter.class.getSimpleName();
	/**
	 * The locale string from getHackLocale is appended directly after the trailing "locale=".
	 */
	public static final String aboutUsURL = "https://info.example/?page=about-us-clean&locale=";
	public static final String termsOfUseURL = "https://info.example/?page=terms-of-use-clean&locale=";
	/**
	 * Appended to the server from Sync2Manager in getFeedbackHelpURL, so a region id can follow
	 * the trailing "region=".
	 */
	public static final String feedbackHelpURLEXT = "/api/Help?lang=en&region=";

	private DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();
	/**
	 * Static, so the list read by the most recent selectRegion call is shared by all adapter
	 * instances.
	 */
	private static List<Region> regionList = new ArrayList<Region>();
	private List<String> regionNames;
	private HashMap<Integer, Region> regionIdToRegionMap = new HashMap<Integer, Region>();
	/**
	 * With duplicate titles, the last region put under a title wins.
	 */
	private HashMap<String, Region> titleToRegionMap = new HashMap<String, Region>();
	/**
	 * Set by onLoadFinished and null until the loader delivers, so an early help tap logs an empty
	 * region id.
	 */
	private Region currentRegion = null;
	/**
	 * Region flagged as selected when the picker opened, or null if none was.
	 */
	private Region oldRegion;
	/**
	 * Id highlighted in the picker: -1 when nothing is selected, and replaced on every tap in the
	 * list.
	 */
	private Integer currentSelectedRegionId;
	private Context context;
	/**
	 * Licence text fetched on the first tap of the maps legal item and reused afterwards.
	 */
	private String legal;
	private SamySettingsFragment parent;

	public SamySettingsAdapter(SamySettingsFragment parentFragment, Context context,
			int resource, int textViewResourceId, ArrayList<SettingsItem> objects) {
		super(context, resource, textViewResourceId, objects);
		this.parent = parentFragment;
		this.context = context;
		this.items = objects;
		// The region loader is destroyed and then started with this adapter as its callbacks, so
		// the loaded region reaches onLoadFinished here.
		SamyLoaderManager.getInstance(context).destroyLoader(SamyLoaderConstants.LOADER_REGION);
		SamyLoaderManager.getInstance(context).startLoader(SamyLoaderConstants.LOADER_REGION, this);
	}

	/**
	 * Copies the given item's region text onto every item, including those that had none, without
	 * calling notifyDataSetChanged.
	 */
	public void updateSettingsItemRegion(SettingsItem item){
		for (SettingsItem settingItem : items) {
			settingItem.setRegion(item.getRegion());
		}
	}

	public String getFeedbackHelpURL() {
		return Sync2Manager.getServer(context) + feedbackHelpURLEXT;
	}

	/**
	 * Builds a locale string for the web pages. For the Switzerland and Canada regions the
	 * device language is combined with the region's country code, otherwise the device
	 * locale is used as is.
	 *
	 * @return the locale string to append to the page URLs
	 */
	public String getHackLocale() {
		Locale currentLocale = Locale.getDefault();
		String language = currentLocale.getLanguage();
		Region activeRegion = databaseManager.getActiveRegion();

		// Needs a non-null active region, and titles match ignoring case, e.g. language "fr" with
		// region "canada" gives "fr_CA".
		if (activeRegion.getTitle().equalsIgnoreCase("Switzerland")) {
			return language + "_CH";
		} else if (activeRegion.getTitle().equalsIgnoreCase("Canada")) {
			return language + "_CA";
		} else {
			return currentLocale.toString();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Computed on every click, even for items that never use it, so every click needs an
		// active region.
		String localeString = getHackLocale();
		// Assumes the adapter was built with a SamyMainActivity as its context.
		SamyMainActivity activity = ((SamyMainActivity) context);
		SettingsItem item = items.get(position);
		// Rows are matched by their visible title, not by position, so editing a string resource
		// changes which branch runs; titles that match nothing fall through to the error log.
		if (item.getTitle().equals(this.parent.buildVersionString)) {
			Log.i(TAG, "debug button clicked");
			Bundle b = new Bundle();
			b.putString("title", this.parent.buildVersionString);
			activity.switchContent(activity.currentMenu, DebugSettingsFragment.newInstance(b),
					true);
		} else if (item.getTitle().equals(getContext().getResources().getString(R.string.about_us))) {
			Log.i(TAG, "about us button clicked: " + aboutUsURL + localeString);
			activity.switchContent(activity.currentMenu,
					SimpleWebContentFragment.newInstance(aboutUsURL + localeString), true);
		} else if (item.getTitle().equals(
				getContext().getResources().getString(R.string.terms_of_use))) {
			Log.i(TAG, "terms of use button clicked: " + termsOfUseURL + localeString);
			activity.switchContent(activity.currentMenu,
					SimpleWebContentFragment.newInstance(termsOfUseURL + localeString), true);
		} else if (item.getTitle().equals(
				getContext().getResources().getString(R.string.google_maps_legal))) {
			if (legal == null) {
				legal = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getContext());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(legal).setPositiveButton(
					getContext().getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						// Leaves the body empty; the dialog closes itself on the positive button.
						public void onClick(DialogInterface dialog, int id) {
							// User doesn't want to do anything
						}
					}).show();

		} else if (item.getTitle().equals(getContext().getResources().getString(R.string.feedback_help))) {
			// Stays empty until the region loader has delivered, so the logged URL then ends with
			// "region=".
			String regionId = "";
			if (currentRegion != null) {
				regionId = Integer.toString(currentRegion.getId());
			}
			Log.i(TAG, "feedback button clicked: " + getFeedbackHelpURL() + regionId);
			activity.switchContent(activity.currentMenu, FeedbackHelpFragment.newInstance(null), true);
		} else if (item.getTitle().equals(
				getContext().getResources().getString(R.string.select_region))) {
			Log.i(TAG, "select region button clicked");
			selectRegion();
		} else {
			Log.e(TAG, "don't know what to do when item clicked: " + item.getTitle());
		}
	}

	/**
	 * Every lookup is rebuilt from the database on each opening, so regions removed since the last
	 * opening drop out.
	 */
	public void selectRegion() {
		regionList = SamyDataManager.getDatabaseManager().getAllRegions();
		currentSelectedRegionId = -1;
		regionNames = new ArrayList<String>();
		regionIdToRegionMap = new HashMap<Integer, Region>();
		titleToRegionMap = new HashMap<String, Region>();
		regionNames = new ArrayList<String>();
		oldRegion = null;
		int selected = -1;
		for (Region region : regionList) {
			titleToRegionMap.put(region.getTitle(), region);
			regionIdToRegionMap.put(region.getId(), region);
			regionNames.add(region.getTitle());
			// If several regions are flagged, the last one in list order becomes oldRegion.
			if (region.getSelected()) {
				oldRegion = region;
			}
		}
		String[] regionNameArray = new String[regionNames.size()];
		regionNames.toArray(regionNameArray);
		if (oldRegion != null) {
			// Looked up by title, so with duplicate titles the id belongs to the last region
			// sharing that title.
			currentSelectedRegionId = titleToRegionMap.get(oldRegion.getTitle()).getId();

			// Takes the first position whose title matches; if no region was flagged, selected
			// stays -1 and no radio button is checked.
			for (int i = 0; i < regionNameArray.length; i++) {
				if (oldRegion.getTitle().equals(regionNameArray[i])) {
					selected = i;
					break;
				}
			}
		}
		new AlertDialog.Builder(context)
				.setSingleChoiceItems(regionNameArray, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes regionNames, which holds the same order as the array shown
						// in the dialog.
						String currRegionName = regionNames.get(which);
						currentSelectedRegionId = titleToRegionMap.get(currRegionName).getId();
						Log.d(TAG, "Curr Region Name: " + currRegionName);
						Log.d(TAG, "index selected: " + which + " with Region Id: "
								+ currentSelectedRegionId);
					}
				})
				.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									// Pressing OK without tapping when nothing was preselected
									// leaves the id at -1, so the lookup gives null, the title
									// call throws, and the catch below only logs.
									Region newSelectedRegion = regionIdToRegionMap
											.get(currentSelectedRegionId);
									// Choosing the same title again changes nothing.
									if (oldRegion == null
											|| !oldRegion.getTitle().equals(
													newSelectedRegion.getTitle())) {
                                        int oldRegionId = -1;
                                        // The auto region is never written back as deselected, and
                                        // oldRegionId stays -1 for it and when there was no
                                        // previous region.
                                        if (oldRegion != null
												&& !oldRegion.getTitle().equals(
														context.getString(R.string.auto_region))) {
											oldRegion.setSelected(false);
											// update region
											databaseManager.updateRegion(oldRegion, false);
                                            oldRegionId = oldRegion.getId();
										}
										// The auto region is only flagged in memory and is not
										// persisted as active.
										newSelectedRegion.setSelected(true);
										// update region
										if (!newSelectedRegion.getTitle().equals(
                                                context.getString(R.string.auto_region))) {
                                            databaseManager
                                                    .updateRegionAndMarkItAsActive(newSelectedRegion);
                                        }
										// Only items already showing region text get the new
										// title, the same rule onLoadFinished uses.
										for (SettingsItem item : items) {
											if(item.getRegion() != null && !item.getRegion().isEmpty()) {
												item.setRegion(newSelectedRegion.getTitle());
											}
										}
										notifyDataSetChanged();

										SamyMainActivity activity = ((SamyMainActivity) parent
												.getActivity());

										// New and old ids go to SetRegionAsync on a plain thread,
										// e.g. (7, -1) when the previous region was auto or
										// absent.
										Thread t = new Thread(
												new SetRegionAsync(activity,
														currentSelectedRegionId, oldRegionId));
										t.start();
									}
								} catch (Exception err) {
									// Any failure in the OK handler is logged, and the dialog
									// still closes.
									Log.e(TAG, err.toString(), err);
								}
							}
						}).setCancelable(true).show();
	}

	/**
	 * The holder is kept in each inflated row's tag so recycled rows skip findViewById.
	 */
	static class SettingsItemHolder {
		TextView title;
		TextView region;
		ImageView arrowRight;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		try {
			SettingsItemHolder holder = null;
			if (convertView == null) {
				holder = new SettingsItemHolder();
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the root layout parameters from the XML are not
				// applied.
				view = inflater.inflate(R.layout.settings_item, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.region = (TextView) view.findViewById(R.id.region);
				holder.arrowRight = (ImageView) view.findViewById(R.id.arrow_right);
				view.setTag(holder);
			} else {
				// A recycled view is assumed to carry a holder tag set in the branch above.
				holder = (SettingsItemHolder) convertView.getTag();
				view = convertView;
			}

			SettingsItem setting = getItem(position);

			if (setting != null) {
				holder.title.setText(setting.getTitle());
				holder.region.setText(setting.getRegion());
			}
		} catch (Exception e) {
			// After an exception, the returned view is null if inflation failed, or the unchanged
			// recycled view otherwise.
			Log.e(TAG, "Unable to getView at position maybe not added yet? " + position,
					e);
		}
		return view;
	}

	@Override
	public Loader<Region> onCreateLoader(int id, Bundle args) {
		RegionLoader loader = new RegionLoader(getContext());
		// forceLoad starts loading at once instead of waiting for content changes.
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Region> loader, Region region) {
		currentRegion = region;
		for (SettingsItem item : items) {
			if(item.getRegion() != null && !item.getRegion().isEmpty()) {
				item.setRegion(currentRegion.getTitle());
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Region> loader) {
		loader.reset();
	}
}
