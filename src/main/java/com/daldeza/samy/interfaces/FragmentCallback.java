/*
 * Lets a caller ask its implementer to switch to a fragment under a tag.
 */
package com.daldeza.samy.interfaces;

import android.support.v4.app.Fragment;

public interface FragmentCallback {
	public void changeFragment(Fragment fragment, String tag);
}
