/*
 * Renders a list of debug entries, each row showing a test id and an icon. Each inflated row is
 * reused through a holder stored as its tag. The constructor also fetches the shared data, sync
 * and database managers from SamyDataManager.
 */
package com.daldeza.samy.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.uidata.DebugListItemInterface;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.util.ArrayList;

public class DebugSettingsAdapter extends SamyListArrayAdapter<DebugListItemInterface> {

	private static final String TAG = DebugSettingsAdapter.class.getSimpleName();
	SamyDataManager samyDataManager;
	Sync2Manager sync2Manager;
	DatabaseManager databaseManager;
	private Context context;
	
	static class DebugListItemHolder {
		TextView debugId;
		ImageView icon;
	}
	
	public DebugSettingsAdapter(Context context, int rowViewId, int textViewId, ArrayList<DebugListItemInterface> objects) {
		super(context, rowViewId, textViewId, objects);
		this.context = context;
		this.items = objects;
		
		samyDataManager = SamyDataManager.getSamyDataManager(context);
		sync2Manager = SamyDataManager.getSync2Manager();
		databaseManager = SamyDataManager.getDatabaseManager();
	}

	@Override
	public int getViewTypeCount() {
		// There is one row layout, so every position reports view type 0.
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
        return 0;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DebugListItemInterface item   = getItem(position);
				
		try {
			View row = convertView;
			
			// Only a fresh row is inflated and given a holder. A recycled row already carries its
			// holder as its tag, and the cast below relies on that.
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext()); 
				row = inflater.inflate(R.layout.debug_test_id_item, null);
				
				DebugListItemHolder holder = new DebugListItemHolder();
				holder.debugId = (TextView) row.findViewById(R.id.addTestIdValue);
				holder.icon = (ImageView) row.findViewById(R.id.actionButton);
				
				row.setTag(holder);
			}			
			
			DebugListItemHolder holder = (DebugListItemHolder) row.getTag();
			holder.debugId.setText(item.getTestId());
			// The icon id is a boxed Integer, so a null id makes intValue throw and control lands
			// in the catch.
			Drawable icon = parent.getResources().getDrawable(item.getIconId().intValue());
			holder.icon.setImageDrawable(icon);
			
			return row;
			
		} catch (Exception ex) {
			// On any failure the row is not filled and the incoming convertView is returned, which
			// may be null.
			Log.e(TAG, "Unable to getView at position maybe not added yet? " + position, ex);
		}
		
		return convertView;
	}

}
