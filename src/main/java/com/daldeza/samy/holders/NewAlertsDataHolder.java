/*
 * Holds a header-bar logo bitmap, a title, a new flag and a key of caller-chosen type K, each
 * readable and replaceable through a getter and setter.
 */
package com.daldeza.samy.holders;

import android.graphics.Bitmap;

public class NewAlertsDataHolder<K> {
	Bitmap headerBarLogo;
	String title;
	boolean isNew;
	K key;

	/**
	 * Leaves key null; it can be set later through setKey.
	 */
	public NewAlertsDataHolder(Bitmap headerBarLogo, String title,
			boolean isNew) {
		super();
		this.headerBarLogo = headerBarLogo;
		this.title = title;
		this.isNew = isNew;
	}
	public NewAlertsDataHolder(Bitmap headerBarLogo, String title,
			boolean isNew, K key) {
		super();
		this.headerBarLogo = headerBarLogo;
		this.title = title;
		this.isNew = isNew;
		this.key = key;
	}

	public Bitmap getHeaderBarLogo() {
		return headerBarLogo;
	}

	public void setHeaderBarLogo(Bitmap headerBarLogo) {
		this.headerBarLogo = headerBarLogo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Paired with setNew as the bean-style accessors for the boolean field.
	 */
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}
	
	
}
