package com.daldeza.samy.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daldeza.samy.SamyMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter without loaders. Rows are read from items, never from the list passed to
 * ArrayAdapter; subclasses fill items themselves or through setItems.
 */
public abstract class SamyListArrayAdapter<T> extends ArrayAdapter<T> {
	protected ArrayList<T> items;

	/**
	 * objects only goes to ArrayAdapter. items is left null, so a subclass that clears items does
	 * not clear the caller's list.
	 */
	public SamyListArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	/**
	 * The context must be a SamyMainActivity. Any other context throws ClassCastException.
	 */
	public SamyMainActivity getSamyMainActivity() {
		return (SamyMainActivity) getContext();
	}

	/**
	 * Switches inside whatever menu the activity has open; a context that is not a
	 * SamyMainActivity throws ClassCastException.
	 */
	public void switchContent(Fragment f, boolean addToBackStack) {
		SamyMainActivity activity = getSamyMainActivity();
		activity.switchContent(activity.currentMenu, f, addToBackStack);
	}

	/**
	 * The key is looked up in the activity's allFragments; an unknown key does nothing.
	 */
	public void switchContent(String allFragmentsKey, boolean addToBackStack) {
		SamyMainActivity activity = getSamyMainActivity();
		Fragment f = activity.allFragments.get(allFragmentsKey);
		if (f != null) {
			activity.switchContent(activity.currentMenu, f, addToBackStack);
		}
	}

	/**
	 * Returns the field itself, not a copy, and null until items is filled; a caller that changes
	 * it must call notifyDataSetChanged.
	 */
	public ArrayList<T> getItems() {
		return items;
	}

	/**
	 * Copies the list without clearing items first, so a subclass may pass back its own items.
	 * null gives an empty list.
	 */
	public void setItems(List<T> newItems) {
		this.items = (newItems == null) ? new ArrayList<T>() : new ArrayList<T>(newItems);
		notifyDataSetChanged();
	}

	/**
	 * Returns null for a position outside items; callers test getItem for null.
	 */
	@Override
	public T getItem(int position) {
		return (items == null || position < 0 || position >= items.size()) ? null : items.get(position);
	}

	/**
	 * The id is the position, so a row's id changes when rows before it are added or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * No items yet counts as an empty list, matching getItem.
	 */
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
}
