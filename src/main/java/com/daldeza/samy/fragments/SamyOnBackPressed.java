/*
 * Back-press callback for fragments; both base fragments implement it as a no-op.
 */
package com.daldeza.samy.fragments;

public interface SamyOnBackPressed {
	public void onBackPressed();
}
