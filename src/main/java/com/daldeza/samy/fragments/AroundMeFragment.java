/*
 * Shows a company's branches as markers on a Google map next to the user's position, and opens a
 * contact screen when a marker's info window is tapped. On resume it checks Google Play Services,
 * reads the company id, sets up the map and location updates through initMap, then restarts a
 * loader whose result is stored in companyDetails and drawn by repopulateMap. Location fixes only
 * update userLocation, and the next repopulateMap draws them. markerBranches ties each drawn
 * marker to its branch so onInfoWindowClick can find it. onPause drops the map reference and stops
 * location updates, so each resume sets them up again.
 */
package com.daldeza.samy.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.Watson;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.adapters.AroundMeInfoWindowAdapter;
import com.daldeza.samy.loaders.CompanyDetailsLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.SamyDataManager;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Interaction;

public class AroundMeFragment extends SupportMapFragment
	implements ActionBar.OnNavigationListener, LocationListener, LoaderManager.LoaderCallbacks<CompanyDetails>, Watson.OnCreateOptionsMenuListener, Watson.OnPrepareOptionsMenuListener, Watson.OnOptionsItemSelectedListener, GoogleMap.OnInfoWindowClickListener {
	private static final String TAG = AroundMeFragment.class.getSimpleName();
	
	/**
	 * Index-aligned with MAP_TYPES: entry i in the navigation list names the map type at
	 * MAP_TYPES[i], so both arrays must keep the same order and length.
	 */
	private static final int[] MAP_TYPE_NAMES = { R.string.map_normal, R.string.map_hybrid, R.string.map_satellite, R.string.map_terrain };
	private static final int[] MAP_TYPES = { GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN };
	/**
	 * Id of the company whose branches are shown; a value of zero or below means it is not yet
	 * set, which readArguments checks.
	 */
	private int companyId;
	
	/** Info window adapter for the map markers */
	private AroundMeInfoWindowAdapter adapter;
	
	/** Company Details Object - with Branches for this Company */
	private CompanyDetails companyDetails;
	
	/** Google Map Instance - Holds the information about the user location and the branch locations */
	private GoogleMap googleMap;
	
	/** View this fragment will use */
	private View behindView;
    /**
     * Kept so that onPause can dismiss the error dialog that onResume shows when Play Services are
     * not available.
     */
    private Dialog playServicesDialog = null;
	
	/** UI Progress Dialog */
	private ProgressDialog progressDialog;

	/** User Location */
	private LatLng userLocation;
	
	/**
	 * Set in onAttach and cleared in onDetach; getSherlockActivity returns it, so it is null
	 * outside that window.
	 */
	private SherlockFragmentActivity mActivity;
	
	/** Map between Marker and the Company Details */
	private HashMap<Marker, Branch> markerBranches;
	
	/**
	 * Creates a new AroundMeFragment from the given arguments
	 * 
	 * @param _args - arguments holding the company detail object id
	 * @return new AroundMeFragment that is pre-populated with the arguments needed to generate a map for the user
	 */
	public static AroundMeFragment newInstance(Bundle _args) {
		AroundMeFragment frag = new AroundMeFragment();
		frag.setArguments(_args);
		// Copies the id at once so it is set before any lifecycle callback runs; readArguments
		// reads it from the arguments again only while it is zero or below.
		frag.companyId = _args.getInt(CompanyDetails.class.getName());
		return frag;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.readArguments();
        // Only a positive id records an opening interaction; the interaction carries the last
        // known location and its timestamp when the activity has one.
        if(companyId>0)
        {
            // Any failure in this block, such as a host that is not a SamyMainActivity, is logged
            // so the fragment still starts.
            try {
                Interaction interaction = new Interaction("Aroundme_Opened");
                interaction.setDetailId(companyId);
                Location loc = ((SamyMainActivity) getActivity()).getLastLocation();

                if(loc != null)
                {
                    interaction.setInteractionLocation(loc, ((SamyMainActivity) getActivity()).getLastLocationTimeStamp());
                }

                // The service is started with the last location bundle as its extras, while the
                // interaction itself is stored through the database manager below.
                Intent sendInteraction = new Intent(getSherlockActivity(), InteractionIntentService.class);
                sendInteraction.putExtras(((SamyMainActivity) getActivity()).getLastLocationBundle());
                getSherlockActivity().startService(sendInteraction);

                SamyDataManager.getDatabaseManager().addInteraction(interaction);
            } catch (Exception err) {
                Log.e(TAG, err.toString(), err);
            }
        }
	}
	
	public void readArguments() {
		// Fills companyId only while it is still unset, so a value copied in newInstance is kept.
		if(companyId<=0) {
			Bundle args = getArguments();
			if(args!=null) {
				companyId = args.getInt(CompanyDetails.class.getName());
			} else {
				Log.e(TAG, "Company ID is NULL");
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The map's own view is a ViewGroup, and the behind_map layout is added to it as an extra
	    // child.
	    View view = super.onCreateView(inflater, container, savedInstanceState);

    	// onPause clears behindView, so after a pause the layout is inflated and added again when
    	// the view is recreated.
    	if (behindView==null) {
	        behindView = inflater.inflate(R.layout.behind_map, container, false);
	        
	        ((ViewGroup)view).addView(behindView);
	    }
		
		return view;
	}

	public void initAdapter() {
		// The adapter reads the header bar logo from companyDetails, so this must run after the
		// details are loaded; repopulateMap calls it only when they are.
		String youAreHere = getSherlockActivity().getResources().getString(R.string.you_are_here);
        adapter = new AroundMeInfoWindowAdapter(getSherlockActivity().getLayoutInflater(), companyDetails.getHeaderBarLogo().getBitmap(), youAreHere);
	}
	
	public void initMap() {
		LocationManager locationManager = null;
		Criteria criteria = null;
		String provider = null;
		Location location = null;
		
		try { 
			
			if (googleMap == null) {
				// While the map is shown, the sliding menu opens only from the screen margin so
				// that drags reach the map; onPause restores full-screen touch.
				if (((SamyMainActivity)getSherlockActivity()).getSlidingMenu()!=null) {
	    			((SamyMainActivity)getSherlockActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	    		}
				// getMap can return null while the map is not ready. The location setup below
				// still runs in that case, but the markers wait for a map.
				googleMap = getMap();
				if (googleMap!=null) {
	                googleMap.setMyLocationEnabled(true);
				}
		    }
			
			locationManager = (LocationManager)getSherlockActivity().getSystemService (Context.LOCATION_SERVICE);
			
			criteria = new Criteria();
			
			// Passing true limits the choice to enabled providers; with empty criteria any enabled
			// provider can be returned.
			provider = locationManager.getBestProvider(criteria, true);
			
			if(provider==null||provider.isEmpty()) {
				Log.e(TAG, "Couldn;t get the best provider, so choosing a painless default");
				provider = LocationManager.PASSIVE_PROVIDER;
			}
			// A cached fix sets userLocation right away, so the first repopulateMap can center on
			// the user without waiting for an update.
			location = locationManager.getLastKnownLocation(provider);
			
			if (location!=null) {
				onLocationChanged(location);
			}
			
			// Updates arrive at most every 20000 ms (20 seconds) with no minimum distance; each
			// one only replaces userLocation, and onPause removes this listener.
			locationManager.requestLocationUpdates(provider, 20000, 0, this);
			
			if (googleMap!=null) {
				repopulateMap();
			}
		
		} catch (Exception e) {
			// Logs each setup value so the step that failed can be told apart; the exception
			// itself is logged last.
			Log.i(TAG, "locationManager: "+locationManager);
			Log.i(TAG, "criteria: "+criteria);
			Log.i(TAG, "provider: "+provider);
			Log.i(TAG, "location: "+location);
			Log.e(TAG, "Fatal error: "+e.getMessage(), e);
		}
	}	
	
	/**
	 * Redraws the map from companyDetails and userLocation. Without a map it goes through initMap,
	 * which calls back here only once getMap returns a map. Without details or branches it only
	 * logs.
	 */
	public void repopulateMap() {
		if (googleMap==null) {
			Log.w(TAG, ">> repopulateMap() >> initMap()");
			initMap();
		} else {
			if (companyDetails!=null && companyDetails.getBranches()!=null && !companyDetails.getBranches().isEmpty()) {
				Log.w(TAG, ">> repopulateMap() # Branches "+companyDetails.getBranches().size());
		       
				Log.w(TAG, "Populating branches"+companyDetails.getBranches().size());
		        // The adapter is built once and reused on every later redraw.
		        if (adapter==null) {
		        	initAdapter();
		        }
		        
				googleMap.setInfoWindowAdapter(adapter);
				googleMap.setOnInfoWindowClickListener(this);
				// clear removes every earlier marker, so a redraw does not duplicate them;
				// markerBranches is rebuilt below to match the new markers.
				googleMap.clear();
				
				// Collects each drawn point so that the camera can later fit all of them on
				// screen.
				LatLngBounds.Builder b = new LatLngBounds.Builder();
		        
		        if (userLocation != null) {
		            // Centers on the user first; the camera listener below then replaces this view
		            // with one that fits all points.
		            googleMap.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
		            
		            googleMap.addMarker(new MarkerOptions()
		                .title(getSherlockActivity().getResources().getString(R.string.you_are_here))
		                .position(userLocation)
		                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
		            
		            b.include(userLocation);
		        }
		        
		        // A new map is built on each redraw, so no keys from cleared markers remain.
		        markerBranches = new HashMap<Marker, Branch>();
		        for (Branch branch : companyDetails.getBranches()) {
		        	// A branch that lacks either coordinate gets no marker and is left out of the
		        	// bounds.
		        	if (branch.getLatitude()==null || branch.getLongitude()==null) {
		        		continue;
		        	}
		        	LatLng location = new LatLng(branch.getLatitude(), branch.getLongitude());
		        	
		        	Marker marker = googleMap.addMarker(new MarkerOptions()
		        								  	 .position(location)
		        								  	 .title(branch.getName())
		        								  	 .snippet(branch.getAddress()));
		        	
		        	// Keying by marker lets onInfoWindowClick look up the branch behind the tapped
		        	// window.
		        	markerBranches.put(marker, branch);
		        	
		            b.include(location);
		        }
		        
		        // Branches without coordinates get no marker. build() needs at least one included
		        // point, so with neither a user location nor a marked branch the bounds are skipped.
		        if (userLocation==null && markerBranches.isEmpty()) {
		        	return;
		        }
		        // A final copy is needed so the anonymous listener can read the builder.
		        final LatLngBounds.Builder builder = b;
		        
		    	//Wait until map is fully rendered, then apply bounds to the map via onCameraChange callback
		    	googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		    		// Runs on the first camera change after drawing. 100 is the padding in pixels,
		    		// so a user point and two branches are framed with a 100 px margin on each
		    		// side.
		    		@Override public void onCameraChange(CameraPosition cameraposition) {
		    			// newLatLngBounds without a map size needs the map to be laid out, which
		    			// is why the move waits for a camera change instead of running directly.
		    			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
		    			
		    			//Reset the camera change listener to null to avoid unnecessary calls
		    			googleMap.setOnCameraChangeListener(null);
		    		}
		    	}); 
			} else {
				// Nothing is drawn when the details have not arrived yet or list no branches.
				Log.w(TAG, ">> repopulateMap() # NULL");
			}
		}
	}	
	
	@Override
	public void onInfoWindowClick(Marker clickedMarker) {
		// markerBranches is null until the first redraw with branches. The "you are here" marker
		// has no entry, so tapping its window finds no branch and does nothing.
		if (markerBranches!=null && !markerBranches.isEmpty()) {
			Branch b = markerBranches.get(clickedMarker);
			
			if (b!=null) {
				SamyMainActivity act = (SamyMainActivity) getSherlockActivity();
				
				Location loc = ((SamyMainActivity)getActivity()).getLastLocation();

				if(loc != null)
				{
					Log.e(TAG, "Loc lat: "+loc.getLatitude()+" lon: "+loc.getLongitude());
				}

				// With both the user position and the branch coordinates, the contact screen also
				// receives source and destination points; otherwise it gets only the company and
				// branch ids.
				if (userLocation!=null && b.getLatitude()!=null && b.getLongitude()!=null) {
					Bundle _args = new Bundle();
					
					_args.putInt(CompanyDetails.class.getName(), companyDetails.getId());
					_args.putInt(Branch.class.getName(), b.getId());
					
					_args.putDouble("src_lat", userLocation.latitude);
					_args.putDouble("src_lon", userLocation.longitude);
					
					_args.putDouble("dest_lat", b.getLatitude());
					_args.putDouble("dest_lon", b.getLongitude());
					
					// Replaces the current content with the contact fragment under the activity's
					// current menu, passing true through to switchContent.
					act.switchContent(act.currentMenu, ContactFragment.newInstance(_args), true);
				} else {
					Bundle _args = new Bundle();
					_args.putInt(CompanyDetails.class.getName(), companyDetails.getId());
					_args.putInt(Branch.class.getName(), b.getId());

                    act.switchContent(act.currentMenu, ContactFragment.newInstance(_args), true);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
        super.onPause();

        Log.w(TAG, ">> onPause");
        
        // Dropping the overlay view and the map makes the next onCreateView add the overlay again
        // and the next initMap fetch the map again.
        if (behindView!=null) {
        	behindView = null;
        }
        if (googleMap!=null) {
        	googleMap=null;
        }
        // initMap asks for location updates on each resume; they stop while the screen is paused.
        ((LocationManager)getSherlockActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        
        if (playServicesDialog!=null) {
            playServicesDialog.dismiss();
        }
        
        ((SamyMainActivity)getSherlockActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}
	
    @Override
    public void onResume() {
        super.onResume();

        Log.w(TAG, ">> onResume");
        // Any result other than SUCCESS shows the library's error dialog when it can supply one,
        // and skips map setup and loading.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getSherlockActivity());

        if(status != ConnectionResult.SUCCESS) {
            // Request code handed to the error dialog for the activity's result callback.
            int requestCode = 10;
            playServicesDialog = GooglePlayServicesUtil.getErrorDialog(status,
            		getSherlockActivity(), requestCode);

            if (playServicesDialog!=null) {
                playServicesDialog.show();
            }
        } else {
        	this.readArguments();
        	this.initMap();
        	// The loader is destroyed before it is started again, so each resume asks for the
        	// company details again.
        	SamyLoaderManager.getInstance(getSherlockActivity()).destroyLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS);
        	SamyLoaderManager.getInstance(getSherlockActivity()).startLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS, this);
        }
        
        // companyDetails can still be null on the first resume because it only arrives in
        // onLoadFinished; the resulting exception is logged at info level and the title is left as
        // it was.
        try {
	    	StringBuilder title = new StringBuilder(getResources().getString(R.string.company))
	    		.append(getResources().getString(R.string.header_sep))
	    		.append(companyDetails.getTitle());
	    	getSherlockActivity().getSupportActionBar().setTitle(title.toString());
        } catch (Exception err) {
        	Log.i(TAG, err.toString());
        }
    }

    /**
     * Used to handle when location has changed so we can update the Map
     * 
     * @param location - the user's location
     */
    @Override public void onLocationChanged(Location location) {
        // Only stores the position; the map shows it on the next repopulateMap.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        userLocation =  new LatLng(latitude, longitude);
    }
	
	/**
	 * Provider changes need no handling here, because initMap chooses a provider again on each
	 * resume.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public Loader<CompanyDetails> onCreateLoader(int loaderId, Bundle args) {
		
		// forceLoad starts loading at once for the current companyId.
		CompanyDetailsLoader loader = new CompanyDetailsLoader(getSherlockActivity(), companyId);
    	loader.forceLoad();
  		// Dismisses a dialog left from an earlier load so that only one is shown; onLoadFinished
  		// closes the new one.
  		if (progressDialog!=null) {
  			progressDialog.dismiss();
  		}
  		
  		progressDialog = ProgressDialog.show(
  			getSherlockActivity(),
			"",
			getSherlockActivity().getResources().getString(R.string.loading));
  		
  		return loader;
	}

	@Override
	public void onLoadFinished(Loader<CompanyDetails> loader, CompanyDetails newCompanyDetails) {
		// A null result keeps the previous details and map, and the progress dialog is closed in
		// both cases.
		if (newCompanyDetails!=null) {
			companyDetails = newCompanyDetails;
			repopulateMap();
		}
		
		if (progressDialog!=null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onLoaderReset(Loader<CompanyDetails> loader) {
		loader.reset();
	}	
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// itemPosition indexes MAP_TYPES, which matches the order of the names that initListNav
		// builds from MAP_TYPE_NAMES.
		googleMap.setMapType(MAP_TYPES[itemPosition]);
		return true;
	}
	
	/**
	 * Builds the action-bar dropdown of map types from MAP_TYPE_NAMES; choosing an entry calls
	 * onNavigationItemSelected.
	 */
	private void initListNav() {
		ArrayList<String> items = new ArrayList<String>();
		
		ActionBar bar = getSherlockActivity().getSupportActionBar();
		
		for (int item : MAP_TYPE_NAMES) {
			items.add(getString(item));
		}
		
		ArrayAdapter<String> nav;
		
		// From Ice Cream Sandwich on, the bar's themed context styles the spinner items to match
		// the action bar.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			nav = new ArrayAdapter<String>(bar.getThemedContext(), android.R.layout.simple_spinner_item, items);
		} else {
			nav = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_spinner_item, items);
		}
		
		nav.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		bar.setListNavigationCallbacks(nav, this);
	}
	
	public SherlockFragmentActivity getSherlockActivity() {
		return mActivity;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		// Fails at once when the host is not a SherlockFragmentActivity, since getSherlockActivity
		// and the menu bridging cast to that type.
		if (!(activity instanceof SherlockFragmentActivity)) {
			throw new IllegalStateException(this.getClass().getSimpleName() + " must be attached to a SherlockFragmentActivity.");
		}
		mActivity = (SherlockFragmentActivity) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Platform menu callbacks are wrapped into ActionBarSherlock types and passed to the
		// overloads below, which subclasses may override; making these methods final keeps the
		// bridging in place.
		onCreateOptionsMenu(new MenuWrapper(menu), mActivity.getSupportMenuInflater());
	}
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {}
	
	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}
	
	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		return onOptionsItemSelected(new MenuItemWrapper(item));
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Returning false leaves the item to other handlers.
		return false;
	}
}
