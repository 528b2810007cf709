package com.daldeza.samy.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.async.RemoveOfferMySamy;
import com.daldeza.samy.fragments.CompanyServicesListFragment;
import com.daldeza.samy.fragments.OfferFragment;
import com.daldeza.samy.loaders.MyOffersListLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.VoucherDetails;

public class SamyMultipleHeaderListLoaderAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
											LoaderManager.LoaderCallbacks<HashMap<CompanyDetails, List<VoucherDetails>>>, HeaderChildUpdatedListener {

	/*
	 * Log
	 */
	private final String TAG = SamyMultipleHeaderListLoaderAdapter.class.getSimpleName();
	
	/*
	 * Constants
	 */
	// Section items
	protected static final int TYPE_SECTION_HEADER = 0;
	// Empty view
	protected static final int EMPTY_VIEW = 1;
	
	/*
	 * Variables
	 */
	// Context
	private Context context;
	// Sections
	protected final Map<String, BaseAdapter> sections = new LinkedHashMap<String, BaseAdapter>();
	// Header Adapter
	protected final MyOffersHeaderAdapter headerAdapter;
	// Company Ids, Names
	protected final Map<String, Integer> companyMapIds;
	
	/**
	 * Constructor
	 * @param context
	 */
	public SamyMultipleHeaderListLoaderAdapter(Context context) {
		this.headerAdapter = new MyOffersHeaderAdapter(context);
		this.companyMapIds = new LinkedHashMap<String, Integer>();
		this.context = context;
		
		/* Initialize instance of adapter for the Samy */
		NewMyOffersAdapter adptr;
		// Get all companies in MySamy
		ArrayList<CompanyDetails> companies = new ArrayList<CompanyDetails>(SamyDataManager.getDatabaseManager().getAllCompaniesInMySamy());
		ArrayList<VoucherDetails> myOffers;
		for (CompanyDetails c : companies) {
			// Collect the company's active MySamy offers
			myOffers = new ArrayList<VoucherDetails>();
			for (VoucherDetails v : c.getActiveVouchers()) {
				if (v.isMySamy()) {
					myOffers.add(v);
				}
			}
				
			// Only initialize when there is a MySamy-Company voucher
			if (!myOffers.isEmpty()) {
				adptr = new NewMyOffersAdapter(this.context, c.getId(), c.getId() + SamyLoaderConstants.LOADER_DYNAMIC, true);
				adptr.setHeaderChildUpdatedListener(this);
				addSection(c, adptr);
			}
		}
		SamyLoaderManager.getInstance(context).destroyLoader(SamyLoaderConstants.LOADER_OFFER_DETAILS_LIST);
		SamyLoaderManager.getInstance(context).startLoader(SamyLoaderConstants.LOADER_OFFER_DETAILS_LIST, this);
	}
	
	public void addSection(CompanyDetails company, BaseAdapter adapter) {
		this.headerAdapter.add(company);
		this.companyMapIds.put(company.getTitle(), company.getId());
		this.sections.put(company.getTitle(), adapter);
	}

	@Override
	public Object getItem(int position) {
		int sectionPosition = position;
		for(Object section : this.sections.keySet()) {
			BaseAdapter adapter = sections.get(section);
			// Each section takes its adapter's count plus one header row, so with sections of 2
			// and 3 items, position 3 is the second header and position 4 is that section's first
			// item.
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if(sectionPosition == 0) return section;
			// Index 0 inside a section is the header, so child positions are shifted down by one.
			if(sectionPosition < size) return adapter.getItem(sectionPosition - 1);

			// otherwise jump into next section
			sectionPosition -= size;
		}
		// Null when the position is past the last section, including the single empty-view row.
		return null;
	}

	@Override
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for(BaseAdapter adapter : this.sections.values()) {
			total += adapter.getCount() + 1;
		}
		// With no sections, one row is still reported so the empty message can show.
		if (total == 0) {
			total = EMPTY_VIEW;
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is reserved for headers, so child types start at 1. Every section uses the same
		// child types, so the type count stays fixed while loads add sections.
		int type = 1;
		int sectionPosition = position;
		for(Object section : this.sections.keySet()) {
			BaseAdapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if(sectionPosition == 0) return TYPE_SECTION_HEADER;
			// A section's child of type 0 gets 1, in the first section as in any later one.
			if(sectionPosition < size) return type + adapter.getItemViewType(sectionPosition - 1);

			// otherwise jump into next section
			sectionPosition -= size;
		}
		// With no sections this is the empty row; EMPTY_VIEW equals 1 and shares its number with
		// the first child type.
		return EMPTY_VIEW;
	}

	@Override
	public int getViewTypeCount() {
		// Headers count as one, and the rows of every section (NewMyOffersAdapter, one type) as
		// one more. The list reads this only when the adapter is set, so it must not follow the
		// sections that a load adds later.
		return 2;
	}

	public boolean areAllItemsSelectable() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionPosition = position;
		int sectionCount = 0;
		for(Object section : this.sections.keySet()) {
			BaseAdapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (sectionPosition == 0) {
				// The header adapter is indexed by section order, which matches the key order of
				// sections because both are filled together in addSection.
				return headerAdapter.getView(sectionCount, convertView, parent);
			}
			if (sectionPosition < size) {
				return adapter.getView(sectionPosition - 1, convertView, parent);
			}

			// otherwise jump into next section
			sectionPosition -= size;
			++sectionCount;
		}
		// Only the empty state reaches this point with sections empty; otherwise the position is
		// out of range and convertView is returned as is.
		if (sections.size() == 0) {
			MyOffersHeaderAdapter.HeaderViewHolder holder = new MyOffersHeaderAdapter.HeaderViewHolder();
			try {
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.offers_header, null);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.offerCount = (TextView) convertView.findViewById(R.id.offerCount);
					holder.headerBarLogo = (ImageView) convertView.findViewById(R.id.headerBarLogo);
					convertView.setTag(holder);
				}
				else {
					// A recycled view from another type may carry a different tag, so it is
					// inflated again rather than cast.
					if (convertView.getTag() instanceof MyOffersHeaderAdapter.HeaderViewHolder) {
						holder = (MyOffersHeaderAdapter.HeaderViewHolder) convertView.getTag();
					}
					else {
						holder = new MyOffersHeaderAdapter.HeaderViewHolder();
						LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(R.layout.offers_header, null);
						holder.title = (TextView) convertView.findViewById(R.id.title);
						holder.offerCount = (TextView) convertView.findViewById(R.id.offerCount);
						holder.headerBarLogo = (ImageView) convertView.findViewById(R.id.headerBarLogo);
						convertView.setTag(holder);
					}
				}
				holder.title.setText(context.getResources().getString(R.string.no_my_offers));
				holder.title.setVisibility(View.VISIBLE);
				holder.offerCount.setVisibility(View.GONE);
				holder.headerBarLogo.setVisibility(View.GONE);
			}
			catch (Exception e) {
				Log.w("DEVTAG", "Unable to getView at position maybe not added yet? " + position, e);
			}
		}
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void switchContent(Fragment fragment, boolean addToStack) {
		// The context must be a SamyMainActivity, or this cast throws.
		SamyMainActivity sma = (SamyMainActivity) this.context;
		sma.switchContent(sma.currentMenu, fragment, addToStack);
	}

	public Filter getFilter() {
		return null;
	}
	
	/*
	 * OnItemClickListener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "You onItemClicked on position: " + position + " with id: " + id);
		VoucherDetails voucher;
		Object obj = getItem(position);
		
		if (obj instanceof VoucherDetails) {
			voucher = (VoucherDetails) obj;
		
			if (voucher != null) {
				if (voucher.isLocked()) {		
					/* Ask for confirmation before using an exclusive offer */
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(context.getString(R.string.exclusive_offer_title));
					alert.setMessage(context.getString(R.string.exclusive_offer_msg));
					
					// Set yes button
					alert.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

						private VoucherDetails voucher;
						// init stores the voucher in the listener so the click handler acts on the
						// row that was tapped.
						private DialogInterface.OnClickListener init(VoucherDetails voucher) {
							this.voucher = voucher;
							return this;
						}

						public void onClick(DialogInterface dialog, int whichButton) {
							useOffer(this.voucher);
				    		dialog.cancel();
						}
					}.init(voucher));

					// Set no button
					alert.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

					
					/* Render dialog */
					AlertDialog alertDialog = alert.create();
					// The dialog cannot be dismissed without choosing yes or no.
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				/* Offer is not locked */
				else {
					/* We need location to start the offer */
					if (voucher.isNeedsLocation()) {
						// A location-dependent offer opens only when servicesConnected(false)
						// returns true; otherwise the tap does nothing.
						if (this.getSamyMainActivity().servicesConnected(false)) {
							useOffer(voucher);
						}
					}
					else {
						useOffer(voucher);
					}
				}
			}
		}
		else if (obj instanceof String) {
			String title = (String) obj;
			// Headers are keyed by company title, so two companies with the same title share one
			// entry and the later id wins.
			Integer companyId = this.companyMapIds.get(title);
			// Only a positive id opens the company's services list.
			if (companyId != null && companyId > 0) {
				Bundle bundle = new Bundle();
				bundle.putInt(CompanyDetails.class.getName(), companyId);
				CompanyServicesListFragment frag = CompanyServicesListFragment.newInstance(bundle);
				switchContent(frag, true);
			}
		}
	}
	
	private void useOffer(VoucherDetails voucher) {
		Bundle b = new Bundle();
		// The fragment gets the voucher id under the VoucherDetails class name.
		b.putInt(VoucherDetails.class.getName(), voucher.getId());
		switchContent(OfferFragment.newInstance(b), true);
	}
	
	private SamyMainActivity getSamyMainActivity() {
		return (SamyMainActivity) this.context;
	}
	
	 /*
     * OnItemLongClickListener Interface
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	boolean handled = false;
    	Log.d(TAG, "You onItemLongClicked on position: " + position + " with id: " + id);
		VoucherDetails voucher;
		Object obj = getItem(position);
		
		if (obj instanceof VoucherDetails) {
			voucher = (VoucherDetails) obj;
		
			if (voucher != null) {
				Log.d(TAG, "Voucher info: " + voucher);
				/* Ask for confirmation before removing the offer from MySamy */
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(context.getString(R.string.remove_offer_title));
				alert.setMessage(context.getString(R.string.remove_offer_message));
				
				// Set yes button
				alert.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

					private VoucherDetails voucher;
					private DialogInterface.OnClickListener init(VoucherDetails voucher) {
						this.voucher = voucher;
						return this;
					}

					public void onClick(DialogInterface dialog, int whichButton) {
						// Removal starts only after the user confirms.
						RemoveOfferMySamy remove = new RemoveOfferMySamy(context);
						remove.execute(this.voucher);
			    		dialog.cancel();
					}
				}.init(voucher));

				// Set no button
				alert.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				
				/* Render dialog */
				AlertDialog alertDialog = alert.create();
				alertDialog.setCancelable(false);
				alertDialog.show();
				
				// Refresh Samy List
				SamyLoaderManager.getInstance(context).destroyLoader(SamyLoaderConstants.LOADER_OFFER_DETAILS_LIST);
				SamyLoaderManager.getInstance(context).startLoader(SamyLoaderConstants.LOADER_OFFER_DETAILS_LIST, this);
				notifyDataSetChanged();
				handled = true;
			}
		}
    	return handled;
    }
    
    /*
     * LoaderCallbacks Interface
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
	@Override
	public Loader<HashMap<CompanyDetails, List<VoucherDetails>>> onCreateLoader(int id, Bundle bundle) {
		// Any id other than 1004 yields a null loader.
		MyOffersListLoader loader = null;
		// Determine which loader
		if (id == SamyLoaderConstants.LOADER_OFFER_DETAILS_LIST) {
			// Create new loader
			loader = new MyOffersListLoader(this.context);
			// Let's start
			loader.forceLoad();
		}
		return loader;
	}

	/*
     * LoaderCallbacks Interface
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
	@Override
	public void onLoadFinished(Loader<HashMap<CompanyDetails, List<VoucherDetails>>> loader, HashMap<CompanyDetails, List<VoucherDetails>> data) {
		/* Clean out vouchers and company information */
		this.sections.clear();
		// Header items and sections are cleared together so header indices stay in line with
		// section order; companyMapIds is not cleared, so old titles remain.
		this.headerAdapter.setItems(new ArrayList<CompanyDetails>());
		
		/* Add new vouchers and company information */
		NewMyOffersAdapter adptr;
		// The loader returns a HashMap with no order, so the keys are copied and sorted by name to
		// give a stable header order.
		List<CompanyDetails> values = new ArrayList<CompanyDetails>(data.keySet());
		// Sort data from A to Z
		Collections.sort(values, CompanyDetails.COMPARATOR_NAME_ASC);
		for (CompanyDetails c : values) {
			// Offers loaded for this company
			List<VoucherDetails> myOffers = data.get(c);
			// Only initialize when there is a MySamy-Company voucher
			if (myOffers != null && !myOffers.isEmpty()) {
				// Each section adapter gets the company id and that id plus 2000.
				adptr = new NewMyOffersAdapter(this.context, c.getId(), c.getId() + SamyLoaderConstants.LOADER_DYNAMIC, true);
				adptr.setHeaderChildUpdatedListener(this);
				addSection(c, adptr);
			}
		}
		
		/* Notify changes from the list loader */
    	notifyDataSetChanged();
	}

	/*
     * LoaderCallbacks Interface
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
	@Override
	public void onLoaderReset(Loader<HashMap<CompanyDetails, List<VoucherDetails>>> loader) {
		// On reset the same loader is forced to load again instead of dropping the data.
		loader.forceLoad();
		Log.i(TAG, "Loader Reset: " + loader.getId());
	}
	
	@Override
	public void onHeaderChildUpdated() {
		// A change inside any section changes total counts and offsets, so the whole list is
		// refreshed.
		notifyDataSetChanged();
	}
}
