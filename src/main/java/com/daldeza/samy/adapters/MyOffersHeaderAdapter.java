/*
 * Displays company headers, each row showing the company title and header bar logo while the offer
 * count stays hidden. getItem, getCount and add use the adapter's own items list, so setItems
 * replaces the shown data with a copy and notifies the list. addItem, removeItem and replaceItem
 * change that list without notifying, so the caller must call notifyDataSetChanged afterwards.
 */
package com.daldeza.samy.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.CompanyDetails;

public class MyOffersHeaderAdapter extends ArrayAdapter<CompanyDetails> {

	private final String TAG = MyOffersHeaderAdapter.class.getSimpleName();

	/**
	 * getItem, getCount and add read and write this list rather than the one given to super.
	 */
	protected ArrayList<CompanyDetails> items = new ArrayList<CompanyDetails>();

	static class HeaderViewHolder {
		TextView title;
		TextView offerCount;
		ImageView headerBarLogo;
	}

	public MyOffersHeaderAdapter(Context context) {
		super(context, android.R.id.text1, new ArrayList<CompanyDetails>());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		// A new holder is made on every call, but for a recycled row it is replaced by the holder
		// stored in the tag.
		HeaderViewHolder holder = new HeaderViewHolder();

		try {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.offers_header, null);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.offerCount = (TextView) convertView.findViewById(R.id.offerCount);
				holder.headerBarLogo = (ImageView) convertView.findViewById(R.id.headerBarLogo);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			// A null title or logo makes one of these calls throw. The exception is caught below,
			// leaving the row only partly filled.
			if (items != null && !items.isEmpty() && getItem(position) != null) {
				CompanyDetails myCompany = getItem(position);
				holder.title.setText(myCompany.getTitle().toString());
				holder.offerCount.setVisibility(View.GONE);
				holder.headerBarLogo.setImageBitmap(myCompany.getHeaderBarLogo().getBitmap());
			}

		} catch (Exception e) {
			// Failures are logged, and the row is returned as far as it was filled.
			Log.w(TAG, "Unable to getView at position maybe not added yet? " + position, e);
		}

		return convertView;
	}
	
	@Override
	public CompanyDetails getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow rows as the list shifts.
		return position;
	}
	
	@Override
	public void add(CompanyDetails item) {
		items.add(item);
		notifyDataSetChanged();
	}
	
	/**
	 * Copies the given list, so later changes to the caller's list do not show here. A null
	 * argument yields an empty list.
	 */
	public void setItems(List<CompanyDetails> items) {
		if(items != null)
			this.items = new ArrayList<CompanyDetails>(items);
		else
			this.items = new ArrayList<CompanyDetails>();
		notifyDataSetChanged();
	}

	/**
	 * Does not notify the list, so the caller must call notifyDataSetChanged afterwards.
	 */
	public void addItem(int index, CompanyDetails item) {
		items.add(index, item);
	}
	
	public void removeItem(int index) {
		items.remove(index);
	}
	
    /**
     * Removes and then inserts at the same index, so the index must already be within the list, or
     * the remove throws.
     */
    public void replaceItem(int index, CompanyDetails item) {
    	removeItem(index);
    	addItem(index, item);
    }
		
	@Override
	public int getCount() {
		return items.size();
	}

}
