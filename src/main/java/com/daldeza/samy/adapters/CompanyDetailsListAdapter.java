/*
 * Shows a list of companies, either all of them or only the user's own ones, and keeps that list
 * sorted, filtered and searchable. The constructor starts one of two loaders. onLoadFinished then
 * fills the list, works out each company's nearest-branch distance into a shared cache, and
 * reapplies the saved sort and offers filter. getView draws either a company row or a single
 * placeholder row for loading, no results or no companies. The listState bit flags,
 * filterByOffersAll and backupData hold the chosen sort, filter and full data set, so
 * restoreSortFilter can reapply them after a load or a cleared search.
 */
package com.daldeza.samy.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.fragments.AbstractCompanyDetailsListFragment;
import com.daldeza.samy.fragments.CompanyServicesListFragment;
import com.daldeza.samy.loaders.CompanyDetailsListLoader;
import com.daldeza.samy.loaders.MyCompanyDetailsListLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.MathFunctions;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.SamyStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.Region;
import net.eldavan.webservice.SimpleBranch;

/**
 * Adapter for the CompanyDetailsList
 * 
 */
public class CompanyDetailsListAdapter extends SamyListArrayAdapter<CompanyDetails> implements
		LoaderManager.LoaderCallbacks<List<CompanyDetails>>, AdapterView.OnItemClickListener {

    /**
     * View type ids returned by getItemViewType; Android needs them in the range 0 to
     * getViewTypeCount() - 1, so they must stay 0 and 1.
     */
    public static final int ITEM_VIEW       = 0;
    public static final int LOADING_VIEW    = 1;
    
	// class debug tag
	private static final String TAG = CompanyDetailsListAdapter.class.getSimpleName();

	// custom member vars
	private SamyMainActivity activity;
	/**
	 * Cache of distance to the nearest branch, keyed by company id. It is filled by
	 * calculateDistance, and getView and the distance comparator read it.
	 */
	private HashMap<Integer, Double> companyToDistanceMap;
	/**
	 * Set from outside through setIsScrolling; while true, getView leaves the logo blank.
	 */
	private boolean scrollingState; // is list scrolling
	private boolean isMySamy; // a flag to differentiate between my samy list
								// and non my samy
	private boolean showChecks; // toggle for show check boxes for my samy state

	/**
	 * Once either flag is set, getView sets every visible checkbox from myCompaniesToRemove
	 * instead of leaving the recycled state.
	 */
	private boolean selectAll; // need over riding variables for when we are
								// setting all to checked
	private boolean unselectAll; // same as above need to override checkbox
									// becuase we are recycling views
	private List<CompanyDetails> myCompaniesToRemove; // my companies to remove
														// from my
														// samy
	private List<CompanyDetails> backupData;
	/**
	 * Passed to sortByName, which ignores it; nothing in this class writes it.
	 */
	protected boolean sortByNameFlip;
	protected boolean sortByOffersFlip;
	/**
	 * Also read by getFilteredResults, so a search drops companies with no offers when this is
	 * false.
	 */
	protected boolean filterByOffersAll; // filter mode all default true, false
											// means just with offers
	private int lastClickedIndex;
    /**
     * True from onCreateLoader until the end of onLoadFinished; getItemViewType reads it.
     */
    private boolean isLoading;

	// true while a search constraint is applied to the list
	private boolean searching = false;

	/**
	 * Bit set built from the SORT_BY_* and FILTER_* flags below; only the sort bits are set or
	 * read by this class.
	 */
	private int listState;

	// Sort Flags
	public static final int SORT_BY_NAME = 2;
	/**
	 * Each flag is its own bit, so they can be combined in listState.
	 */
	public static final int SORT_BY_DISTANCE = 4;
	public static final int SORT_BY_OFFERS = 8;
	/**
	 * 2 | 4 | 8 = 14, the mask that clearState uses to drop any old sort before a new one is set.
	 */
	public static final int SORT_FLAGS = SORT_BY_NAME | SORT_BY_DISTANCE | SORT_BY_OFFERS;
	// Filter Flags
	public static final int FILTER_BY_OFFERS = 16;
	public static final int FILTER_BY_CATEGORY = 32;
	public static final int FILTER_ALL = 64;

	/**
	 * Unit handed to MathFunctions.formatDistance; it is set only in initRegion.
	 */
	private String distanceUnit;

	private Region region;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param objects
	 * @param callback
	 *            the owning list fragment
	 * @param mySamy
	 *            a flag to differentiate between mySamy data and non mySamy
	 */
	public CompanyDetailsListAdapter(
			Context context, ArrayList<CompanyDetails> objects,
			AbstractCompanyDetailsListFragment callback, boolean mySamy) {

		// The array adapter gets the row layout, while the list of companies itself is also copied
		// into items and backupData below.
		super(context, R.layout.companies_list_item, android.R.id.text1, objects);
        // Runs before the activity cast, because it only needs the database manager.
        initRegion();
		// The context must be a SamyMainActivity, or the cast throws; the activity supplies the
		// last location for distances.
		activity = (SamyMainActivity) context;
		items = new ArrayList<CompanyDetails>(objects);

		companyToDistanceMap = new HashMap<Integer, Double>();
		filterByOffersAll = true;
		// default: show companies with or without offers

		isMySamy = mySamy;
		showChecks = false;
		myCompaniesToRemove = new ArrayList<CompanyDetails>();
		backupData = new ArrayList<CompanyDetails>(objects);
		// loader ids: 1002 = all companies, 1003 = my companies
		SamyLoaderManager.getInstance(null).destroyLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST);
		SamyLoaderManager.getInstance(null).destroyLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST_MY_SAMY);
		if (mySamy) {
			SamyLoaderManager.getInstance(null).startLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST_MY_SAMY,
					this);
		} else {
			SamyLoaderManager.getInstance(null).startLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST,
					this);
		}
	}

	

	/**
	 * Stores the distance from the last known location to the company's nearest branch. If loc is
	 * null, it measures from lat 0, lon 0. Full branches are used when there are any; simple
	 * branches are used only when the branch list is null or empty. -1 marks "nothing measured
	 * yet". For example, branches at 5.2, 3.1 and 4.0 give 3.1. A cached value is kept unless it
	 * is null or exactly 0, so a 0 entry is measured again on every call.
	 */
	private void calculateDistance(CompanyDetails companyDetails) {
		// Update the distance for company
		Double currDistance = companyToDistanceMap.get(companyDetails.getId());
		double shortestDistance = -1;
		if ((currDistance == null) || (currDistance == 0)) {

			double lat = 0.0;
			double lon = 0.0;
			Location loc = activity.getLastLocation();
			if (loc != null) {
				lat = loc.getLatitude();
				lon = loc.getLongitude();
			} else {
				Log.w(TAG, "We didn't get Last Location");
			}
			if (companyDetails.getBranches() != null
					&& !companyDetails.getBranches().isEmpty()) {
				Branch closestBranch = null;
				for (Branch b : companyDetails.getBranches()) {

					double distance = MathFunctions.distFrom(
                        b.getLatitude(),
                        b.getLongitude(),
                        lat,
                        lon
                    );

					// The first branch always sets the value, since no distance is compared
					// against -1.
					if (shortestDistance == -1) {
						shortestDistance = distance;
						closestBranch = b;
					} else {
						if (distance < shortestDistance) {
							shortestDistance = distance;
							closestBranch = b;
						}
					}

				}

				// closestBranch is non-null whenever the list had at least one branch, so a
				// company with no branches never gets a map entry and stays unmeasured.
				if (closestBranch != null) {
					companyToDistanceMap.put(companyDetails.getId(),
							shortestDistance);
				}
			} else if (companyDetails.getSimpleBranches() != null && !companyDetails.getSimpleBranches().isEmpty()) {
				SimpleBranch closestBranch = null;
				for (SimpleBranch b : companyDetails.getSimpleBranches()) {

					double distance = MathFunctions.distFrom(
							b.getLatitude(), b.getLongitude(), lat, lon
					);
					if (shortestDistance == -1) {
						shortestDistance = distance;
						closestBranch = b;
					} else {
						if (distance < shortestDistance) {
							shortestDistance = distance;
							closestBranch = b;
						}
					}
				}
				if (closestBranch != null) {
					companyToDistanceMap.put(companyDetails.getId(), shortestDistance);
				}

			}

		}
	}

    /**
     * Falls back to "KM" when the database has no active region.
     */
    public void initRegion() {
        region = SamyDataManager.getDatabaseManager().getActiveRegion();
        if(region != null) {
            distanceUnit = region.getDistanceUnit();
        } else {
            distanceUnit = "KM";
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With items present, the row is always a company row. With no items, the isLoading inside
        // the parentheses is always false at that point, so the test reduces to: not loading, not
        // searching and my-companies list. For example, an empty my-companies list after loading
        // gives ITEM_VIEW, which getView draws as "no companies". An empty all-companies list
        // gives LOADING_VIEW.
        return (items.size() != 0 || (!isLoading && !searching && (isMySamy || isLoading)))
                ? ITEM_VIEW
                : LOADING_VIEW;
    }
    @Override
    public int getCount () {
    	
        int superCount = super.getCount();
        // An empty adapter still reports one row, so the list has a place to show the loading,
        // no-results or no-companies message.
        if(superCount == 0) return 1;
        else return super.getCount();
    }
    @Override
    public int getViewTypeCount() {
        // Two types let the ListView recycle placeholder views and company views apart.
        return 2;
    }

	/**
	 * Reads a count from the database, not from this adapter's items.
	 */
	public int numberOfCompanies() {
		return SamyDataManager.getDatabaseManager().getCompanySummariesCount();

	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// An empty search result wins over the view type, so the no-results message shows even
		// while a load is running.
		if (searching && items.isEmpty()) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.company_loading_list_item, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.loadingText);
			text.setText(getContext().getResources().getString(R.string.no_search_results));
			convertView.findViewById(R.id.loadingProgress).setVisibility(
                View.GONE);
		} else {
		    switch (getItemViewType(position)) {
		    case LOADING_VIEW:
                {
                        if (convertView == null) {
                            LayoutInflater vi = (LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = vi.inflate(R.layout.company_loading_list_item, null);
                        }
                        TextView text = (TextView) convertView.findViewById(R.id.loadingText);
                        text.setText(getContext().getResources().getString(R.string.loading));
                        convertView.findViewById(R.id.loadingProgress).setVisibility(
                            View.VISIBLE);
                    }
                    break;
		    case ITEM_VIEW:
		    {
				// This placeholder is always inflated fresh and never gets a tag. If it is later
				// recycled as an ITEM_VIEW, its getTag() returns null, which is the case handled
				// further down.
				if (items == null || items.isEmpty()) {
				    LayoutInflater vi = (LayoutInflater) getContext()
	                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = vi.inflate(R.layout.company_loading_list_item, null);
	                TextView text = (TextView) convertView.findViewById(R.id.loadingText);
	                text.setText(getContext().getResources().getString(R.string.no_companies));
	                convertView.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
					break;
				}
    			
                // Any exception while binding is only logged, and the view is returned as it
                // stands.
                try {
					CompanyDetailsViewHolder holder;
					if (convertView == null) {
				    holder = new CompanyDetailsViewHolder();
						LayoutInflater vi = (LayoutInflater) getContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(R.layout.companies_list_item, null);
					holder.headerBarLogo = (ImageView) convertView.findViewById(R.id.tinyLogo);
					holder.headerBarLogo.setImageBitmap(null);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
				    if(holder.subtitle != null) {
				        // setSelected(true) starts the marquee scrolling for long subtitles.
				        holder.subtitle.setSelected(true); // needed for marquee
				    }
					holder.distance = (TextView) convertView
							.findViewById(R.id.distance);

					holder.offer = (TextView) convertView
							.findViewById(R.id.offer_text);

					holder.checkbox = (CheckBox) convertView
							.findViewById(R.id.checkbox);
						convertView.setTag(holder);
					} else {
						holder = (CompanyDetailsViewHolder) convertView
								.getTag();
					}
	
				// getItem(position) can't be null once the check above passes, so the null log in
				// the next block is never reached.
				if (items != null && !items.isEmpty() && getItem(position) != null) {
					CompanyDetails companyDetails = getItem(position);
					if (companyDetails == null) {
							Log
									.e(TAG,
											"Company Details is NULL getItem("
													+ position + ")");
					}
						// Happens when convertView is a recycled placeholder, which has no view
						// holder tag. A full company row is inflated in its place.
						if (holder == null) {
							Log
									.w(
											TAG,
											"VIEW HOLDER is null filter bug we have to inflate view again");
							holder = new CompanyDetailsViewHolder();
							LayoutInflater vi = (LayoutInflater) getContext()
									.getSystemService(
											Context.LAYOUT_INFLATER_SERVICE);
							convertView = vi.inflate(
									R.layout.companies_list_item, null);
							holder.headerBarLogo = (ImageView) convertView.findViewById(R.id.tinyLogo);
							holder.headerBarLogo.setImageBitmap(null);
							holder.title = (TextView) convertView
									.findViewById(R.id.title);
							holder.subtitle = (TextView) convertView
									.findViewById(R.id.subtitle);
							holder.subtitle.setSelected(true); // needed for
																// marquee
							holder.distance = (TextView) convertView
									.findViewById(R.id.distance);
							holder.offer = (TextView) convertView
									.findViewById(R.id.offer_text);
	
							holder.checkbox = (CheckBox) convertView
									.findViewById(R.id.checkbox);
							convertView.setTag(holder);
							
						}
	
						holder.title.setText(companyDetails.getTitle());
						holder.subtitle.setText(companyDetails.getSubline());
						holder.subtitle.setSelected(true); // needed for marquee
					// The listener is set again on every bind, because the checkbox may be
					// recycled from another row. Setting it before the setChecked call below means
					// that call updates myCompaniesToRemove for this row's company.
					if (isMySamy && showChecks) {
						holder.checkbox.setVisibility(View.VISIBLE);
						holder.checkbox
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									// The company this listener adds to or removes from
									// myCompaniesToRemove. It is bound through init() because an
									// anonymous class can't take constructor arguments.
									private CompanyDetails companyDetails;

									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										if (isChecked) {
											if (!myCompaniesToRemove
													.contains(companyDetails)) {
												Log.e(TAG, "To Remove Adding:"
														+ companyDetails
																.getTitle());
												myCompaniesToRemove
														.add(companyDetails);
											}
										} else {
											myCompaniesToRemove
													.remove(companyDetails);
										}
									}

									private CompoundButton.OnCheckedChangeListener init(
											CompanyDetails companyDetails) {
										this.companyDetails = companyDetails;
										return this;
									}
								}.init(companyDetails));
						// Recycled checkboxes keep their old state. After select all or unselect all,
						// the state comes from myCompaniesToRemove, which those fill or clear and the
						// listeners keep in step with the user's checks; with neither set, the
						// previous checked state is left as is.
						if (selectAll || unselectAll) {
							holder.checkbox.setChecked(myCompaniesToRemove.contains(companyDetails));
						}
					} else {
						// Hidden checkboxes are cleared, so a recycled view doesn't come back
						// checked when checkboxes are shown again.
						holder.checkbox.setVisibility(View.GONE);
						holder.checkbox.setChecked(false);
					}
					// Usually a cache hit, since onLoadFinished has already measured every loaded
					// company.
					calculateDistance(companyDetails);
	
					double shortestDistance;
					// -1 means no distance is known; it is passed on to formatDistance as is.
					if(companyToDistanceMap.get(companyDetails.getId()) != null) {
					    shortestDistance = companyToDistanceMap.get(companyDetails.getId());
					} else {
					    shortestDistance = -1;
					}
					
	
					String distance = MathFunctions.formatDistance(
                        distanceUnit,
                        shortestDistance
                    );
					holder.distance.setText(distance);
	
					int voucherCount = companyDetails.getVoucherCount();
					String offerText;
					// Only a count of exactly 1 uses the singular label. For example, 0 gives "0 "
					// followed by the plural label.
					if (voucherCount == 1) {
						offerText = getContext().getString(R.string.offer_label);
					} else {
						offerText = getContext()
								.getString(R.string.offers_label);
					}
	
					offerText =  voucherCount + " " + offerText;
					holder.offer.setText(offerText);
					holder.offer.setSelected(false);
	
					// The offer icon is looked up on every bind because the holder doesn't keep
					// it.
					ImageView offerIcon = ((ImageView) convertView
							.findViewById(R.id.offer_icon));
	
					if (voucherCount == 0) {
						Drawable inactiveOffer = getContext().getResources()
								.getDrawable(R.drawable.inactive_offer);
						offerIcon.setImageDrawable(inactiveOffer);
					} else {
						Drawable activeOffer = getContext().getResources()
								.getDrawable(R.drawable.active_offer);
						offerIcon.setImageDrawable(activeOffer);
					}	
						
					// Cleared first so a recycled row doesn't show the logo of the company it
					// showed before.
					holder.headerBarLogo.setImageBitmap(null);
					// Stop lazy loading on scrolling
					if (!scrollingState) {
						// Lazy Load if not scrolling
						if(companyDetails.getHeaderBarLogo() != null) {
								holder.headerBarLogo
										.setImageBitmap(companyDetails
												.getHeaderBarLogo().getBitmap());
						
						}
		
					}
					
				} else {
					Log.w(TAG, "Warning ZERO items in ArrayAdapter!");
				}
	
				} catch(Exception e) {
					Log.e(TAG,"Unable to getView at position maybe not added yet? "+position,e);
				}
			}
		    }
		}

		return convertView;

	}

	public HashMap<Integer, Double> getCompanyToDistanceMap() {
		return companyToDistanceMap;
	}

	/**
	 * A new map replaces the old one, so every company is measured again on its next bind.
	 * notifyDataSetChanged makes the rows rebind.
	 */
	public void resetCompanyToDistanceMap() {
		companyToDistanceMap = new HashMap<Integer, Double>();
		notifyDataSetChanged();
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public Loader<List<CompanyDetails>> onCreateLoader(int id, Bundle args) {
		// Only the two loader ids started in the constructor are handled here.
		Loader<List<CompanyDetails>> loader = null;
		if (id == SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST) {
		        loader = new CompanyDetailsListLoader(getSamyMainActivity());
                Log.w(TAG, ">> onCreateLoader: CompanyDetailsListLoader");
		} else if (id == SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST_MY_SAMY) {
            loader = new MyCompanyDetailsListLoader(getSamyMainActivity());
            Log.w(TAG, ">> onCreateLoader: MyCompanyDetailsListLoader");
		}
		
		// forceLoad starts the load at once, without waiting for the LoaderManager's own start.
		// isLoading makes empty lists show the loading row until onLoadFinished.
		loader.forceLoad();
		isLoading = true;
        return loader;
		
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public void onLoadFinished(Loader<List<CompanyDetails>> loader, List<CompanyDetails> data) {
			// With null data the current items are kept, but the sort and filter are still
			// reapplied and loading still ends.
			if (data != null) {
			    
			    if(loader.getId() == SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST) {
			        Log.w(TAG, ">> onLoadFinished: CompanyDetailsListLoader: "+ data.size() );
			    } else if (loader.getId() == SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST_MY_SAMY) {
			        Log.w(TAG, ">> onLoadFinished: MyCompanyDetailsListLoader: "+ data.size() );
			    } else {
		            Log.w(TAG, ">> onLoadFinished: My/CompanyDetailsListLoader: "+ data.size() );
		        }
			    
				// Distances are measured again for every company because the location may have
				// changed since the last load.
				items.clear();
					resetCompanyToDistanceMap();
						for (CompanyDetails companyDetails : data) {
							calculateDistance(companyDetails);
						}

				setItems(data);
				// The loaded list becomes the full set that searches and the "all" offers filter
				// start from.
				backupData = data;
		}
			
		notifyDataSetChanged();
		// Must run after backupData is set, since filterByOffers(true) rebuilds items from it.
		restoreSortFilter();
		// Cleared last, so the list counts as loading while the sort and filter are reapplied.
		isLoading = false;
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public void onLoaderReset(Loader<List<CompanyDetails>> loader) {
		// Called by the LoaderManager when the loader is torn down.
		loader.reset();

	}

	/**
	 * Holder for CompanyServiceDetails
	 * 
	 */
	static class CompanyDetailsViewHolder {
		/**
		 * Views of one company row, kept in the row's tag so recycling skips repeated findViewById
		 * calls.
		 */
		ImageView headerBarLogo;
		TextView title;
		TextView subtitle;
		TextView distance;
		TextView offer;

		CheckBox checkbox;
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The index is recorded even when the click is ignored below.
		lastClickedIndex = position;
		// Clicks are ignored while checkboxes show, and for the single placeholder row of an empty
		// list, whose position 0 is not below items.size() of 0.
		if (items != null && position < items.size() && !showChecks) {
			CompanyDetails companyDetails = items.get(position);
			if (companyDetails != null) {

				Log.d(TAG, "Clicked company " + companyDetails.getTitle()
						+ " with id " + companyDetails.getId());
				// turn off my companies checkboxes
				toggleCheckboxes(false);
				Bundle bundle = new Bundle();
				// The company id is stored under the CompanyDetails class name as the key; the
				// services fragment reads it with that key.
				bundle.putInt(CompanyDetails.class.getName(),
						companyDetails.getId());

				CompanyServicesListFragment frag = CompanyServicesListFragment
						.newInstance(bundle);

				switchContent(frag, true);
			}

		}

	}

	public int getLastClickedIndex() {
		return lastClickedIndex;
	}

	/**
	 * Regular Filter implementation for filter box above the company adapter
	 * based on normal search string in editBox above the list
	 */
	@Override
	public Filter getFilter() {

		// A new Filter is made on each call. Android runs performFiltering on a worker thread and
		// publishResults on the UI thread, so searching is written from the worker thread.
		final Filter filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// A null constraint returns the current items, and restoreSortFilter then
				// reapplies the offers filter and sort. Search results keep backupData order
				// because no sort runs while searching.
				setItems((List<CompanyDetails>) results.values);
				if (!searching) {
					restoreSortFilter();
				}
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint means the search was cleared. An empty string still counts as
				// searching and, since every string contains "", matches every company.
				if (constraint == null) {
					results.values = getItems();
					searching = false;
				} else {
					searching = true;
					List<CompanyDetails> filteredResults = getFilteredResults(constraint);
					results.values = filteredResults;
				}
				return results;
			}
		};

		return filter;
	}

	/**
	 * Sort by name ascending
	 * 
	 * @param sortDirection
	 *            currently ignored
	 */
	public void sortByName(boolean sortDirection) {
		// The old sort bit is cleared first so that restoreSortFilter finds only one sort bit set.
		clearState(SORT_FLAGS);
		setState(SORT_BY_NAME);
		List<CompanyDetails> values = getItems();
		// COMPARATOR_NAME_ASC comes from CompanyDetails, so the order is defined there.
		Collections.sort(values, CompanyDetails.COMPARATOR_NAME_ASC);
		setItems(values);
		notifyDataSetChanged();
	}

	/**
	 * Sort by Distance, nearest first; companies without a distance go last
	 * 
	 * @param sortByDistanceFlip
	 *            stored in the comparator but currently ignored
	 */
	public void sortByDistance(boolean sortByDistanceFlip) {
		clearState(SORT_FLAGS);
		setState(SORT_BY_DISTANCE);
		List<CompanyDetails> values = getItems();
		// The comparator takes its map in init, so a map swapped in later by
		// resetCompanyToDistanceMap doesn't affect a sort already running.
		Collections.sort(values, new Comparator<CompanyDetails>() {
			private boolean flip;
			private HashMap<Integer, Double> map;

			@Override
			public int compare(CompanyDetails comp, CompanyDetails compTwo) {
				int result = 0;
				Double a;
				Double b;
				if (map != null) {
					a = map.get(comp.getId());
					b = map.get(compTwo.getId());
					// if there is no values for both just return equal
					if ((a != null || b != null)) {
						// if one of values is null
						if (a == null) {
							result = 1;
						} else if (b == null) {
							result = -1;
						} else {
							result = a.compareTo(b);
						}
					}
				}
				return result;

			}

			private Comparator<CompanyDetails> init(boolean flip) {
				this.flip = flip;
				map = getCompanyToDistanceMap();
				return this;

			}

		}.init(sortByDistanceFlip));

		setItems(values);
		notifyDataSetChanged();
	}

	/**
	 * Performs actual filtering for the search string over the list of company
	 * details adapter
	 * 
	 * @param constraint
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	private List<CompanyDetails> getFilteredResults(CharSequence constraint) {
		// The query and each title and subline go through the same lowercase, de-accent and
		// special-character steps, so both sides are compared in the same form.
		String rawInput = constraint.toString().toLowerCase();
		rawInput = SamyStringUtil.deAccent(rawInput);
		rawInput = SamyStringUtil.removeSpecialCharsUnicode(rawInput);

		List<CompanyDetails> result = new ArrayList<CompanyDetails>();

		// Searches backupData, not the current items, so an earlier search doesn't narrow the next
		// one. The offers filter is applied again here instead.
		for (CompanyDetails c : backupData) {
			String title = c.getTitle().toLowerCase();
			title = SamyStringUtil.deAccent(title);
			title = SamyStringUtil.removeSpecialCharsUnicode(title);
			String subline = c.getSubline().toLowerCase();
			subline = SamyStringUtil.deAccent(subline);
			subline = SamyStringUtil.removeSpecialCharsUnicode(subline);
			if (title.contains(rawInput) || subline.contains(rawInput)) {
				// This reduces to: every match when filterByOffersAll is true, else only matches
				// with at least one voucher.
				if (filterByOffersAll
						|| (!filterByOffersAll && c.getVoucherCount() > 0)) {
					result.add(c);
				}
			}
		}
		return result;
	}

	/**
	 * Toggle checkbox visibility for the my companies list
	 * 
	 * @param b
	 */
	public void toggleCheckboxes(boolean b) {
		// Showing or hiding is done in getView, so a redraw is requested.
		showChecks = b;
		notifyDataSetChanged();
	}

	/**
	 * A method for selecting all checkboxes is necessary because we are
	 * recycling the view
	 */
	public void selectAllCheckboxes() {
		selectAll = true;
		unselectAll = false;
		myCompaniesToRemove.clear();
		// Only the companies now in the list are selected, so a filtered or searched list selects
		// just the shown rows.
		myCompaniesToRemove.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * A method for unselecting all checkboxes is necessary because we are
	 * recycling the view
	 */
	public void unselectAllCheckboxes() {
		selectAll = false;
		unselectAll = true;
		myCompaniesToRemove.clear();
		notifyDataSetChanged();
	}

	/**
	 * Remove companies from my samy and remove all MyCompany alerts
	 */
	public void removeFromMyCompanies() {
		// Any failure is only printed. The selection is still cleared by unselectAllCheckboxes at
		// the end, so companies not yet saved are unchecked as well.
		try {
			// Alerts of only these three types are deleted for each removed company.
			List<String> alertTypes = Arrays.asList(new String[] {
					"special offer", "message",
					"voucher" });
			for (int i = 0; i < myCompaniesToRemove.size(); i++) {
				myCompaniesToRemove.get(i).setMySamy(false);
				List<AlertDetails> removeAlerts = SamyDataManager
						.getDatabaseManager().getAllAlertDetailsByTypesAndCompany(
								alertTypes, myCompaniesToRemove.get(i).getId());
				SamyDataManager.getDatabaseManager().deleteAlertDetailsCollection(
						removeAlerts);
			}

			// The companies flagged setMySamy(false) in the loop above are saved together in one
			// call.
			SamyDataManager.getDatabaseManager()
					.updateCompanyDetailsCollection(myCompaniesToRemove);

			// create interaction records
			for (CompanyDetails companyDetails : myCompaniesToRemove) {
				// One "OptOut" interaction is recorded for each removed company. The location is
				// attached only when one is known.
				Interaction i = new Interaction("OptOut");
				Location loc = activity.getLastLocation();
				if (loc != null) {
					i.setInteractionLocation(loc, activity.getLastLocationTimeStamp());
				}
				i.setDetail(companyDetails);
				SamyDataManager.getDatabaseManager().addInteraction(i);
			}

			// Starts the service that handles the interactions just stored, and gives it the last
			// location.
			Intent interactionIntent = new Intent(getContext(),
					InteractionIntentService.class);
			interactionIntent.putExtras(activity.getLastLocationBundle());
			getContext().startService(interactionIntent);

			// Works on a copy, so items itself is replaced through setItems.
			List<CompanyDetails> backup = new ArrayList<CompanyDetails>(items);
			backup.removeAll(myCompaniesToRemove);
			setItems(backup);
			notifyDataSetChanged();

			// Tells the other loaders that company data has changed; the adapter's own class is
			// passed to notifyDataChangedOnAll.
			SamyLoaderManager.getInstance(null).notifyDataChangedOnAll(
					this.getClass());

		} catch (Exception e) {
			e.printStackTrace();
		}
		unselectAllCheckboxes();

	}

	/**
	 * A method be called if the list is scrolling
	 * 
	 * @param scroll
	 */
	public void setIsScrolling(boolean scroll) {
		scrollingState = scroll;
	}

	/**
	 * Method for resorting the list by offers
	 * 
	 * @param sortByOffersFlip
	 */
	public void sortByOffers(boolean sortByOffersFlip) {
		clearState(SORT_FLAGS);
		setState(SORT_BY_OFFERS);
		List<CompanyDetails> values = getItems();
		// When flip is true the order is ascending, else descending. For example, counts 3, 0 and
		// 5 with flip false give 5, 3, 0.
		Collections.sort(values, new Comparator<CompanyDetails>() {
			private boolean flip;

			@Override
			public int compare(CompanyDetails comp, CompanyDetails compTwo) {
				Integer offer1 = comp.getVoucherCount();
				Integer offer2 = compTwo.getVoucherCount();

				if (flip) {
					return offer1.compareTo(offer2);
				} else {
					return offer2.compareTo(offer1);
				}

			}

			private Comparator<CompanyDetails> init(boolean flip) {
				this.flip = flip;
				return this;

			}

		}.init(sortByOffersFlip));
		setItems(values);
		notifyDataSetChanged();
	}

	/**
	 * Filter implementation which pulls only the companies with offers
	 * 
	 * @param b
	 *            true == all, false= with offer
	 */
	public void filterByOffers(boolean b) {
		Log.d(TAG, "Filter all: " + b);
		// "With offers" filters the current items, so it narrows what is already shown. "All" puts
		// back the whole backupData, which drops any earlier search or sort.
		if (!b) {

			long start = System.currentTimeMillis();
			List<CompanyDetails> values = getItems();
			final List<CompanyDetails> withOffers = new ArrayList<CompanyDetails>();
			for (CompanyDetails cd : values) {
				if (cd.getVoucherCount() > 0) {
					withOffers.add(cd);
				}
			}

			long end = System.currentTimeMillis() - start;
			Log.d(TAG, "Filter time: " + end + "ms");
			// filtering by offers always sorts descending by offer count
			long secondstart = System.currentTimeMillis();
			// Always descending here, whatever sort bit is set. restoreSortFilter sorts again
			// afterwards when a sort bit is stored.
			Collections.sort(withOffers, new Comparator<CompanyDetails>() {
				private boolean flip;

				@Override
				public int compare(CompanyDetails comp, CompanyDetails compTwo) {
					Integer offer1 = comp.getVoucherCount();
					Integer offer2 = compTwo.getVoucherCount();

					if (flip) {
						return offer1.compareTo(offer2);
					} else {
						return offer2.compareTo(offer1);
					}

				}

				private Comparator<CompanyDetails> init(boolean flip) {
					this.flip = flip;
					return this;

				}

			}.init(false));
			long secondend = System.currentTimeMillis() - secondstart;
			Log.d(TAG, "Filter Sort time: " + secondend + "ms");
			setItems(withOffers);

		} else {
			setItems(backupData);
		}
		// The mode is stored after filtering, so getFilteredResults and restoreSortFilter use it
		// from now on.
		filterByOffersAll = b;
		notifyDataSetChanged();

	}

	/**
	 * Replaces every flag at once, unlike setState and clearState, which change only the given
	 * bits.
	 */
	public void setListState(int state) {
		listState = state;
	}

	public int getListState() {
		return listState;
	}

	public final void setState(int state) {
		// For example, listState 16 with setState(4) gives 20.
		listState |= state; // or-ing in the new state
	}

	public final void clearState(int mask) {
		// For example, listState 18 (2 | 16) with clearState(SORT_FLAGS) gives 16.
		listState &= ~mask; // mask-ing and clearing out the old state
	}

	public final boolean hasState(int state) {

		// Every bit of state must be set, so hasState(SORT_FLAGS) is true only when all three sort
		// bits are set.
		return (listState & state) == state; // joining with a mask that
												// containing state
	}

	public void restoreSortFilter() {
		Log.i(TAG, "#restoreSortFilter() state=" + listState
				+ " filterByOffersAll: " + filterByOffersAll);
		// The filter runs before the sort because filterByOffers(true) swaps in backupData, which
		// would undo a sort made first.
		filterByOffers(filterByOffersAll);
		if (hasState(SORT_BY_NAME)) {
			Log.d(TAG, "restoreSortFilter: SORT_BY_NAME");
			sortByName(sortByNameFlip);
		} else if (hasState(SORT_BY_DISTANCE)) {
			Log.d(TAG, "restoreSortFilter: SORT_BY_DISTANCE");
			sortByDistance(false);
		} else if (hasState(SORT_BY_OFFERS)) {
			Log.d(TAG, "restoreSortFilter: SORT_BY_OFFERS");
			sortByOffers(sortByOffersFlip);
		} else if (listState == 0) {
			sortByDistance(false);
		}

	}

	/**
	 * Same sort order as restoreSortFilter, but with no offers filter and no distance default when
	 * no sort bit is set.
	 */
	public void restoreSortOnly() {
		Log.i(TAG, "#restoreSortOnly()");
		if (hasState(SORT_BY_NAME)) {
			Log.d(TAG, "restoreSortFilter: SORT_BY_NAME");
			sortByName(sortByNameFlip);
		} else if (hasState(SORT_BY_DISTANCE)) {
			Log.d(TAG, "restoreSortFilter: SORT_BY_DISTANCE");
			sortByDistance(false);
		} else if (hasState(SORT_BY_OFFERS)) {
			Log.d(TAG, "restoreSortFilter: SORT_BY_OFFERS");
			sortByOffers(sortByOffersFlip);
		}
	}

	public boolean isSearching() {
		return searching;
	}

	public void setSearching(boolean searching) {
		this.searching = searching;
	}

	public boolean isFilterByOffersAll() {
		return filterByOffersAll;
	}

	/**
	 * Only stores the mode; the list changes when filterByOffers or restoreSortFilter runs next.
	 */
	public void setFilterByOffersAll(boolean filterByOffersAll) {
		this.filterByOffersAll = filterByOffersAll;
	}

	
    public List<CompanyDetails> getMyCompaniesToRemove() {
        return myCompaniesToRemove;
    }

    /**
     * The checkbox listeners reach the list through this field, so the new list is used by every
     * later check change.
     */
    public void setMyCompaniesToRemove(List<CompanyDetails> myCompaniesToRemove) {
        this.myCompaniesToRemove = myCompaniesToRemove;
    }

}
