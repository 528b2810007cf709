package com.daldeza.samy.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.fragments.AlertsListFragment;
import com.daldeza.samy.fragments.NewCompaniesListFragment;
import com.daldeza.samy.fragments.NewMessageListFragment;
import com.daldeza.samy.fragments.NewOffersListFragment;
import com.daldeza.samy.uidata.AlertsListItem;

import java.util.ArrayList;

/**
 * Bindet die Daten an die View
 */
public class AlertsAdapter extends SamyListArrayAdapter<AlertsListItem> implements AdapterView.OnItemClickListener {
	
	private static final String TAG = AlertsAdapter.class.getSimpleName();

	/**
	 * Fragment that owns the list; its getString resolves the titles matched in onItemClick.
	 */
	private AlertsListFragment parent;
	

	/**
	 * The objects list is kept as the adapter's items, so later changes to it show in the list.
	 */
	public AlertsAdapter(AlertsListFragment parent, Context context, int resource, int textViewResourceId, ArrayList<AlertsListItem> objects) {
		super(context, resource, textViewResourceId, objects);
		this.parent = parent;
		this.items = objects;
	}

	/**
	 * Shows a dismissable dialog with only an OK button and no action, used when a tapped category
	 * has nothing new.
	 */
	private void notifyNoAlerts(String title) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(title);
		alert.setCancelable(true);
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		Log.d(TAG, "Chosen: " + position + " with id " + id );
		// get the selected item
		final AlertsListItem selectedItem = items.get(position);
		// Items are told apart only by their localized title, so a title string differing from the
		// resource text makes the click do nothing.
		if (selectedItem.getTitle().equalsIgnoreCase(this.parent.getString(R.string.alerts_new_companies))) {
			// handle click
			Log.i(TAG, "new companies");
			// if there are companies presenting
			if(selectedItem.getItemCount() > 0){
				// create arguments
				Bundle bundle = new Bundle();
				// create the new companies list fragment / screen
				NewCompaniesListFragment frag = NewCompaniesListFragment.newInstance(bundle);
				// Only categories with a positive item count open a screen; a zero count shows a
				// dialog instead.
				switchContent(frag, true);
			} else {
				notifyNoAlerts(getContext().getString(R.string.no_new_companies));
			}
		} else if (selectedItem.getTitle().equalsIgnoreCase(this.parent.getString(R.string.alerts_messages))) {
			// handle click
			Log.i(TAG, "messages");
			// if there are any messages
			if(selectedItem.getItemCount() > 0){
				// create arguments
				Bundle bundle = new Bundle();
				// create the new message list fragment / screen
				NewMessageListFragment frag = NewMessageListFragment.newInstance(bundle);
				switchContent(frag, true);
			} else {
				notifyNoAlerts(getContext().getString(R.string.no_new_messages));
			}
		} else if (selectedItem.getTitle().equalsIgnoreCase(this.parent.getString(R.string.alerts_new_offers))) {
			// handle click
			Log.i(TAG, "new offers");
			// if there are any offers
			if(selectedItem.getItemCount() > 0){
				// create the new offers list fragment / screen
				NewOffersListFragment frag = NewOffersListFragment.newInstance(null);
				// This screen is created with null arguments, unlike the other two which get an
				// empty Bundle.
				switchContent(frag, true);
			} else {
				notifyNoAlerts(getContext().getString(R.string.no_new_offers));
			}
		}
	}

	// used for optimization of list
	static class AlertsListItemHolder {
		ImageView itemLogo;
		TextView title;
		TextView badgeText;
		ImageView badgeicon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is replaced by the tagged one when the view is recycled.
		AlertsListItemHolder holder = new AlertsListItemHolder();
		try {
			if (null == convertView) {
				// no convertview exist so generate a new one
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alerts_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.badgeText = (TextView) convertView.findViewById(R.id.badgeText);
				holder.itemLogo = (ImageView) convertView.findViewById(R.id.itemLogo);
				holder.badgeicon = (ImageView) convertView.findViewById(R.id.badgeicon);
				// optimize the new convertview by storing the field views
				convertView.setTag(holder);
			} else {
				// convertview is already generated take existing one
				holder = (AlertsListItemHolder) convertView.getTag();
			}
			// bind the data efficiently with the holder
			AlertsListItem item = getItem(position);
			// Requires a non-null icon; any exception here is logged and the view is returned
			// partly bound.
			holder.itemLogo.setImageDrawable(item.getIcon().getDrawable());
			holder.title.setText(item.getTitle());
			
			// The badge follows the unread count, while the click handling follows the item count.
			if(item.getUnreadCount() > 0){
				holder.badgeText.setVisibility(View.VISIBLE);
				holder.badgeicon.setVisibility(View.VISIBLE);
				holder.badgeText.setText(String.valueOf(item.getUnreadCount()));
			} else {
				holder.badgeText.setVisibility(View.GONE);
				holder.badgeicon.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Errors are swallowed so one bad row cannot stop the list from drawing.
			Log.e(TAG,
					"Unable to getView at position maybe not added yet? "
							+ position, e);
		}
		return convertView;
	}

}
