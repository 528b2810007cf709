/*
 * Builds the rows of a menu list in two kinds: section headers, and items with a title and an
 * icon. getItemViewType sorts each position into one of the two kinds, and getView inflates the
 * matching layout. On a fresh view, getView looks up the child views once and stores them in a
 * holder as the view's tag. Recycled views are then rebound through that holder without further
 * lookups.
 */
package com.daldeza.samy.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.fragments.SamyMenuFragment;
import com.daldeza.samy.uidata.SamyMenuHeader;
import com.daldeza.samy.uidata.SamyMenuItemInterface;

import java.util.ArrayList;

public class SamyMenuListAdapter extends SamyListArrayAdapter<SamyMenuItemInterface> implements AdapterView.OnItemClickListener {
	
	/*
	 * Log
	 */
	private static final String TAG = SamyMenuListAdapter.class.getSimpleName();
	
	/*
	 * Variables
	 */
	private SamyMenuFragment parent;
	private Context context;
	
	public SamyMenuListAdapter(SamyMenuFragment parent, Context context, int layoutResId, int textViewResId, ArrayList<SamyMenuItemInterface> items) {
		super(context, layoutResId, textViewResId, items);
		this.parent = parent;
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover the two values getItemViewType returns, 0 and 1, so that the list keeps a
		// separate pool of recycled views for each kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers are type 0 and all other items are type 1. Because the list recycles a view only
		// into a position of the same type, getView can cast convertView's tag to the holder of
		// the branch it takes.
		return (items.get(position) instanceof SamyMenuHeader ? 0 : 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SamyMenuItemInterface item;
		View vi = convertView;
		// Any failure while binding (missing item, bad icon id) is logged and the row view comes
		// back as far as it was filled.
		try {
			item = getItem(position);
			if (item instanceof SamyMenuHeader) {
				SamyMenuHeaderHolder shHolder;
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					vi = inflater.inflate(R.layout.samy_menu_header, null);
					shHolder = new SamyMenuHeaderHolder();
					shHolder.title = (TextView) vi.findViewById(R.id.title);
					vi.setTag(shHolder);
				}
				else {
					// A recycled view reaching this branch was built by this same header branch,
					// so its tag is a SamyMenuHeaderHolder.
					shHolder = (SamyMenuHeaderHolder) convertView.getTag();
				}
				shHolder.title.setText(item.getTitle());
			}
			else {
				SamyMenuItemHolder smiHolder;
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					vi = inflater.inflate(R.layout.samy_menu_item, null);
					smiHolder = new SamyMenuItemHolder();
					smiHolder.title = (TextView) vi.findViewById(R.id.title);
					smiHolder.icon = (ImageView) vi.findViewById(R.id.icon);
					vi.setTag(smiHolder);
				}
				else {
					// Likewise, a recycled item view was tagged with a SamyMenuItemHolder when
					// this branch inflated it.
					smiHolder = (SamyMenuItemHolder) convertView.getTag();
				}
				smiHolder.title.setText(item.getTitle());
				// getIconId must name a valid drawable resource, or the catch below returns this
				// row without its icon.
				Drawable drawable = getContext().getResources().getDrawable(item.getIconId());
				smiHolder.icon.setImageDrawable(drawable);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Unable to getView at position maybe not added yet? " + position, e);
		}
		return vi;
	}
	
	/*
	 * Inner Classes
	 */
	static class SamyMenuHeaderHolder {
		TextView title;
		TextView subtitle;
		ImageView icon;
	}
	
	/**
	 * Caches the views of one item row, so rebinding on recycle skips findViewById.
	 */
	static class SamyMenuItemHolder {
		TextView title;
		TextView subtitle;
		ImageView icon;
	}
}
