/*
 * Abstract base for company list screens that show companies through a CompanyDetailsListAdapter,
 * with search, sort and filter menus, receivers for the list and location services, and a
 * contextual action mode that removes selected companies. The instance is retained, so the
 * inflated view, adapter and saved state outlive configuration changes. onPause records scroll
 * position, sort state and offers filter, then unregisters receivers. onResume rebuilds the action
 * mode callback, re-registers receivers, reapplies that state to the adapter, restarts the
 * matching loader and scrolls back. Each sort or filter change invalidates the options menu so its
 * check marks follow the adapter.
 */
package com.daldeza.samy.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.devspark.collapsiblesearchmenu.CollapsibleMenuUtils;
import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.adapters.CompanyDetailsListAdapter;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.receivers.SamyBroadcastReceiver;
import com.daldeza.samy.service.CompanyDetailsListIntentService;
import com.daldeza.samy.service.LocationIntentService;
import com.daldeza.samy.service.ServiceHelper;

import java.util.ArrayList;

public abstract class AbstractCompanyDetailsListFragment extends SamyBaseListFragment implements AdapterView.OnItemLongClickListener {

  protected static final String TAG = AbstractCompanyDetailsListFragment.class.getSimpleName();
  /**
   * Item ids of the sort and filter submenus added in onCreateOptionsMenu.
   */
  protected static final int    SORT_MENU    = 0;
  protected static final int    FILTER_MENU  = 1;

  protected CompanyDetailsListAdapter adapter   = null;
  protected LocalReceiver       receiver      = null;
  protected LocationReceiver    locationReceiver = null;
  protected SubMenu             sortMenu;
  protected SubMenu             filterMenu;
  protected ActionMode          actionMode;
  protected ActionMode.Callback mCallback;
  protected MenuItem            searchMenuItem;
  /**
   * When true, the adapter is built in its my-companies mode, the title and loader switch to the
   * personal list, and onPause finishes any open action mode.
   */
  protected boolean             mySamy        = false;
  /**
   * Inflated once and reused, which works because the fragment instance is retained.
   */
  protected View                view;

  /**
   * clickIndex, startIndex, endIndex, listState and filterByOffersAll are captured in onPause and
   * reapplied in the next onResume.
   */
  private int                   clickIndex;
  private int                   startIndex;
  private int                   endIndex;
  private int                   listState;
  private boolean		filterByOffersAll;
  
  private MenuItem filterOffers;

  private MenuItem filterAll;

  /**
   * Kept so that onPause can dismiss a dialog that is still open.
   */
  private AlertDialog alertDialog;


  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // On later calls the retained view may still sit in its old container. It is detached first
    // because Android throws IllegalStateException when a view that has a parent is added to
    // another one.
    if(view == null) {
      view = inflater.inflate(R.layout.companies_list, container, false);
    } else if(view.getParent() != null) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    return view;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retaining the instance keeps the fields across configuration changes, so the adapter and
    // saved state are not rebuilt; setHasOptionsMenu makes onCreateOptionsMenu run.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }


  protected void initAdapter() {
	    // create the adapter only if it does not exist yet
	  if(getAdapter() == null) {
	    setAdapter(new CompanyDetailsListAdapter(getSherlockActivity(), new ArrayList<>(), this, mySamy));
	    // A new adapter starts with the all-companies filter, and onResume copies this value into
	    // the adapter right after initAdapter returns.
	    filterByOffersAll = true;
	}
      // These run on every call, so a reused adapter is re-attached to the list and its listeners
      // even though it was not recreated.
      getAdapter().initRegion();
      setListAdapter(getAdapter());
      initClickListeners();
  }

