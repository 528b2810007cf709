/*
 * Shows a loaded list of categories with optional checkboxes so the user can mark which ones are
 * selected, and saves that choice. Loaded data reaches items through onLoadFinished and is copied
 * into backupData, the unfiltered source that name sorting and text filtering both read. Checked
 * state lives in selectedMap, keyed by title and kept apart from each Category's own flag until
 * saveCategoriesSelected copies it back, hands the list to SamyDataManager and tells the company
 * details loader to reload. Row clicks and checkbox clicks both update the map and enable or
 * disable the fragment's save action. selectedMap is created in getView, so select-all,
 * unselect-all and save expect a row to have been drawn first.
 */
package com.daldeza.samy.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.fragments.CategoryListFragment;
import com.daldeza.samy.loaders.CategoryListLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.eldavan.webservice.Category;

/**
 * Row clicks reach onItemClick, which is why the adapter is also the list's item click listener.
 */
public class CategoryListAdapter extends SamyListLoaderAdapter<Category, Category>  implements AdapterView.OnItemClickListener {
    private static final String TAG = CategoryListAdapter.class.getSimpleName();
    /**
     * Fragment whose save action is enabled or disabled after each selection change.
     */
    private CategoryListFragment parent;
    private boolean showCheckBoxes = false;
    private boolean somethingChanged = false;
    private boolean allUnselected = false;
    /**
     * Title to checked state, as shown on screen; null until getView first binds a row with data.
     */
    private HashMap<String, Boolean> selectedMap;
    /**
     * Full, unfiltered list that filtering and sorting read, so that filtered-out categories can
     * come back.
     */
    private List<Category> backupData;

    public CategoryListAdapter(CategoryListFragment parent, Context context, ArrayList<Category> objects, SamyDataManager manager) {
        // The loader id array names the one loader this adapter creates in onCreateLoader.
        super(context, R.layout.category_list_item, android.R.id.text1, objects, new int[]{SamyLoaderConstants.LOADER_COMPANY_CATEGORY_LIST});
        this.somethingChanged = false;
        this.parent = parent;
        // A load that finished before the loader started is delivered inside super(); its backup stays.
        if (this.backupData == null) this.backupData = new ArrayList<Category>(objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is only kept for a newly inflated view; a recycled view swaps it for its
        // tagged one.
        CategoryViewHolder holder = new CategoryViewHolder();
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.category_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.category_name);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.category_checkbox);

