/*
 * Shows the membership cards of one company, identified by an integer id stored in the arguments.
 * Each resume re-reads the arguments, loads the company from the database and fills the header. It
 * then fetches the cards on a background thread, showing a cancelable progress dialog when the
 * company has no cards yet and running silently otherwise. After the fetch, all loaders are
 * notified to reload. The list adapter is created once per fragment instance and handles both taps
 * and long presses on items.
 */
package com.daldeza.samy.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.adapters.MembershipCardAdapter;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.receivers.MembershipCardReceiver;
import com.daldeza.samy.service.ServiceHelper;
import com.daldeza.samy.util.SamyDataManager;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.HeaderBarLogo;

/**
 * Displays the membership cards of a company
 *
 */
public class MembershipCardFragment extends SamyBaseListFragment {
	
	/**
	 * The key is the CompanyDetails class name, but the value stored under it is an int company
	 * id, not a parcelable.
	 */
	private static final String EXTRA_COMPANY_DETAILS_ID = CompanyDetails.class.getName();
	
	private View view;
	private Button addToSamy;
	private Button companyAdded;
	
	private MembershipCardAdapter adapter;
	
	private MembershipCardReceiver reciever;
	
	private CompanyDetails companyDetails;
	private int companyId;
	
	public static MembershipCardFragment newInstance(Bundle bundle) {
		MembershipCardFragment frag = new MembershipCardFragment();
		frag.setArguments(bundle);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reusing the inflated view keeps the header and list layout; an existing parent is
		// removed first, because a view may have only one parent.
		if(view == null) {
			view =  inflater.inflate(R.layout.card_list, container, false);			
		} else {
			ViewParent parent = view.getParent();
			if(parent != null) {
				((ViewGroup)parent).removeView(view);
			}
		}
		
		return view; 
	}
	
	public void downloadCards() {
		// The dialog is indeterminate because the fetch reports no progress; it is dismissed when
		// the worker thread finishes the fetch.
		final ProgressDialog progressDialog = new ProgressDialog(getSherlockActivity());
		progressDialog.setMessage(getSherlockActivity().getString(R.string.updating_cards));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		Thread mThread = new Thread() {
			@Override
			public void run() {
				SamyDataManager.getSamyDataManager(null).getMembershipCards(companyDetails);
				
				progressDialog.dismiss();
				// Notifying the loaders after the fetch lets any list backed by them reload the
				// newly stored cards.
				SamyLoaderManager.getInstance(getSherlockActivity()).notifyDataChangedOnAll(this.getClass());
			}
		};
		
		mThread.start();
	}
	
	/**
	 * Same fetch as downloadCards but without a dialog, used when cards are already stored and can
	 * be shown while the update runs.
	 */
	public void checkForCardUpdate() {
		
		Thread mThread = new Thread() {
			@Override
			public void run() {
				SamyDataManager.getSamyDataManager(null).getMembershipCards(companyDetails);
				
			
				SamyLoaderManager.getInstance(getSherlockActivity()).notifyDataChangedOnAll(this.getClass());
			}
		};
		
		mThread.start();
	}
	
	public void readArguments() {
		Bundle b = getArguments();
		if(b != null) {
			//get companyId from arguments
			companyId = b.getInt(EXTRA_COMPANY_DETAILS_ID, -1);
			if(companyId > 0) {
				//retrieve companyDetails
				companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyId);
				if(companyDetails != null) {
					//download membership cards if there are none,
					//otherwise check for updates in the background
					if(companyDetails.getMembershipCards() == null || companyDetails.getMembershipCards().isEmpty()){
						//shows a progress dialog while the cards are downloaded
						downloadCards();
					}else{
						checkForCardUpdate();
					}
					
					
					//and setup our header view
					resetHeaderView();
				}
			}
		}
	}
	
	
	/**
	 * Requires view and companyDetails to be non-null; readArguments calls it only after the
	 * company was found.
	 */
	public void resetHeaderView() {
		
		TextView headerTitle = (TextView) view.findViewById(R.id.title);
		headerTitle.setText(companyDetails.getTitle());
		
		TextView headerSubline = (TextView)view.findViewById(R.id.subtitle);
		headerSubline.setText(companyDetails.getSubline());
		

		HeaderBarLogo logo = companyDetails.getHeaderBarLogo();
		ImageView imgView = (ImageView) view.findViewById(R.id.headerBarLogo);
		
		if(logo != null) {
			
			imgView.setImageBitmap(logo.getBitmap());
		}
		else{//clear a logo left over from a previously shown company
			imgView.setImageBitmap(null);
		}
		
		
		
		
	
		addToSamy = (Button) view.findViewById(R.id.add_to_samy);
		companyAdded = (Button) view.findViewById(R.id.added_to_samy);
		
		//both buttons are hidden on this screen
		addToSamy.setVisibility(View.GONE);
		companyAdded.setVisibility(View.GONE);
				
	}

	@Override
	public void onPause() {
		super.onPause();	
		
		if(reciever != null) {
			ServiceHelper.getInstance(getSherlockActivity()).unregisterReceiver(reciever);
			reciever = null;
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		readArguments();
	
		// readArguments must run first, because the adapter is built with companyId; after the
		// first resume the existing adapter is kept, even if the id changes.
		if(adapter == null) {
			adapter = new MembershipCardAdapter(getSherlockActivity(), companyId);
			setListAdapter(adapter);
		}
		
		// The adapter itself serves as both click listeners, and they are set again on every
		// resume.
		getListView().setOnItemClickListener(adapter);
		getListView().setOnItemLongClickListener(adapter);	
		
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.cards));
	}

	@Override
	public String getLoadingStateText() {
		// Returns an empty string when the fragment is not attached to an activity.
		return getSherlockActivity() != null ? getSherlockActivity().getResources().getString(R.string.updating_cards) : "";
	}
}
