package com.daldeza.samy.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.fragments.ContactFragment;
import com.daldeza.samy.fragments.SimpleWebContentFragment;
import com.daldeza.samy.util.MathFunctions;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Region;

/**
 * Lists nearby branches with call, website, directions and info buttons per row.
 */
public class AroundMeListAdapter extends SamyListArrayAdapter<Branch>  implements AdapterView.OnItemClickListener {

	public final static String TAG = AroundMeListAdapter.class.getSimpleName();
	
	private Context context;
	
	private Region region;
	
	
	
	/**
	 * The region is read once here, so a later change of active region shows only in a new
	 * adapter.
	 */
	public AroundMeListAdapter(Context context, ArrayList<Branch> branches) {
		super(context, R.layout.around_me_list_item, android.R.id.text1, branches);
		this.context = context;
		if (this.items != null) {
			this.items.clear();
		} else {
			this.items = new ArrayList<Branch>();
		}
		region = SamyDataManager.getDatabaseManager().getActiveRegion();
		this.setItems(branches);
		Log.i(TAG, "constructor");
	}
	
	static class AroundMeListViewHolder {
		
		private TextView name;
		private TextView address;
		private TextView distance;
		private Button call_button;
		private Button info_button;
		private Button website_button;
		private Button direction_button;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AroundMeListViewHolder holder = new AroundMeListViewHolder();
		try {
			// no convertview exist so generate a new one
			if (null == convertView) {
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.around_me_list_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name_value);
				holder.address = (TextView) convertView.findViewById(R.id.address_value);
				holder.distance = (TextView) convertView.findViewById(R.id.location_value);
				holder.call_button = (Button) convertView.findViewById(R.id.call_button);
				holder.website_button = (Button) convertView.findViewById(R.id.website_button);
				holder.direction_button = (Button) convertView.findViewById(R.id.direction_button);
				holder.info_button = (Button) convertView.findViewById(R.id.info_button);
				convertView.setTag(holder);
			} else {
				// convertview is already generated take existing one
				holder = (AroundMeListViewHolder) convertView.getTag();
			}
			// bind the data efficiently with the holder
			if (items != null && !this.items.isEmpty() && getItem(position) != null) {
				
				final Branch branch = getItem(position);
				
				// process error cases
				if(branch.getName() != null){
					holder.name.setText(Html.fromHtml(branch.getName()), TextView.BufferType.SPANNABLE);
				}
				if(branch.getAddress() != null){
					holder.address.setText(Html.fromHtml(branch.getAddress()), TextView.BufferType.SPANNABLE);
				} else {
					// a recycled row must not keep the previous branch's address
					holder.address.setText("");
				}
				// format distance as string
				String distanceUnit;
				// Without an active region distances are formatted in kilometres.
				if(region != null){
					distanceUnit = region.getDistanceUnit();
				} else {
					distanceUnit = "KM";
				}
				String distance = MathFunctions.formatDistance(distanceUnit, branch.getDistance());
				holder.distance.setText(distance);
				
				// asign view holder to view
				convertView.setTag(holder);
				// Listeners are set on every bind, so a recycled row always acts on its current
				// branch.
				holder.info_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// create arguments for bundle
						Bundle bundle = new Bundle();
						// company details ID
						bundle.putInt(CompanyDetails.class.getName(), branch.getCompanyDetails().getId());
						// branch details ID
						bundle.putInt(Branch.class.getName(), branch.getId());
						// create details screen as new fragment
						getSamyMainActivity().switchContent(getSamyMainActivity().currentMenu, 
								ContactFragment.newInstance(bundle), true);
					}
				});
				// call button will call the first phone number of branch
				if(branch.getPhoneNumbers() != null && branch.getPhoneNumbers().size() > 0){
					// Visibility is reset on both paths so a recycled row never keeps the button
					// state of its previous branch.
					holder.call_button.setVisibility(View.VISIBLE);
					holder.call_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// get the first phone number of set
							String phoneNumber = branch.getPhoneNumbers().iterator().next().getValue();
							phoneNumber = "tel:"+ phoneNumber;
							// ACTION_DIAL opens the dialer with the number filled in; the user
							// still has to start the call.
							Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
							getSamyMainActivity().startActivity(dialIntent);
						}
					});
				} else {
					// no phone number provided
					holder.call_button.setVisibility(View.GONE);
				}
				// website button will open the first website of branch
				if(branch.getWebsites() != null && branch.getWebsites().size() > 0){
					holder.website_button.setVisibility(View.VISIBLE);
					holder.website_button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// get the first website of set
							String website = branch.getWebsites().iterator().next().getValue();
							SamyMainActivity activity = getSamyMainActivity();
							activity.switchContent(activity.currentMenu, SimpleWebContentFragment.newInstance(website),true);
						}
					});
				} else {
					// no website provided
					holder.website_button.setVisibility(View.GONE);
				}
				holder.direction_button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// open directions from the last location to the branch
						SamyMainActivity activity = getSamyMainActivity();
						// Directions need a last known location from the activity's location
						// services.
						if(activity.servicesConnected(false)){
							Location loc = activity.getLastLocation();
							// No last location, a latitude of 0 (none known), or a branch without an
							// address skips directions.
							if (loc != null && loc.getLatitude() != 0 && branch.getAddress() != null) {
								// strip html tags fed to google
								String cleanAddress = Html.fromHtml(branch.getAddress()).toString();
										// call google navigation using call url mapping																	
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
												Uri.parse("http://maps.google.com/maps?"
												+ "saddr=" 
												+ loc.getLatitude()
												+","
												+ loc.getLongitude()
												+ "&"
												+ "daddr="
												+ cleanAddress));
										activity.startActivity(intent);
									}
								}
							}
						});
			} else {
				// Reached when the list is empty or the item at this position is null; the row is
				// returned unbound.
				Log.w(TAG, "Warning ZERO items in ArrayAdapter!");
			}
		} catch (Exception e) {
			Log.w(TAG,"Unable to getView at position maybe not added yet? "	+ position, e);
		}
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i(TAG,"onItemClick: " +view.getId());
	}
}
