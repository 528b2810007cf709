/*
 * Lists a company's branches sorted by distance from the user's last known location, under a
 * header with the company logo and title. readArguments takes the company id from the arguments,
 * and populateAdapter loads the details from the local database, gives each branch a distance in
 * calcDistance and orders the branches in sortByDistance before handing them to the list adapter.
 * Each resume restarts a loader keyed on the company id, whose result replaces companyDetails and
 * rebuilds both header and list.
 */
package com.daldeza.samy.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.adapters.AroundMeListAdapter;
import com.daldeza.samy.loaders.CompanyDetailsLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.MathFunctions;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;

public class AroundMeListFragment extends SamyBaseListFragment
	implements LoaderManager.LoaderCallbacks<CompanyDetails> {
	
	private static final String TAG = AroundMeListFragment.class.getSimpleName();
	
	
	/** Company Details Object - with Branches for this Company */
	private CompanyDetails companyDetails;
	
	/**
	 * Company id read from the arguments; it also sets this fragment's loader id.
	 */
	Integer companyId;
	
	/** View this fragment will use */
	private View view;

    /* DESCRIPTION:
     * Custom array adapter used to display Branch data on the list
     */
    private AroundMeListAdapter adapter;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// The inflated view is kept across view recreation; when it is reused it is first detached
    	// from its old parent, since a view can have only one parent.
    	if (view == null) {
			view = inflater.inflate(R.layout.around_me_list, container, false);
    	} else if (view.getParent()!=null) {
    		((ViewGroup)view.getParent()).removeView(view);
    	}

    	getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.around_me));

        return view;
    }
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.readArguments();
		// populateAdapter sets adapter only when branches exist, so until then each activity
		// creation tries again.
		if (adapter==null) {
			this.resetHeaderView();
        	this.populateAdapter();
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        // The loader id is companyId plus LOADER_DYNAMIC, giving each company its own id, for
        // example LOADER_DYNAMIC + 7 for company 7.
        SamyLoaderManager.getInstance(this.getSherlockActivity()).destroyLoader(companyId + SamyLoaderConstants.LOADER_DYNAMIC);
        SamyLoaderManager.getInstance(this.getActivity()).startLoader(companyId + SamyLoaderConstants.LOADER_DYNAMIC, this);        
    
        try {
        	getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.around_me_text));
          } catch (Exception err) {
        	  Log.i(TAG, err.toString());
          }
    }
    
    /**
     * Returns a new list of the same branch objects with distances written onto them in place:
     * MathFunctions.distFrom from the branch to the last known location, or -1 for every branch
     * when there is no location.
     */
    private Collection<Branch> calcDistance(Collection<Branch> branches)
    {
    	List<Branch> values = new ArrayList<Branch>();
    	
    	Location loc = null;
		try {
			Activity act = this.getActivity();
			// Only a SamyMainActivity supplies a location; any exception while reading it is
			// logged and loc stays null.
			if(act != null && act instanceof SamyMainActivity)
			{
				loc = ((SamyMainActivity)act).getLastLocation();
			}
			else
			{
				Log.e(TAG, "apparently we got this: "+ act.getClass().toString());
			}
		}
		catch(Exception err)
		{
			Log.e(TAG, "apparently main activity was bad", err);
		}
    	
    	for(Branch branch : branches)
    	{
    		double distance = -1;
    		if(loc != null)
    		{
    			distance = MathFunctions.distFrom(branch.getLatitude().doubleValue(), branch.getLongitude().doubleValue(), loc.getLatitude(), loc.getLongitude());
    		}
    		branch.setDistance(distance);
    		values.add(branch);
    	}
    	
    	return values;
    }
    
    /**
     * Sorts a copy in ascending order of getDistance. When every distance is -1, the input order
     * is kept because Collections.sort is stable.
     */
    private Collection<Branch> sortByDistance(Collection<Branch> branches)
    {
    	List<Branch> values = new ArrayList<Branch>(branches);
    	
    	Collections.sort(values, new Comparator<Branch>(){
    		@Override
    		public int compare(Branch comp, Branch compTwo)
    		{
    			return comp.getDistance().compareTo(compTwo.getDistance());
    		}
    	});
    	
    	return values;
    }
    
    /** DESCRIPTION:
     * Fills the header with the company logo and title
     */
    private void resetHeaderView() {
    	// With no details the header is left unchanged.
    	if(companyDetails==null) {
    		Log.e(TAG, "resetHeaderView() the company was null this shouldn't happen");
    	} else {
        	if (companyDetails.getHeaderBarLogo()!=null) {
        		ImageView headerBarLogo = (ImageView) view.findViewById(R.id.headerBarLogo);
        		
        		headerBarLogo.setImageBitmap(companyDetails.getHeaderBarLogo().getBitmap());
        	}
        	
        	TextView title = (TextView) view.findViewById(R.id.title);
        	title.setText(companyDetails.getTitle());
        	
        	// The offer count is hidden only when the layout contains that view.
        	TextView offerCount = (TextView) view.findViewById(R.id.offerCount);
        	if (offerCount!=null) {
        		offerCount.setVisibility(View.GONE);
        	}
    	}
    }
  
    /**
     * Reloads the details from the database by companyId on every call. A new list is set only
     * when there is at least one branch; otherwise the reason is logged and the current list
     * stays.
     */
    private void populateAdapter()
    {
    	if(this.getActivity() != null)
    	{
    		companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyId);

    		if(companyDetails != null && companyDetails.getBranches() != null && companyDetails.getBranches().size() > 0)
    		{
    			Log.e(TAG, "NUMBER OF BRANCHES FOR COMPANY: "+companyDetails.getTitle()+" "+companyDetails.getBranches().size());
    			Collection<Branch> branches = companyDetails.getBranches();

    			branches = this.calcDistance(branches);
    			branches = this.sortByDistance(branches);
    			ArrayList<Branch> branchArray = new ArrayList<Branch>(branches);
    			adapter = new AroundMeListAdapter(this.getActivity(), branchArray);
    			setListAdapter(adapter);
    			// The same adapter also handles taps on list items.
    			this.getListView().setOnItemClickListener(adapter);
    		}
    		else
    		{
    			if(companyDetails == null)
    			{
    				Log.e(TAG, "companyDetails == NULL");
    			}
    			else if(companyDetails.getBranches() == null)
    			{
        			Log.e(TAG, "getBranches == NULL");
    			}
    			else
    			{
        			Log.e(TAG, "No details to populate with SZ:" + companyDetails.getBranches().size());
    			}
    		}
    	}
    }
	
	/**
	 * Sets companyId from the arguments and, for a positive id, loads companyDetails from the
	 * database so that onActivityCreated can fill the header; lookup errors are logged.
	 */
	public void readArguments() {
		Bundle _args = this.getArguments();
		companyId = _args.getInt(CompanyDetails.class.getName());
		
		if(_args != null) {
			try {
				int id = _args.getInt(CompanyDetails.class.getName());
				if(id > 0) {
					companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyId);
				}
			} catch(Exception ex) {
				Log.e("AroundMeListFragment#newInstance", "Error getting companyDetails: "+ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Creates a new AroundMeListFragment from the given arguments
	 * 
	 * @param _args - arguments holding the company detail object id
	 * @return new AroundMeListFragment that is pre-populated with the arguments needed to generate a list of branches
	 */
	public static Fragment newInstance(Bundle _args) {
		AroundMeListFragment frag = new AroundMeListFragment();
		frag.setArguments(_args);
	    
		return frag;
	}
	
	@Override
	public Loader<CompanyDetails> onCreateLoader(int loaderId, Bundle args) {
		Log.i(TAG, "onCreateLoader");
		// forceLoad starts loading immediately.
		CompanyDetailsLoader loader = new CompanyDetailsLoader(this.getSherlockActivity(), this.companyId);
    	loader.forceLoad();
  		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<CompanyDetails> loader, CompanyDetails newCompanyDetails) {
		Log.i(TAG, "onLoadFinished");
		// A null result leaves the current header and list in place.
		if (newCompanyDetails!=null) {
			companyDetails = newCompanyDetails;
			this.resetHeaderView();
			
			Log.i(TAG, "onLoadFinished - populate!");
			this.populateAdapter();
		}
	}

	@Override
	public void onLoaderReset(Loader<CompanyDetails> loader) {
		// No data from the loader is held here, so the reset only logs.
		Log.i(TAG, "onLoaderReset");
	}
}
