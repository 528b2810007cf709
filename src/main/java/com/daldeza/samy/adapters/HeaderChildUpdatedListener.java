/*
 * Declares a single no-argument callback, onHeaderChildUpdated, for listeners to implement.
 */
package com.daldeza.samy.adapters;

public interface HeaderChildUpdatedListener {
	void onHeaderChildUpdated();
}
