/*
 * Renders contact details with two row layouts: text rows for ContactTextItem and clickable rows
 * for ContactClickableItem. getItemViewType returns 0 for text items and 1 for all others, so a
 * recycled row always comes from a row of the same kind, and getView relies on this when it casts
 * the holder from the tag. HTML content first goes through HtmlUtil.replaceSpanWithFont and is
 * then parsed by Html.fromHtml. Taps are received but trigger nothing.
 */
package com.daldeza.samy.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.uidata.ContactClickableItem;
import com.daldeza.samy.uidata.ContactListItemInterface;
import com.daldeza.samy.uidata.ContactTextItem;
import com.daldeza.samy.util.HtmlUtil;

import java.util.ArrayList;

/**
 * Contact list adapter
 * 
 */
public class ContactListAdapter extends SamyListArrayAdapter<ContactListItemInterface> implements AdapterView.OnItemClickListener {

	private static final String TAG = SamyMenuListAdapter.class.getSimpleName();

	private Context context;

	/**
	 * Class Contructor
	 * 
	 * @param context
	 * @param resource
	 * @param textViewResourceId
	 * @param items
	 */
	public ContactListAdapter(Context context, int resource, int textViewResourceId, ArrayList<ContactListItemInterface> items) {
		super(context, resource, textViewResourceId, items);

		this.context = context;
		this.items = items;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Any item that is not a ContactTextItem gets type 1, including item kinds getView does
		// not render.
		return (items.get(position) instanceof ContactTextItem) ? 0 : 1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactListItemInterface item = getItem(position);
		try {
			if (item instanceof ContactTextItem) {
				// A holder is made only with a newly inflated row; a reused row already carries a
				// holder of this type because view types keep the two layouts apart.
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_text_item, null);
					ContactTextItemHolder holder = new ContactTextItemHolder();

					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.content = (TextView) convertView.findViewById(R.id.content);
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(holder);
				}
				
				ContactTextItemHolder holder = (ContactTextItemHolder) convertView.getTag();
				// Title and content are both parsed as HTML; the content first has its span tags
				// rewritten by HtmlUtil so they are rendered as font tags.
				holder.title.setText(Html.fromHtml(item.getTitle()), TextView.BufferType.SPANNABLE);
				
				Log.e(TAG, "Html text:"+item.getContent());
				String newHtml = HtmlUtil.replaceSpanWithFont(item.getContent());
				holder.content.setText(Html.fromHtml(newHtml), TextView.BufferType.SPANNABLE);
				
				Drawable drawable = getContext().getResources().getDrawable(item.getIconId());
				holder.icon.setImageDrawable(drawable);
				return convertView;

			} else if (item instanceof ContactClickableItem) {
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_clickable_item, null);
					ContactClickableItemHolder holder = new ContactClickableItemHolder();

					holder.content = (TextView) convertView.findViewById(R.id.content);
					holder.description = (TextView) convertView.findViewById(R.id.description);
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(holder);
				}
				ContactClickableItemHolder holder = (ContactClickableItemHolder) convertView.getTag();

				// Compared by value, so a type built at runtime, e.g. parsed from server data, takes
				// the HTML path too.
				if ("address".equals(((ContactClickableItem) item).getType())) {
					String newHtml = HtmlUtil.replaceSpanWithFont(item.getContent());

					holder.content.setText(Html.fromHtml(newHtml), TextView.BufferType.SPANNABLE);
				} else {
					// Rows that are not addresses show plain text and also fill the description;
					// address rows set only the content.
					holder.content.setText(item.getContent());
					holder.description.setText(item.getDescription());
				}
				Drawable drawable = getContext().getResources().getDrawable(item.getIconId());
				holder.icon.setImageDrawable(drawable);
				return convertView;
			} else {
				// Unknown item kinds, and any exception above, return the row as far as it was
				// filled.
				Log.e(TAG, "Don't know what to do with " + item.getClass().getName());
			}

		} catch (Exception e) {
			Log.e(TAG, "Unable to getView at position maybe not added yet? " + position, e);
		}
		return convertView;
	}

	/**
	 * Holders cache each layout's views on the row tag; the two holder types match the two view
	 * types.
	 */
	static class ContactTextItemHolder {
		TextView title;
		TextView content;
		ImageView icon;
	}

	static class ContactClickableItemHolder {
		TextView content;
		TextView description;
		ImageView icon;
	}
}
