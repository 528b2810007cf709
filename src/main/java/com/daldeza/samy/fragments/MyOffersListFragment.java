package com.daldeza.samy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldeza.samy.R;
import com.daldeza.samy.adapters.SamyMultipleHeaderListLoaderAdapter;

/**
 * Root of the "My Offers" section: the saved offers, grouped by company.
 */
public class MyOffersListFragment extends SamyBaseListFragment {
	private View view;
	private SamyMultipleHeaderListLoaderAdapter adapter;

	public static MyOffersListFragment newInstance(Bundle bundle) {
		MyOffersListFragment frag = new MyOffersListFragment();
		frag.setArguments(bundle);
		return frag;
	}

	/**
	 * The view is inflated once and reused. A view can have only one parent, so on reuse it is
	 * first removed from the old one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.offers_list, container, false);
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	/**
	 * A new adapter each time: its sections and view-type count follow the current offers, and
	 * its constructor takes back loader 1004 and the section loaders from other screens.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new SamyMultipleHeaderListLoaderAdapter(getSherlockActivity());
		setListAdapter(adapter);
		getListView().setOnItemClickListener(adapter);
		getListView().setOnItemLongClickListener(adapter);
	}

	/**
	 * The title is set on every resume, not once, so it returns when this screen comes back to the
	 * front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.menu_my_offers));
	}
}
