/*
 * Lets the user tick categories in a list and save that selection. onActivityCreated turns on the
 * options menu and gets the SamyDataManager. Each onResume calls checkCategories, which creates
 * the CategoryListAdapter once, shows its checkboxes, and shows or hides the save action depending
 * on whether any category is selected. The selection is written through the adapter both in
 * onPause and from the save action. allowSave and the save MenuItem hold the same state, and
 * allowSave sets the item's look whenever the menu is rebuilt.
 */
package com.daldeza.samy.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.daldeza.samy.R;
import com.daldeza.samy.adapters.CategoryListAdapter;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;

public class CategoryListFragment extends SamyBaseListFragment {
	private static final String TAG = CategoryListFragment.class.getSimpleName();
	/**
	 * Item ids that onCreateOptionsMenu assigns and onOptionsItemSelected matches.
	 */
	private final int SAVE = 13;
	private final int SELECT = 14;
	private final int SELECT_ALL = 15;
	private final int UNSELECT_ALL = 16;
	/**
	 * Whether the save action is offered; the SAVE item writes nothing while it is false.
	 */
	private boolean allowSave = false;
	private View view;
	private SamyDataManager manager;
	private CategoryListAdapter adapter;
	/**
	 * Null until onCreateOptionsMenu runs, which is why checkCategories tests it before use.
	 */
	private MenuItem save;
	
	public static CategoryListFragment newInstance(Bundle bundle) {
		CategoryListFragment frag = new CategoryListFragment();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.category_list, container, false);
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		
		// The title is set here and set again on every resume.
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.categories));
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		manager = SamyDataManager.getSamyDataManager(getActivity());
	}

	/**
	 * @return the adapter
	 */
	public CategoryListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Check the category to see if need to reinitialize the adapter.  Everytime it is accessed
	 * just check to make sure that the adapter is not null.  If null, initialize a new adapter
	 * and set this as the list adapter
	 */
	private void checkCategories() {
		if (adapter == null) {
			// The manager normally comes from onActivityCreated; if it is missing, it is fetched
			// here before the adapter is built.
			if(manager == null) {
				manager = SamyDataManager.getSamyDataManager(getActivity());
				Log.e(TAG, "Why is the manager null???");
			}
			
			// The adapter starts from an empty list and receives this fragment and the manager.
			adapter = new CategoryListAdapter(this, getActivity(), new ArrayList<>(), manager);
		}
		
		adapter.showCheckBoxes();
		
		if (adapter != null) {
			// With no category selected there is nothing to save, so the item gets a transparent
			// icon, is hidden, and allowSave is cleared.
			if (adapter.isCategoriesUnselected()) {
				if(save != null) {
					save.setIcon(R.drawable.transparent);
					save.setVisible(false);
				}
				allowSave = false;
			} else {
				if(save != null) {
					save.setIcon(R.drawable.save);
					save.setVisible(true);
				}
				allowSave = true;
			}
		}
		
		// Adapter and click listener are set again on every resume, even when the adapter already
		// existed.
		setListAdapter(adapter);
		getListView().setOnItemClickListener(getAdapter());
	}

	@Override
	public void onResume() {
		super.onResume();
		checkCategories();
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.categories));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saves on leaving, so the selection is written even when the save action was never
		// pressed.
		adapter.saveCategoriesSelected(manager);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, including SELECT, whose submenu opens on its own.
		if (item.getItemId() == SAVE) {
			if (allowSave){
				adapter.saveCategoriesSelected(manager);
				Toast.makeText(getActivity(), getActivity().getString(R.string.categories_save), Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == SELECT_ALL) {
			adapter.selectAllCheckboxes();
			// Selecting all always leaves something to save, and unselecting all leaves nothing,
			// so each one sets the save action directly.
			enableSaveAction();
		} else if (item.getItemId() == UNSELECT_ALL) {
			adapter.unselectAllCheckboxes();
			disableSaveAction();
		}
		return true;
	}

	/**
	 * This method and enableSaveAction use save directly, so they need onCreateOptionsMenu to have
	 * run.
	 */
	public void disableSaveAction() {
		save.setIcon(R.drawable.transparent);
		save.setVisible(false);
		allowSave = false;
	}
	
	public void enableSaveAction() {
		save.setIcon(R.drawable.save);
		save.setVisible(true);
		allowSave = true;
	}
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			MenuInflater inflater) {
		
		// The SELECT submenu, at order 2, holds Select all (order 0) and Unselect all (order 1);
		// its item is always shown in the action bar with the settings icon.
		SubMenu selectMenu = menu.addSubMenu(0, SELECT, 2, getSherlockActivity().getString(R.string.select));
		selectMenu.add(0, SELECT_ALL, 0, getSherlockActivity().getString(R.string.select_all));
		selectMenu.add(0, UNSELECT_ALL, 1, getSherlockActivity().getString(R.string.unselect_all));

		MenuItem selectMenuItem = selectMenu.getItem();
		selectMenuItem.setIcon(R.drawable.settings);
		selectMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Save has order 0, and its look comes from allowSave, so the state chosen by
		// checkCategories survives a menu rebuild.
		save = menu.add(0, SAVE, 0, getActivity().getString(R.string.save));
		if (allowSave) {
			save.setIcon(R.drawable.save);
			save.setVisible(true);
		} else {
			save.setIcon(R.drawable.transparent);
			save.setVisible(false);
		}
		
		save.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);		
	}
}
