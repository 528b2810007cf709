/*
 * Base for adapters whose loaders return a Hashtable. Each result is merged into data, and the
 * subclass's convertDataToList turns it into rows held in this class's own items list. Unlike the
 * list variant, data is never cleared, so keys from earlier loads stay readable through
 * getDataItem even after the rows are rebuilt from the latest result alone. Each row editing
 * method notifies the list itself. As in the list variant, the constructors need a
 * SamyMainActivity context and start every given loader at once.
 */
package com.daldeza.samy.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.loaders.SamyLoaderManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class SamyMapLoaderAdapter<ListItem,K,V> extends ArrayAdapter<ListItem> implements  LoaderManager.LoaderCallbacks<Hashtable<K,V>> {
	protected static final String TAG = SamyListLoaderAdapter.class.getSimpleName();
	protected ArrayList<ListItem> items;
	protected Hashtable<K,V> data;
	protected int[] loaderIds;
	protected int companyId;
	private SamyMainActivity activity;
	
	public SamyMapLoaderAdapter(Context context, int resource,int textViewResourceId, int companyId, ArrayList<ListItem> objects, int... loaderIds) {
		super(context, resource, textViewResourceId, objects);
		activity = (SamyMainActivity)context;
		this.loaderIds = loaderIds;
		this.companyId = companyId;
		initLoaders();
	}
	
	public SamyMapLoaderAdapter(Context context, int resource,int textViewResourceId, ArrayList<ListItem> objects, int... loaderIds) {
		super(context, resource, textViewResourceId, objects);
		activity = (SamyMainActivity)context;
		this.loaderIds = loaderIds;
		this.companyId = -1;
		initLoaders();
	}

	/**
	 * Destroys and then starts each id, so each adapter instance gets a fresh load with itself as
	 * callback.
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
		return (items == null || index < 0 || index >= items.size()) ? null : items.get(index);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Throws before the first setItems, since items starts null, and does not notify.
	 */
	@Override
	public void add(ListItem object) {
		this.items.add(object);
	}
	
	/**
	 * Unlike the list variant, the old list is dropped rather than cleared, so a list passed back
	 * from items stays intact.
	 */
	public void setItems(List<ListItem> items) 
    {  
		if (items != null) {  
			this.items = new ArrayList<ListItem>(items); 
		} else {  
			this.items = new ArrayList<ListItem>();
		}  
		notifyDataSetChanged();  
    }  
	
	public void addItem(int index, ListItem item) {
		items.add(index, item);
		notifyDataSetChanged();  
	}
	
	public void removeItem(int index) {
		items.remove(index);
		notifyDataSetChanged();  
	}
	
	/**
	 * removeItem and addItem each notify too, so one replace notifies three times.
	 */
	public void replaceItem(int index, ListItem item) {
		removeItem(index);
		addItem(index, item);
		notifyDataSetChanged();  
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size(); 
	}
	
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	@Override
	public abstract Loader<Hashtable<K,V>> onCreateLoader(int id, Bundle args);
	
	@Override
	public Filter getFilter() {
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<Hashtable<K,V>> loader, Hashtable<K,V> result) {
		if(result != null)
		{
			if(data == null) {
				data = new Hashtable<K,V>();
			}
			// Merges the result: entries from an earlier result stay, and equal keys take the new
			// value. Hashtable rejects null keys and values.
			data.putAll(result);
			setItems(convertDataToList(result));
		} 
	}
	
	public abstract List<ListItem> convertDataToList(Hashtable<K,V> data);
	
	/**
	 * Null when the key is absent or nothing has loaded yet.
	 */
	public V getDataItem(K key) {
		V item = null;
		if(data!=null && data.containsKey(key)) {
			item = data.get(key);
		}
		return item;
	}
	
	/**
	 * Removes the value and puts it back under the same key, then notifies. Returns false, without
	 * notifying, when the key is absent.
	 */
	public boolean replaceDataKey(K key) {
		boolean replaced = false;
		if(data!=null && data.containsKey(key)) {
			V item = data.get(key);
			data.remove(key);
			data.put(key, item);
			replaced = true;
			notifyDataSetChanged();
		}
		return replaced;
	}
	
	@Override
	public void onLoaderReset(Loader<Hashtable<K,V>> loader) {
		loader.reset();
	}
	
	public int getCompanyId() {
		return companyId;
	}	
	
	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}
}
