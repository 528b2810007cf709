/*
 * Turns a membership card's details into a short list of up to two action rows and routes taps on
 * them. The constructor stores the details and calls buildList, which derives the rows from the
 * registration URL and the form, hands them to the adapter and notifies the list. getView binds
 * each row through a cached holder. onItemClick reads the row's service index to open either the
 * registration URL as web content or the card registration screen. The context must be a
 * SamyMainActivity, because clicks cast it to one.
 */
package com.daldeza.samy.adapters;

import android.content.Context;
import android.os.Bundle;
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
import com.daldeza.samy.fragments.CardInformationFragment;
import com.daldeza.samy.fragments.CardRegistationFragment;
import com.daldeza.samy.fragments.SimpleWebContentFragment;
import com.daldeza.samy.uidata.MembershipCardItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Field;
import net.eldavan.webservice.Form;
import net.eldavan.webservice.MembershipCardDetails;

public class CardInformationAdapter extends SamyListArrayAdapter<MembershipCardItem>
		implements AdapterView.OnItemClickListener {

	private static final String TAG = CardInformationFragment.class
			.getSimpleName();

	private Context context;

	private MembershipCardDetails details;

	/**
	 * Caches a row's child views, stored as the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	class CardViewHolder {
		private TextView title;
		private TextView subline;
		private ImageView icon;
		private ImageView badgeIcon;
		private TextView badgeText;
		private ProgressBar loading;
	}

	public CardInformationAdapter(Context context, MembershipCardDetails details) {
		// Starts with an empty list; getView inflates card_list_item itself, and buildList
		// supplies the rows.
		super(context, 0, 0, new ArrayList<MembershipCardItem>());
		this.context = context;
		this.details = details;
		// Must run after details is assigned, since buildList reads it.
		buildList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CardViewHolder holder;
		if (null == convertView) {
			holder = new CardViewHolder();
			// no convertview exist so generate a new one
			convertView = ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.card_list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subline = (TextView) convertView.findViewById(R.id.subline);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.cs_item_icon);
			holder.badgeIcon = (ImageView) convertView
					.findViewById(R.id.badge_icon);
			holder.badgeText = (TextView) convertView
					.findViewById(R.id.badge_text);
			holder.loading = (ProgressBar) convertView
					.findViewById(R.id.loading);
			// optimize the new convertview by storing the field views
			convertView.setTag(holder);
		} else {
			// convertview is already generated take existing one
			holder = (CardViewHolder) convertView.getTag();
		}
		// bind the data efficiently with the holder
		if (items != null && !items.isEmpty() && getItem(position) != null) {
			MembershipCardItem item = getItem(position);
			// process error cases
			holder.title.setText(item.getTitle());
			if (item.getTitle() != null) {
				holder.title.setText(item.getTitle());
			}
			// A null subline leaves the text as it was, so a recycled row can keep the previous
			// row's subline.
			if (item.getSubline() != null) {
				holder.subline.setText(item.getSubline());
			}
			// A negative resource id means no icon; the view then keeps whatever image it had,
			// including one from a recycled row.
			if (item.getIconResourceId() >= 0) {
				holder.icon.setImageResource(item.getIconResourceId());
			}
			// badge
			if (item.getCount() > 0) {
				// The badge shows only for a positive count, so a count of 3 displays "3"; zero or
				// less hides both icon and text so a recycled row drops an old badge.
				holder.badgeIcon.setVisibility(View.VISIBLE);
				holder.badgeText.setVisibility(View.VISIBLE);
				holder.badgeText.setText("" + item.getCount());
			} else {
				holder.badgeIcon.setVisibility(View.GONE);
				holder.badgeText.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Builds adapter list for card information
	 */
	public void buildList() {
		List<MembershipCardItem> newItems = new ArrayList<MembershipCardItem>();
		// service index 0: registration url
		if (details.getRegistrationUrl() != null
				&& !details.getRegistrationUrl().isEmpty()) {
			MembershipCardItem getCardNow = new MembershipCardItem(
					getContext().getResources().getString(
							R.string.get_a_card_now),
					getContext().getResources().getString(
							R.string.signup_for_a_new_card),
					R.drawable.card_green);
			// onItemClick branches on this service index rather than on list position, so the form
			// row still works when no URL row precedes it.
			getCardNow.setServiceIndex(0);
			newItems.add(getCardNow);
		}
		boolean hasActivation = false;
		// service index 1: registration form
		if (details.getForm() != null) {
			Form form = details.getForm();
			if (form != null) {
				Collection<Field> fields = form.getFields();
				if (fields != null) {
					for (Field field : details.getForm().getFields()) {
						// The scan stops at the first field whose variable equals activation_code,
						// ignoring case.
						if (field.getVariable().equalsIgnoreCase(
								"activation_code")) {
							hasActivation = true;
							break;
						}
					}
					// A form with a field list but no activation code offers the fill-out row
					// instead; a form whose field list is null adds no row.
					if (hasActivation) {
						MembershipCardItem iHaveACode = new MembershipCardItem(
								getContext().getResources().getString(
										R.string.i_have_a_code),
								getContext().getResources().getString(
										R.string.activate_your_card),
								R.drawable.card_green);
						iHaveACode.setServiceIndex(1);
						newItems.add(iHaveACode);
					} else {
						MembershipCardItem iHaveACard = new MembershipCardItem(
								getContext().getResources().getString(
										R.string.i_have_a_card),
								getContext().getResources().getString(
										R.string.fill_out_your_info),
								R.drawable.card_green);
						iHaveACard.setServiceIndex(1);
						newItems.add(iHaveACard);
					}
				}
			}
		}
		Log.e(TAG, "Card INFO: " + newItems.size());
		// Hands the new rows to the adapter, then notifyDataSetChanged asks the attached list to
		// redraw.
		setItems(newItems);
		Log.e(TAG, "Get INFO: " + super.getCount());
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast requires that the adapter was built with a SamyMainActivity as its context.
		SamyMainActivity act = (SamyMainActivity) getContext();
		MembershipCardItem item = getItem(position);
		if (item != null) {
			// Index 0 opens the registration URL in SimpleWebContentFragment. Any other index, and
			// only 1 is ever built, opens the registration form screen. That screen gets the
			// company and card ids in a bundle keyed by class names.
			if (item.getServiceIndex() == 0) {
				SimpleWebContentFragment frag = SimpleWebContentFragment
						.newInstance(details.getRegistrationUrl());
				act.switchContent(act.currentMenu, frag, true);
			} else {
				// create arguments
				Bundle bundle = new Bundle();
				// company details ID
				bundle.putInt(CompanyDetails.class.getName(), details
						.getCompanyDetails().getId());
				bundle.putInt(MembershipCardDetails.class.getName(),
						details.getId());
				CardRegistationFragment frag = CardRegistationFragment
						.newInstance(bundle);
				act.switchContent(act.currentMenu, frag, true);
			}
		}
	}
}
