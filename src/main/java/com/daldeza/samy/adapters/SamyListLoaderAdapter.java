/*
 * Base for list adapters whose rows come from loaders. Each loader result is copied into data,
 * turned into rows by the subclass's convertDataToList and installed with setItems. Rows live in
 * this class's own items list, so getItem and getCount read that list instead of the
 * ArrayAdapter's storage. The constructors need the context to be a SamyMainActivity, which
 * switchContent uses to change screens. They start every given loader before the subclass
 * constructor body runs.
 */
package com.daldeza.samy.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.loaders.SamyLoaderManager;

import java.util.ArrayList;
import java.util.List;

public abstract class SamyListLoaderAdapter<ListItem,DataType> extends ArrayAdapter<ListItem> implements  LoaderManager.LoaderCallbacks<List<DataType>> {
	protected static final String TAG = SamyListLoaderAdapter.class.getSimpleName();
	protected ArrayList<ListItem> items;
	protected ArrayList<DataType> data;
	protected int[] loaderIds;
	protected int companyId;
	private SamyMainActivity activity;
	
	public SamyListLoaderAdapter(Context context, int resource,int textViewResourceId, int companyId, ArrayList<ListItem> objects, int... loaderIds) {
		super(context, resource, textViewResourceId, objects);
		activity = (SamyMainActivity)context;
		this.loaderIds = loaderIds;
		this.companyId = companyId;
		initLoaders();
	}
	
	public SamyListLoaderAdapter(Context context, int resource,int textViewResourceId, ArrayList<ListItem> objects, int... loaderIds) {
		super(context, resource, textViewResourceId, objects);
		activity = (SamyMainActivity)context;
		this.loaderIds = loaderIds;
		this.companyId = -1;
		initLoaders();
	}

	/**
	 * Destroys every id first, then starts each one with this adapter as callback, so a fresh load
	 * runs instead of reusing an earlier loader's state. With no ids, nothing loads.
	 */
	protected void initLoaders() 
	{
		if(loaderIds!=null && loaderIds.length > 0) {
			for(int loaderId:loaderIds) {
				SamyLoaderManager.getInstance(getContext()).destroyLoader(loaderId);
			}
			for (int loaderId : loaderIds) {
				SamyLoaderManager.getInstance(getContext()).startLoader(loaderId, this);
			}
		}
	}
	
	public SamyMainActivity getSamyMainActivity() {
		return activity;
	}
	
	public void switchContent(Fragment f,boolean addToBackStack) {
		activity.switchContent(activity.currentMenu,f,addToBackStack);
	}
	
	@Override
	public ListItem getItem(int index) {
		// An index out of range, or a call before any items exist, gives null rather than an
		// exception.
		return (items == null || index < 0 || index >= items.size()) ? null : items.get(index);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public void add(ListItem object) {
		// Appends without notifying. The caller has to call notifyDataSetChanged. Before the
		// first load items is still null, so it starts empty here.
		if (this.items == null) this.items = new ArrayList<ListItem>();
		this.items.add(object);
	}
	
	/**
	 * Copies the given list, so later changes to the caller's list don't reach the rows, and null
	 * gives no rows. Passing this adapter's own items list clears it before the copy and leaves no
	 * rows.
	 */
	public void setItems(List<ListItem> items) 
	{
		if (this.items != null) { 
			this.items.clear(); 
		} 
		if (items != null) {  
			this.items = new ArrayList<ListItem>(items); 
		  } else {  
			  this.items = new ArrayList<ListItem>();
		 } 
		notifyDataSetChanged(); 
	}
	
	/**
	 * addItem, removeItem and replaceItem don't notify; the caller must call notifyDataSetChanged.
	 * removeItem throws before the first setItems or on a bad index.
	 */
	public void addItem(int index, ListItem item) {
		if (this.items == null) this.items = new ArrayList<ListItem>();
		items.add(index, item);
	}
	
	public void removeItem(int index) {
		items.remove(index);
	}
	
	public void replaceItem(int index, ListItem item) {
		removeItem(index);
		addItem(index, item);
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size(); 
	}
	
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	@Override
	public abstract Loader<List<DataType>> onCreateLoader(int id, Bundle args);
	
	/**
	 * No filtering: callers get null.
	 */
	@Override
	public Filter getFilter() {
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<List<DataType>> loader, List<DataType> result) {
		// A null result leaves the current rows and data untouched.
		if(result != null)
		{
			if(data == null) {
				data = new ArrayList<DataType>();
			} else {
				data.clear();
			}
			data.addAll(result);
			Log.e(getClass().getSimpleName(),"Data Size: "+data.size());
			setItems(convertDataToList(result));
			notifyDataSetChanged();
		} else {
			Log.e(getClass().getSimpleName(),"NEW Data is null");
		}
	}
	
	public abstract List<ListItem> convertDataToList(List<DataType> data);
	
	@Override
	public void onLoaderReset(Loader<List<DataType>> loader) {
		loader.reset();
	}
	
	public int getCompanyId() {
		return companyId;
	}	
	
	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}
	
	//HELPER METHODS
	
	public DataType getDataByIndex(int index) {
		return data.get(index);
	}
}
