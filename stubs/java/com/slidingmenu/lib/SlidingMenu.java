// Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu (outside library, served by no
// registry): a view holding a menu behind the content; showing the menu slides the content aside.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/** A swipe from the left edge of the content opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** No swipe opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout behind;
	private final FrameLayout above;
	/** Width of the content left in view while the menu shows. */
	private final int behindOffset;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean menuShowing = false;

	public SlidingMenu(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		behindOffset = (int) (60 * density);
		behind = new FrameLayout(context);
		behind.setVisibility(INVISIBLE);
		LayoutParams behindParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		behindParams.rightMargin = behindOffset;
		addView(behind, behindParams);
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Replaces the content (the view above the menu). */
	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	/** Replaces the menu (the view behind the content). */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	/** The mode is kept but not acted on: the menu opens and closes only through the calls below. */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		menuShowing = true;
		slide(true);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		menuShowing = false;
		slide(animate);
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** Moves the content to where the menu state puts it; the menu is hidden once the content covers it. */
	private void slide(boolean animate) {
		float x = menuShowing ? getWidth() - behindOffset : 0;
		above.animate().cancel();
		if (menuShowing) {
			behind.setVisibility(VISIBLE);
		}
		if (animate) {
			above.animate().translationX(x).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					hideMenuBehindContent();
				}
			});
		} else {
			above.setTranslationX(x);
			hideMenuBehindContent();
		}
	}

	private void hideMenuBehindContent() {
		if (!menuShowing) {
			behind.setVisibility(INVISIBLE);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		slide(false);
	}
}
