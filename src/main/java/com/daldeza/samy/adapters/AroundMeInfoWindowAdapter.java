/*
 * Supplies Google Maps info-window content for markers. getInfoWindow returns null, so the map
 * keeps its default frame and asks getInfoContents for the body. That body is a popup inflated
 * from around_me_popup, filled with the marker's title and snippet after stripping HTML. A marker
 * whose title matches the youAreHere text gets no custom content.
 */
package com.daldeza.samy.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.daldeza.samy.R;

public class AroundMeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
	
	private static final String TAG = AroundMeInfoWindowAdapter.class.getSimpleName();
	
	private Context context;

	private LayoutInflater inflater = null;
	
	private Bitmap logo;
	
	private String youAreHere;
	

	public AroundMeInfoWindowAdapter(LayoutInflater inflater, Bitmap logo, String youAreHere) {
		// Save some data
		this.inflater = inflater;
		this.logo = logo;
		this.youAreHere = youAreHere;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// return null if marker is "you are here" hint
		View popup = null;
		// The match ignores case, so "Here" and "here" both count; returning null lets the map
		// fall back to its default contents.
		if(marker.getTitle().equalsIgnoreCase(youAreHere)){
			return popup;
		}
		// return default popup
		popup = inflater.inflate(R.layout.around_me_popup, null);
		TextView name = (TextView) popup.findViewById(R.id.name);
		TextView address = (TextView) popup.findViewById(R.id.address);
        
		name.setText(Html.fromHtml(marker.getTitle()).toString());
		// Without a snippet the address view is left untouched and only a debug line is logged.
		if(marker != null && marker.getSnippet() != null){
			address.setText(Html.fromHtml(marker.getSnippet()).toString());
		} else {
			Log.d(TAG,"No data for this marker!");
		}
        return popup;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// set to null => use default window frame
		return null;
	}

}
