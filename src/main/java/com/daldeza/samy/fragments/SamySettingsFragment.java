/*
 * Lists the app settings. The first row shows the build version, and after it comes one row per
 * entry in the settings_items array. The row whose title matches the region string also carries
 * the active region's title, or the auto-region label when no region is active. onActivityCreated
 * loads the active region from the database manager before it builds the adapter, because the rows
 * read it. The options item with id 0 shows the open-source licence text from Google Play Services
 * in a dialog; any other item is only logged.
 */
package com.daldeza.samy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.daldeza.samy.R;
import com.daldeza.samy.adapters.SamySettingsAdapter;
import com.daldeza.samy.uidata.SettingsItem;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;

import net.eldavan.webservice.Region;

/**
 * Settings list.
 * 
 */
public class SamySettingsFragment extends SamyBaseListFragment {
	private static final String TAG = SamySettingsFragment.class.getSimpleName();
	private DatabaseManager databaseManager;
	private Region activeRegion;
	private SamySettingsAdapter adapter;
	private View view;
	public String buildVersionString;
	/**
	 * Licence text, fetched the first time item 0 is chosen and reused by later dialogs.
	 */
	String legal;

	public static SamySettingsFragment newInstance(Bundle bundle) {
		SamySettingsFragment frag = new SamySettingsFragment();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept between onCreateView calls. When it is reused, it is first
		// detached from its previous parent, because a view can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.settings, container, false);
		} else {
			if (view.getParent() != null)
				((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			if (legal == null) {
				legal = GooglePlayServicesUtil
						.getOpenSourceSoftwareLicenseInfo(getActivity());
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(legal)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								// The OK button needs no action of its own, because an AlertDialog
								// button click already closes the dialog.
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
		} else {
			Log.i(TAG, "Selected: " + item.getTitle());
		}
		// Returns true for every item, so the selection is treated as handled here.
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		databaseManager = SamyDataManager.getDatabaseManager();
		// Must run before initializeAdapter, which reads activeRegion to fill the region row.
		activeRegion = databaseManager.getActiveRegion();

		setHasOptionsMenu(true);
		initializeAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar()
				.setTitle(this.getResources().getString(R.string.menu_settings));
	}

	/**
	 * (re)initialize the Adapter. Call this method when the dataset changed
	 */
	public void initializeAdapter() {
		ArrayList<SettingsItem> settings = new ArrayList<SettingsItem>();

		// Falls back to "unknown" if the package lookup fails, so the row always has a value.
		// Either way, the number or the fallback is then passed through the build_version format
		// string.
		buildVersionString = "unknown";
		try {
			PackageInfo pInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			buildVersionString = pInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not get Package Info");
		}
		buildVersionString = getResources().getString(R.string.build_version,
				buildVersionString);
		SettingsItem buildSettings = new SettingsItem(buildVersionString, "");
		settings.add(buildSettings);

		String[] settingsItems = getResources().getStringArray(
				R.array.settings_items);
		String regionString = getResources().getString(R.string.region);
		for (String settingsItem : settingsItems) {
			String region = "";
			// The match is case-insensitive against the localized region label. Only that row gets
			// a second value; every other row gets an empty string.
			if (settingsItem.equalsIgnoreCase(regionString)) {
				if (activeRegion != null) {
					region = activeRegion.getTitle();
				} else {
					region = getResources().getString(R.string.auto_region);
				}
			}
			settings.add(new SettingsItem(settingsItem, region));
		}

		adapter = new SamySettingsAdapter(this, getActivity(),
				R.layout.settings_item, android.R.id.text1, settings);
		setListAdapter(adapter);
		// The adapter is also the item click listener, so row taps are handled there.
		getListView().setOnItemClickListener(adapter);
	}
}
