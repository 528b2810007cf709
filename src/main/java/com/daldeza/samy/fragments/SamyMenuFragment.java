/*
 * Builds the sliding menu's list and switches the host activity's section when an entry is tapped.
 * onActivityCreated fills the adapter with two headers and six entries. onListItemClick matches
 * the tapped title against the entry strings, then reads and writes the activity's currentMenu,
 * stacks and allFragments fields directly. Tapping the section already shown just closes the menu,
 * while any other section clears both the old and the new section stacks and shows the new
 * section's root fragment. newInstance must be used, since it is the only place the activity
 * reference is set.
 */
package com.daldeza.samy.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.SamyMainActivity.SliderMenu;
import com.daldeza.samy.adapters.SamyMenuListAdapter;
import com.daldeza.samy.uidata.SamyMenuHeader;
import com.daldeza.samy.uidata.SamyMenuItem;
import com.daldeza.samy.uidata.SamyMenuItemInterface;

import java.util.ArrayList;

public class SamyMenuFragment extends ListFragment {

	public static final String TAG = SamyMenuFragment.class.getName();
	/**
	 * Every click path dereferences this reference, so it must be set before any click arrives.
	 */
	private SamyMainActivity samyMainActivity;

	public static SamyMenuFragment newInstance(SamyMainActivity samyMainActivity) {
		final SamyMenuFragment menuFragment = new SamyMenuFragment();
		menuFragment.samyMainActivity = samyMainActivity;
		
		return menuFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    return inflater.inflate(R.layout.samy_menu_list, null);
		
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Rows show in the order they are added, with the blank header splitting the first two
		// entries from the last four.
		ArrayList<SamyMenuItemInterface> items = new ArrayList<SamyMenuItemInterface>();

		// My Samy header
		SamyMenuItemInterface mySamyHeader = new SamyMenuHeader(getResources().getString(R.string.menu_my_samy));
		items.add(mySamyHeader);
		
		// Samy My Offers
		SamyMenuItemInterface myOffersItem = new SamyMenuItem(getResources().getString(R.string.menu_my_offers),R.drawable.voucher_white);
		items.add(myOffersItem);
		
		
		// Samy My Companies
		SamyMenuItemInterface myCompaniesItem = new SamyMenuItem(getResources().getString(R.string.menu_my_companies),R.drawable.menu_company_icon);
		items.add(myCompaniesItem);
		
		
		
		// Blank header separator
		SamyMenuItemInterface blankHeaderSeparator = new SamyMenuHeader("");
		// Tapping a header whose title matches no entry string falls to the final else branch,
		// which only closes the menu.
		items.add(blankHeaderSeparator);
		
		// Samy Companies
		SamyMenuItemInterface companiesItem = new SamyMenuItem(getResources().getString(R.string.menu_companies), R.drawable.menu_companies_icon);			
		items.add(companiesItem);

		
		
		// Samy Alerts
		SamyMenuItemInterface alertsItem = new SamyMenuItem(getResources().getString(R.string.alerts),R.drawable.menu_alerts_icon);
		items.add(alertsItem);
		
		// Samy Categories
		SamyMenuItemInterface categoryItem = new SamyMenuItem(getResources().getString(R.string.menu_categories),R.drawable.menu_categories_icon);
		items.add(categoryItem);
		
		// Samy Settings
		SamyMenuItemInterface settingsItem = new SamyMenuItem(getResources().getString(R.string.menu_settings),R.drawable.menu_settings_icon);
		items.add(settingsItem);

		SamyMenuListAdapter menuAdapter = new SamyMenuListAdapter(this, getActivity(), R.layout.samy_menu_list,
				android.R.id.text1, items);
		
		setListAdapter(menuAdapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// Entries are told apart by title, compared ignoring case with the same string resources
		// used to build them. Branches are tried in the order my offers, my companies, companies,
		// alerts, settings, categories.
		SamyMenuItemInterface item = (SamyMenuItemInterface) getListAdapter().getItem(position);
		
		if ( item.getTitle().equalsIgnoreCase(getResources().getString(R.string.menu_my_offers)) ) {
			// Re-selecting the current section closes the menu without clearing, so that section's
			// back stack is kept.
			if(samyMainActivity.currentMenu.equals( SliderMenu.MY_OFFERS.toString() )) {
				samyMainActivity.getSlidingMenu().showContent();
				return;
			}
			// The old section's stack is cleared before currentMenu changes, then the new one's;
			// swapping these steps would clear the new stack twice and leave the old one intact.
			// stacks needs an entry for each SliderMenu string used here, or get returns null.
			// Example: going from COMPANIES to ALERTS clears both stacks and sets currentMenu to
			// the ALERTS string.
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
			samyMainActivity.currentMenu = SliderMenu.MY_OFFERS.toString();
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
		} else if ( item.getTitle().equalsIgnoreCase(getResources().getString(R.string.menu_my_companies)) ) {
			if(samyMainActivity.currentMenu.equals( SliderMenu.MY_COMPANIES.toString() )) {
				samyMainActivity.getSlidingMenu().showContent();
				return;
			}
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
			samyMainActivity.currentMenu = SliderMenu.MY_COMPANIES.toString();
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
		} else if ( item.getTitle().equalsIgnoreCase(getResources().getString(R.string.menu_companies)) ) {
			if(samyMainActivity.currentMenu.equals( SliderMenu.COMPANIES.toString() )) {
				samyMainActivity.getSlidingMenu().showContent();
				return;
			}
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
			samyMainActivity.currentMenu = SliderMenu.COMPANIES.toString();
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
		} else if ( item.getTitle().equalsIgnoreCase(getResources().getString(R.string.alerts)) ) {
			if(samyMainActivity.currentMenu.equals( SliderMenu.ALERTS.toString() )) {
				samyMainActivity.getSlidingMenu().showContent();
				return;
			}
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
			samyMainActivity.currentMenu = SliderMenu.ALERTS.toString();
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
		} else if ( item.getTitle().equalsIgnoreCase(getResources().getString(R.string.menu_settings)) ) {
			if(samyMainActivity.currentMenu.equals( SliderMenu.SETTINGS.toString() )) {
				samyMainActivity.getSlidingMenu().showContent();
				return;
			}
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
			samyMainActivity.currentMenu = SliderMenu.SETTINGS.toString();
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
		} else if ( item.getTitle().equalsIgnoreCase(getResources().getString(R.string.menu_categories)) ) {
			if(samyMainActivity.currentMenu.equals( SliderMenu.CATEGORIES.toString() )) {
				samyMainActivity.getSlidingMenu().showContent();
				return;
			}
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
			samyMainActivity.currentMenu = SliderMenu.CATEGORIES.toString();
			samyMainActivity.stacks.get(samyMainActivity.currentMenu).clear();
		} else {
				Log.i(TAG, "Not sure what to do with " + item.getTitle() + " = Probably divider click");
				samyMainActivity.getSlidingMenu().showContent();
				return;
		}

		
		// After the clears this branch is taken. It picks the section's root fragment from
		// allFragments under the SliderMenu value's string form followed by a fragment's full
		// class name, for example ALERTS joined with AlertsListFragment's class name.
		if ( samyMainActivity.stacks.get(samyMainActivity.currentMenu).size() == 0) {
			if (samyMainActivity.currentMenu.equals( SliderMenu.MY_OFFERS.toString() )){
				samyMainActivity.switchContent(samyMainActivity.currentMenu, samyMainActivity.allFragments.get(SliderMenu.MY_OFFERS+MyOffersListFragment.class.getName()), true);
			} else if (samyMainActivity.currentMenu.equals( SliderMenu.MY_COMPANIES.toString() )){
				samyMainActivity.switchContent(samyMainActivity.currentMenu, samyMainActivity.allFragments.get(SliderMenu.MY_COMPANIES+MyCompaniesListFragment.class.getName()), true);
			} else if (samyMainActivity.currentMenu.equals( SliderMenu.COMPANIES.toString() )){
				samyMainActivity.switchContent(samyMainActivity.currentMenu, samyMainActivity.allFragments.get(SliderMenu.COMPANIES+CompanyDetailsListFragment.class.getName()), true);
			} else if (samyMainActivity.currentMenu.equals( SliderMenu.SETTINGS.toString() )){
				samyMainActivity.switchContent(samyMainActivity.currentMenu, samyMainActivity.allFragments.get(SliderMenu.SETTINGS+SamySettingsFragment.class.getName()), true);
			} else if (samyMainActivity.currentMenu.equals( SliderMenu.CATEGORIES.toString() )){
				samyMainActivity.switchContent(samyMainActivity.currentMenu, samyMainActivity.allFragments.get(SliderMenu.CATEGORIES+CategoryListFragment.class.getName()), true);
			} else if (samyMainActivity.currentMenu.equals( SliderMenu.ALERTS.toString() )){
				samyMainActivity.switchContent(samyMainActivity.currentMenu, samyMainActivity.allFragments.get(SliderMenu.ALERTS+AlertsListFragment.class.getName()), true);
			}
		} else {
			// This should never happened because we just clear the stacks so their size is always zero at this moment
			Log.e(TAG, "This should never happened because we just clear the stacks so their size is always zero at this moment");
			samyMainActivity.switchContent(samyMainActivity.currentMenu, samyMainActivity.stacks.get(samyMainActivity.currentMenu).lastElement(), false);
		}
	}
}
