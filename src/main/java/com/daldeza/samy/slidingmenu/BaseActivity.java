package com.daldeza.samy.slidingmenu;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Activity with a sliding menu behind its content. setContentView sets the content and
 * setBehindContentView the menu; both may be called at any time after onCreate, and again. The
 * action bar's home button opens and closes the menu.
 */
public class BaseActivity extends SherlockFragmentActivity {

	private final int titleRes;
	private SlidingMenu slidingMenu;

	/**
	 * The system builds activities with a no-argument constructor, so a subclass must have one
	 * that passes its title resource here.
	 */
	public BaseActivity(int titleRes) {
		this.titleRes = titleRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(titleRes);
		slidingMenu = new SlidingMenu(this);
		// The sliding menu is the window's content for good; the layouts go inside it.
		super.setContentView(slidingMenu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with slidingMenu as parent but not attached, so the layout's root parameters
		// are kept. Before onCreate slidingMenu is null.
		slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			slidingMenu.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
