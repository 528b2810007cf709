// Stand-in for the CollapsibleSearchMenu library's com.devspark.collapsiblesearchmenu.CollapsibleMenuUtils
// (outside library), for ActionBarSherlock menus.
package com.devspark.collapsiblesearchmenu;

import android.content.Context;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public final class CollapsibleMenuUtils {
	/** Id of the search item; the app's own menu items use small ids. */
	public static final int SEARCH_MENU_ITEM_ID = 1000;

	private CollapsibleMenuUtils() {
	}

	/**
	 * Adds a search item that expands into a text field showing the hint; what is typed there goes
	 * to the text watcher. Collapsing hides the keyboard and empties the field without telling the
	 * watcher.
	 */
	public static MenuItem addSearchMenuItem(Menu menu, boolean isLightTheme, final TextWatcher textWatcher, String hint) {
		final MenuItem item = menu.add(Menu.NONE, SEARCH_MENU_ITEM_ID, Menu.NONE, hint);
		item.setIcon(isLightTheme ? com.actionbarsherlock.R.drawable.abs__ic_search_api_holo_light
				: com.actionbarsherlock.R.drawable.abs__ic_search);
		// The menu gives no context: let it inflate a placeholder action view, then build the
		// text field with that view's context.
		item.setActionView(android.R.layout.simple_list_item_1);
		final Context context = item.getActionView().getContext();
		final EditText editText = new EditText(context);
		editText.setHint(hint);
		editText.setSingleLine();
		// Kept out of the menu's saved state: a rebuilt menu restoring it would send "" to the watcher as if typed.
		editText.setSaveEnabled(false);
		editText.addTextChangedListener(textWatcher);
		item.setActionView(editText);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				editText.removeTextChangedListener(textWatcher);
				editText.setText("");
				editText.addTextChangedListener(textWatcher);
				return true;
			}
		});
		return item;
	}
}