                // Storing the holder on the view lets later binds of a recycled row skip the
                // findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            // Selection state is keyed by title, so two categories with the same title share one
            // checkbox state. The map is built once from the first non-empty items; onLoadFinished
            // adds the titles that later loads bring.
            if (this.items != null && !this.items.isEmpty() && getItem(position) != null) {
                if(selectedMap == null) {
                    this.selectedMap = new HashMap<String, Boolean>();
                    for(int i=0; i<this.items.size(); i++) {
                        selectedMap.put(this.items.get(i).getTitle(), this.items.get(i).isSelected());
                    }
                }

                Category currentCategory = getItem(position);
                holder.title.setText(currentCategory.getTitle());

                //check to see whether this category is currently selected
                boolean selected = this.selectedMap.get(currentCategory.getTitle()).booleanValue();
                if (selected) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
                holder.checkbox.setChecked(this.selectedMap.get(currentCategory.getTitle()).booleanValue());
                // A new listener on each bind, because a recycled row must act on the category it
                // now shows, not the one it was built for.
                holder.checkbox.setOnClickListener(new CheckBoxListener(currentCategory, holder.checkbox));

                //toggle on or off whether the checkbox should be visible
                if (showCheckBoxes) {
                    holder.checkbox.setVisibility(CheckBox.VISIBLE);
                } else {
                    holder.checkbox.setVisibility(CheckBox.GONE);
                }
            } else {
                Log.w(TAG, "Warning ZERO items in ArrayAdapter!");
            }
        } catch (Exception e) {
            // Any failure while binding, such as unboxing a title missing from selectedMap, is
            // logged here and the view is returned as it stands.
            Log.w(TAG, "Unable to getView at position maybe not added yet? " + position, e);
        }
        return convertView;
    }

    static class CategoryViewHolder {
        TextView title;
        CheckBox checkbox;
    }

    @Override
    public List<Category> convertDataToList(List<Category> data) {
        // Loaded data is already a list of categories, so it passes through unchanged.
        return data;
    }

    @Override
    public Loader<List<Category>> onCreateLoader(int loaderId, Bundle data) {
        Loader<List<Category>> loader = null;
        // Only the company category list id creates a loader, and it asks for the "Company"
        // categories.
        if (loaderId == SamyLoaderConstants.LOADER_COMPANY_CATEGORY_LIST) {
            loader = new CategoryListLoader(getContext(), "Company");
        }
        // forceLoad starts the fetch at once instead of waiting for a content change.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
        // The base class stores the delivered data in items, which the backup and map updates
        // below read.
        super.onLoadFinished(loader, data);

        // After a load, backupData is a copy of items, because setItems clears the old items
        // list. Titles new to this load take their stored selection; choices made so far stay.
        if (this.items != null) {
            this.backupData = new ArrayList<Category>(this.items);
            if (selectedMap != null) {
                for (Category c : this.items)
                    if (!selectedMap.containsKey(c.getTitle()))
                        selectedMap.put(c.getTitle(), c.isSelected());
            }
        }
    }

    public void hideCheckBoxes() {
        this.showCheckBoxes = false;
        notifyDataSetChanged();
    }

    public void showCheckBoxes() {
        this.showCheckBoxes = true;
        notifyDataSetChanged();
    }

    /**
     * Checks every category now in items, which is only the filtered subset while a filter is
     * applied; needs selectedMap to exist. somethingChanged lets the next save write it.
     */
    public void selectAllCheckboxes() {
        for(Category c : items)
            selectedMap.put(c.getTitle(), true);
        somethingChanged = true;
        this.allUnselected = false;
        notifyDataSetChanged();
    }

    /**
     * Mirror of selectAllCheckboxes, and it records allUnselected so that a save takes the no-save
     * path.
     */
    public void unselectAllCheckboxes() {
        for(Category c : items)
            selectedMap.put(c.getTitle(), false);
        somethingChanged = true;
        this.allUnselected = true;
        notifyDataSetChanged();
    }

    /**
     * Scans only the categories now in items and stops at the first checked one; with no items or
     * no map it reports everything unselected.
     */
    public boolean isCategoriesUnselected() {
        boolean areAllUnselected = true;
        if (items != null && selectedMap != null) {
            for (Category cat : items) {
                if (selectedMap.get(cat.getTitle())) {
                    areAllUnselected = false;
                    break;
                }
            }
        } else {
            return true;
        }
        return areAllUnselected;
    }

    /**
     * Does nothing unless a selection changed since the last save. With everything unselected it
     * discards the on-screen choices by rebuilding the map from each category's stored flag.
     */
    public void saveCategoriesSelected(SamyDataManager manager) {
        if(this.somethingChanged) {
            if(this.allUnselected) {
                //nothing is saved when every category is unselected; the selection map is rebuilt from the items instead
                this.selectedMap = new HashMap<String, Boolean>();
                for(int i=0; i<this.items.size(); i++) {
                    selectedMap.put(this.items.get(i).getTitle(), this.items.get(i).isSelected());
                }
                this.somethingChanged = false;
            } else {
                // The manager receives the Category objects, so the map's state is copied onto
                // them first.
                for(Category cat : items)
                    cat.setSelected(selectedMap.get(cat.getTitle()));

                manager.saveCategoriesSelected(items);
                this.somethingChanged = false;
                notifyDataSetChanged();

                //notify the dependent loader that data is changed
                SamyLoaderManager.getInstance(getContext()).notifyDataChanged(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST, CategoryListAdapter.class);
            }
        }
    }

    /**
     * Sorts the full backup list, not only the rows now shown, and displays the result.
     */
    public void sortByName(boolean flag) {
        // The sort reads from backupData and keeps the sorted full list as the new backup, so a
        // filter applied before does not shrink the source for the next sort or filter.
        List<Category> values = new ArrayList<Category>(backupData);
        // Titles compare by String.compareTo, so it is case-sensitive: with flag false, "Zoo"
        // sorts before "apple" because upper-case letters have lower code units; flag true
        // reverses this to "apple", "Zoo".
        Collections.sort(values, new TitleComparator(flag));
        backupData = values;
        setItems(values);
    }


    /**
     * Orders categories by title, ascending, or descending when flip is true.
     */
    static class TitleComparator implements Comparator<Category> {
        private boolean flip;

        public TitleComparator(boolean flip) {
            this.flip = flip;
        }

        // compares titles, in reverse order when flip is set
        public int compare(Category comp, Category compTwo) {
            if (this.flip)
                return compTwo.getTitle().compareTo(comp.getTitle());
            else
                return comp.getTitle().compareTo(compTwo.getTitle());
        }
    }

    /**
     * Handles taps on the checkbox itself, while taps elsewhere on the row go through onItemClick.
     */
    private class CheckBoxListener implements View.OnClickListener{
        private Category c;
        private CheckBox checkbox;
        private CheckBoxListener(Category c, CheckBox checkbox) {
            this.c = c;
            this.checkbox = checkbox;
        }
        public void onClick(View v) {
            // Taps made while the checkboxes are hidden are ignored.
            if(showCheckBoxes) {
                selectedMap.put(c.getTitle(), checkbox.isChecked());
                somethingChanged = true;
                // The save action is disabled while no shown category is checked, and
                // allUnselected follows, so save knows to discard instead.
                if(isCategoriesUnselected()) {
                    parent.disableSaveAction();
                    allUnselected = true;
                }
                else {
                    allUnselected = false;
                    parent.enableSaveAction();
                }
            }
        }
    }

    /**
     * Android runs performFiltering off the UI thread and publishResults on it, so the list is
     * only replaced on the UI thread.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setItems(((List<Category>) results.values));
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                List<Category> filteredResults;
                // A null constraint restores the whole backup list; an empty string goes through
                // getFilteredResults instead.
                if (constraint == null) { //if no filter
                    results.values = backupData;
                } else {
                    filteredResults = getFilteredResults(constraint);
                    results.values = filteredResults;
                }
                return results;
            }
        };
    }

    //retain all items in the backupData whose title contains the constraint param (case insensitive)
    //this is used in our category filter
    private List<Category> getFilteredResults(CharSequence constraint) {
        // An empty constraint matches every title, since contains("") is true; "auto" matches both
        // "Auto Repair" and "Car Autos".
        String rawInput = constraint.toString().toLowerCase();
        List<Category> result = new ArrayList<Category>();
        for (Category c : backupData) {
            if (c.getTitle().toLowerCase().contains(rawInput)) {
                result.add(c);
            }
        }
        return result;
    }


    /**
     * Returns the flag as last set by a click or by select or unselect all; it is not recomputed
     * here.
     */
    public boolean areAllUnselected() {
        return allUnselected;
    }

    /**
     * Same bookkeeping as CheckBoxListener, for taps on the row rather than the checkbox.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
        if(showCheckBoxes) {
            Category c = getItem(position);
            CheckBox checkbox = (CheckBox) v.findViewById(R.id.category_checkbox);
            // The row's checkbox is toggled by hand because a row tap does not reach it, and the
            // map then takes its new state.
            checkbox.toggle();

            selectedMap.put(c.getTitle(), checkbox.isChecked());
            somethingChanged = true;
            if (isCategoriesUnselected()) {
                this.parent.disableSaveAction();
                allUnselected = true;
            } else {
                allUnselected = false;
                this.parent.enableSaveAction();
            }
        }
    }
}