  protected void initClickListeners() {
	    ListView listView = getListView();
	    // Row taps go to the adapter itself, long presses go to this fragment.
	    listView.setOnItemClickListener(getAdapter());
	    listView.setOnItemLongClickListener(this);
	    // Tells the adapter whether the list is moving. When scrolling stops, or the visible range
	    // runs past the adapter's items, all rows are redrawn; for example, first 8 plus 5 visible
	    // is 13, which exceeds a count of 10 after the list shrank. Any error is logged rather
	    // than thrown.
	    listView.setOnScrollListener(new AbsListView.OnScrollListener() {

	      @Override
	      public void onScrollStateChanged(final AbsListView view, final int scrollState) {

	        try{
	          int firstVisibleItem = view.getFirstVisiblePosition();
	          int visibleItemCount = view.getChildCount();
	          
	            getAdapter().setIsScrolling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

	          if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ||
	              firstVisibleItem + visibleItemCount > getAdapter().getCount()) {
	            getListView().invalidateViews();
	          }
	        }catch(Exception err){
	          Log.e(TAG, "error on scroll state change", err);
	        }
	      }

	      @Override
	      public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
	      }

	    });
  }
  
  protected void setAdapter(CompanyDetailsListAdapter adapter) {
	  this.adapter = adapter;
  }
  
  protected CompanyDetailsListAdapter getAdapter() {
	  return this.adapter;
  }

  /**
   * Registers each receiver when its field is null. When the field is already set, a new receiver
   * is registered only if its service is running. unregisterReceiver nulls both fields, so after a
   * pause the first branch applies.
   */
  protected void registerReceiver() {
    // create the receiver if missing
    if(receiver == null) {
      receiver = new LocalReceiver();
      ServiceHelper.getInstance(getSherlockActivity()).registerReciver(receiver, CompanyDetailsListIntentService.filter);
    }
    // if the service is running then register the receiver
    else if(ServiceHelper.getInstance(getSherlockActivity()).isServiceRunning(CompanyDetailsListIntentService.class)) {
      receiver = new LocalReceiver();
      ServiceHelper.getInstance(getSherlockActivity()).registerReciver(receiver, CompanyDetailsListIntentService.filter);
    }
    if(locationReceiver == null) {
      locationReceiver = new LocationReceiver();
      ServiceHelper.getInstance(getSherlockActivity()).registerReciver(locationReceiver, LocationIntentService.filter);
    }
    // if the service is running then register the receiver
    else if(ServiceHelper.getInstance(getSherlockActivity()).isServiceRunning(LocationIntentService.class)) {
    	locationReceiver = new LocationReceiver();
      ServiceHelper.getInstance(getSherlockActivity()).registerReciver(locationReceiver, LocationIntentService.filter);
    }
  }

  /**
   * Nulling the fields makes repeated calls harmless, which matters because both onPause and
   * onStop call this.
   */
  protected void unregisterReceiver() {
    // unregister the receiver if not null
    if(receiver != null) {
      ServiceHelper.getInstance(getSherlockActivity()).unregisterReceiver(receiver);
      receiver = null;
    }
    // unregister the receiver if not null
    if(locationReceiver != null) {
      ServiceHelper.getInstance(getSherlockActivity()).unregisterReceiver(locationReceiver);
      locationReceiver = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // close sub-menus
    if(filterMenu != null) {
      filterMenu.close();
    }

    // save last click index
    clickIndex = getAdapter().getLastClickedIndex();

    // get index of first and last visible items before unregister
    startIndex = getListView().getFirstVisiblePosition();
    endIndex = getListView().getLastVisiblePosition();

    // get list sort state
    listState = getAdapter().getListState();
    
    // get list filter state
    filterByOffersAll = getAdapter().isFilterByOffersAll();

    // unregister receiver
    unregisterReceiver();

    // hide search view
    searchMenuItem.collapseActionView();

    // hide CABs
    if(mySamy && actionMode != null) {
      actionMode.finish();
    }
    
    //hide dialog
    if(alertDialog != null) {
    	alertDialog.dismiss();
    	alertDialog = null;
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    //initialize CAB callback
    mCallback = new ActionMode.Callback() {

      // Called when the action mode is created; startActionMode() was called          
      public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        mode.setTitle(getSherlockActivity().getString(R.string.actions));
        inflater.inflate(R.menu.companies_list_context_menu, menu);
        return true;
      }

      // Called each time the action mode is shown. Always called after onCreateActionMode, but
      // may be called multiple times if the mode is invalidated.
      public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        return false; // Return false if nothing is done
      }

      // Called when the user selects a contextual menu item
      public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        Activity act = getSherlockActivity();

        // Actions are matched by their localized title text rather than by item id, so the context
        // menu titles must equal these strings.
        if (item.getTitle().equals(act.getString(R.string.select_all))) {
          Toast.makeText(getSherlockActivity(), act.getString(R.string.select_all), Toast.LENGTH_SHORT).show();
          getAdapter().selectAllCheckboxes();
        }
        else if(item.getTitle().equals(act.getString(R.string.unselect_all))) {
          Toast.makeText(getSherlockActivity(), act.getString(R.string.unselect_all), Toast.LENGTH_SHORT).show();
          getAdapter().unselectAllCheckboxes();
        }
        else if(item.getTitle().equals(act.getString(R.string.delete))) {

          // at least one company has to be selected
          AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());

          // Confirmation is offered only when at least one company is selected; otherwise a
          // one-button notice is shown.
          if(getAdapter().getMyCompaniesToRemove() != null && !getAdapter().getMyCompaniesToRemove().isEmpty()) {
            alert.setTitle(act.getString(R.string.alert_remove));
            alert.setPositiveButton(act.getString(R.string.yes), new DialogInterface.OnClickListener() {
                // An anonymous listener cannot take constructor arguments, so init stores the
                // action mode and returns this, letting it be chained where the listener is
                // created.
                private ActionMode innerMode;

                private DialogInterface.OnClickListener init(final ActionMode mode) {
                  innerMode = mode;
                  return this;
                }

              public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.cancel();

                // remove all selected companies from the list
                getAdapter().removeFromMyCompanies();

                // trigger on data changed to reload data from database
                SamyLoaderManager.getInstance(null).notifyDataChangedOnAll(getClass());

                // be sure to toggle checkboxes to false
                getAdapter().toggleCheckboxes(false);

                // collapse the search view and reset the filter
                if(searchMenuItem.isActionViewExpanded()) {
                	 searchMenuItem.collapseActionView();
                	 getAdapter().getFilter().filter(null);
                }
                // hide action mode after use
                innerMode.finish();
              }
            }.init(mode));
            alert.setNegativeButton(act.getString(R.string.no),  new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int whichButton) {
                // CANCEL btn
                dialog.cancel();
              }
            } );
          }
          else { // if on delete mode and nothing is selected
            alert.setTitle(act.getString(R.string.no_companies_selected));
            alert.setPositiveButton(act.getString(R.string.ok),  new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.cancel();
              }
            } );
          }


          alertDialog = alert.create();
          // Not cancelable, so only a button, or dismissal in onPause, closes it.
          alertDialog.setCancelable(false);
          alertDialog.show();
        }
        // Returns false for every action, including the ones handled above.
        return false;
      }

      // Called when the user exits the action mode
      public void onDestroyActionMode(final ActionMode mode) {
        getAdapter().toggleCheckboxes(false);
        // Clearing actionMode lets onItemLongClick start a new mode; finishing the mode after a
        // delete unchecks the boxes here a second time.
        actionMode = null;
      }
    };

    // register all receivers
    registerReceiver();

    // init adapter
    initAdapter();

    // set the state from the previous instance
    getAdapter().setListState(listState);

    // set the filter by offers  ALL from the previous instance
    getAdapter().setFilterByOffersAll(filterByOffersAll);

    // restore sort and filter
    restoreSortFilter();

    if (mySamy) {
      getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.menu_my_companies));
      // Destroying before starting forces a fresh load bound to the current adapter on every
      // resume instead of reusing an existing loader.
      SamyLoaderManager.getInstance(null).destroyLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST_MY_SAMY);
      SamyLoaderManager.getInstance(null).startLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST_MY_SAMY, adapter);
    }
    else {
      getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.companies));
      SamyLoaderManager.getInstance(null).destroyLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST);
      SamyLoaderManager.getInstance(null).startLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST, adapter);
    }

    // A positive clickIndex inside the list scrolls that row to the top. Otherwise the first
    // visible row saved in onPause is used, or 0 when the list is now shorter. For example, count
    // 20, clickIndex 0, startIndex 5 and endIndex 30 give setSelectionFromTop(5, 0).
    if(getListView() != null) {
      if(clickIndex > 0) {
        if(getListView().getCount() > clickIndex) {
          getListView().setSelectionFromTop(clickIndex, 0);
        }
      } else {
        if(getListView().getCount() > startIndex) {
          if(getListView().getCount() > endIndex) {
            getListView().setSelectionFromTop(startIndex, endIndex);
          } else {
            getListView().setSelectionFromTop(startIndex, 0);
          }
        } else {
          getListView().setSelectionFromTop(0, 0);
        }
      }
    }
    // onPause always reloads clickIndex from the adapter, so -1 only marks that the saved click
    // has been used.
    clickIndex = -1;

  }

  @Override
  public void onStop() {
    super.onStop();
    // Repeats the unregistering done in onPause; it does nothing when the fields are already null.
    unregisterReceiver();
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // The search item passes each text change to getTextWatcher(), which filters the adapter.
    searchMenuItem = CollapsibleMenuUtils.addSearchMenuItem(menu, true, getTextWatcher(), getActivity().getString(R.string.search_label));

    // sort buttons
    sortMenu = menu.addSubMenu(0, SORT_MENU, 2, getActivity().getString(R.string.sort));

    sortMenu.setIcon(R.drawable.sort);

    // Sort items use the adapter's sort constants as ids so onOptionsItemSelected can switch on
    // them. Each is checked from the adapter state, and stays unchecked while the adapter is null.
    MenuItem byName = sortMenu.add(0, CompanyDetailsListAdapter.SORT_BY_NAME, 0, getSherlockActivity().getString(R.string.by_name));
    byName.setCheckable(true);
    if(hasState(CompanyDetailsListAdapter.SORT_BY_NAME)) {
      byName.setChecked(true);
    } else {
      byName.setChecked(false);
    }

    MenuItem byDistance = sortMenu.add(0, CompanyDetailsListAdapter.SORT_BY_DISTANCE, 1, getSherlockActivity().getString(R.string.by_distance));
    byDistance.setCheckable(true);
    if(hasState(CompanyDetailsListAdapter.SORT_BY_DISTANCE)) {
      byDistance.setChecked(true);
    } else {
      byDistance.setChecked(false);
    }

    MenuItem byOffers = sortMenu.add(0, CompanyDetailsListAdapter.SORT_BY_OFFERS, 2, getSherlockActivity().getString(R.string.by_offers));
    byOffers.setCheckable(true);
    if(hasState(CompanyDetailsListAdapter.SORT_BY_OFFERS)) {
      byOffers.setChecked(true);
    } else {
      byOffers.setChecked(false);
    }

    filterMenu = menu.addSubMenu(0, FILTER_MENU, 3, getActivity().getString(R.string.filter));
    filterMenu.setIcon(R.drawable.filter);
    filterAll = filterMenu.add(0, CompanyDetailsListAdapter.FILTER_ALL, 3, getSherlockActivity().getString(R.string.all));
    filterAll.setCheckable(true);
    filterOffers = filterMenu.add(0, CompanyDetailsListAdapter.FILTER_BY_OFFERS, 3, getSherlockActivity().getString(R.string.with_offers));  
    filterOffers.setCheckable(true);
    // Without an adapter, or with the all filter, "all" is checked; only an adapter filtering by
    // offers checks "with offers".
    if (getAdapter() != null && !getAdapter().isFilterByOffersAll()) {
      filterAll.setChecked(false);
      filterOffers.setChecked(true);
    }
    else{
      filterAll.setChecked(true);
      filterOffers.setChecked(false);
    }

    MenuItem sortMenuItem = sortMenu.getItem();
    sortMenuItem.setIcon(R.drawable.sort);
    // Sort is always shown in the action bar, filter only if there is room.
    sortMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    MenuItem filterMenuItem = filterMenu.getItem();
    filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int id = item.getItemId();
    // Choosing any other item while search is open collapses it and restores sort and filter, so
    // the text search does not linger under the new choice.
    if(id != searchMenuItem.getItemId() && searchMenuItem.isActionViewExpanded()) {
      searchMenuItem.collapseActionView();
      restoreSortFilter();
    }

    // Looked up from the retained view so that each sort or filter can scroll it back to the first
    // row.
    ListView listView = (ListView) view.findViewById(android.R.id.list);

    switch(id) {
    case CompanyDetailsListAdapter.SORT_BY_NAME :
      sortByName();
      // scroll the list to top
      listView.setSelectionAfterHeaderView();
      break;
    case CompanyDetailsListAdapter.SORT_BY_DISTANCE :
      sortByDistance();
      // scroll the list to top
      listView.setSelectionAfterHeaderView();
      break;
    case CompanyDetailsListAdapter.SORT_BY_OFFERS:
      sortByOffers();
      // scroll the list to top
      listView.setSelectionAfterHeaderView();
      break;
    case CompanyDetailsListAdapter.FILTER_BY_OFFERS:
      // filter only companies with offers
      filterByOffers(false);
      
      
      // scroll the list to top
      listView.setSelectionAfterHeaderView();
      break;
    case CompanyDetailsListAdapter.FILTER_ALL:
      // show all companies
      filterByOffers(true);
      // scroll the list to top
      listView.setSelectionAfterHeaderView();
      break;
    case CompanyDetailsListAdapter.FILTER_BY_CATEGORY:
      // revert to categories
      adapter.switchContent(SamyMainActivity.SliderMenu.CATEGORIES + CategoryListFragment.class.getName(), true);
      break;

    default:
      break;
    }
    // Every item, known or not, is reported as handled.
    return true;
  }

  /**
   * Helper method to check if the passed in state has already been set or not.
   * @param state sort state to be checked at the current time
   * @return true if the adapter exists and has the state set
   */
  private final boolean hasState(final int state) {
    return getAdapter() == null ? false : getAdapter().hasState(state);
  }
  
  
  /**
   * This and the helpers below change the adapter, then invalidate the options menu so
   * onCreateOptionsMenu rebuilds the check marks from the new state.
   */
  public void restoreSortFilter() {
    getAdapter().restoreSortFilter();
    getSherlockActivity().supportInvalidateOptionsMenu();
  }

  public void restoreSortOnly() {
	    getAdapter().restoreSortOnly();
	    getSherlockActivity().supportInvalidateOptionsMenu();
  }

  
  /**
   * Sort list items by name in ascending order
   */
  protected void sortByName() {
    getAdapter().sortByName(true);
    // make sure to invalidate menu
    getSherlockActivity().supportInvalidateOptionsMenu();
  }

  /**
   * Sort list items by distance
   */
  protected void sortByDistance() {
    getAdapter().sortByDistance(false);
    // make sure to invalidate menu
    getSherlockActivity().supportInvalidateOptionsMenu();

  }

  /**
   * Sort list items by offers
   */
  protected void sortByOffers() {
    getAdapter().sortByOffers(false);
    // make sure to invalidate menu
    getSherlockActivity().supportInvalidateOptionsMenu();

  }

  /**
   * Filter list items only with offers
   * @param all if TRUE all else only those with offers
   */
  protected void filterByOffers(final boolean all) {
    getAdapter().filterByOffers(all);
    // Re-sorting after filtering applies the current order to the filtered items. restoreSortOnly
    // already invalidates the menu, so the next call repeats that.
    restoreSortOnly();
    // make sure to invalidate menu
    getSherlockActivity().supportInvalidateOptionsMenu();

  }

  /**
   * Starts the contextual mode only when none is open and the list has items, showing checkboxes
   * first. Returning true consumes the long press; otherwise false leaves it unconsumed.
   */
  public boolean onItemLongClick(final AdapterView<?> parent,
      final View view, final int position, final long id) {
    if(actionMode == null && getAdapter().getItems() != null && !getAdapter().getItems().isEmpty()) {
      getAdapter().toggleCheckboxes(true);
      // Start the CAB using the ActionMode.Callback defined above
      actionMode = getSherlockActivity().startActionMode(mCallback);
      return true;
    }
    return false;
  }


  /**
   * Listens to the company list service. Only an incomplete run has an effect: a long toast saying
   * the companies could not be fetched.
   */
  protected class LocalReceiver extends SamyBroadcastReceiver {

    public LocalReceiver() {
      super(CompanyDetailsListIntentService.class.getName());
    }

    @Override
    public void onStarted(final Context context, final Intent intent) {}

    @Override
    protected void onProgress(final Context context, final Intent intent) {}

    @Override
    protected void onRetry(final Context context, final Intent intent) {}

    @Override
    protected void onComplete(final Context context, final Intent intent) {

    }

    @Override
    public void onIncomplete(final Context context, final Intent intent) {
      Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.unable_fetching_companies), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStopped(final Context context, final Intent intent) {}
  }

  /**
   * Listens to the location service. On completion it resets the adapter's company-to-distance
   * map; all other events are ignored.
   */
  protected class LocationReceiver extends SamyBroadcastReceiver {

    public LocationReceiver() {
      super(LocationIntentService.class.getName());
    }

    @Override
    protected void onStarted(final Context context, final Intent intent) {
    }

    @Override
    protected void onProgress(final Context context, final Intent intent) {}

    @Override
    protected void onRetry(final Context context, final Intent intent) {}

    @Override
    protected void onComplete(final Context context, final Intent intent) {
      adapter.resetCompanyToDistanceMap();
    }

    @Override
    protected void onIncomplete(final Context context, final Intent intent) {
    }

    @Override
    protected void onStopped(final Context context, final Intent intent) {}
  }
  
  
  /**
   * Public accessors for the current action mode and its callback; setting actionMode to null lets
   * onItemLongClick start a new mode.
   */
  public ActionMode getActionMode() {
	return actionMode;
}

public void setActionMode(ActionMode actionMode) {
	this.actionMode = actionMode;
}

public ActionMode.Callback getmCallback() {
	return mCallback;
}

public void setmCallback(ActionMode.Callback mCallback) {
	this.mCallback = mCallback;
}
  
  
  /**
   * Filters the adapter on every text change. If the adapter does not exist yet, the change is
   * dropped and an error is logged.
   */
  protected TextWatcher textWatcher = new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count) {
    	if(getAdapter() != null) {
    		getAdapter().getFilter().filter(s);
    	} else {
    		Log.e(TAG, "onTextChanged adapter is null");
    	}
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      public void afterTextChanged(Editable s) {

      }
  };
  
  /**
   * Called from onCreateOptionsMenu; a subclass can override it to supply a different watcher.
   */
  protected TextWatcher getTextWatcher() {
	      return textWatcher;
  }
} // end class
