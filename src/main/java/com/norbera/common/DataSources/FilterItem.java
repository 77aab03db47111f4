/*
 * Holds one entry of a filter drawer: a fixed id, title, drawable and type, plus mutable active,
 * count and enabled state.
 */
package com.norbera.common.DataSources;

import android.support.annotation.DrawableRes;

public class FilterItem {
	public enum Type {
		MENU,
		PRIMARY,
		SECONDARY,
		META
	}
	public final String mId;
	public final String mTitle;
	@DrawableRes
	public final int mDrawable;
	public boolean mActive;
	public final Type mType;
	public int mCount;
	public boolean bEnabled = true;

	public FilterItem(String id, String title, @DrawableRes int drawable, Type type) {
		mId = id;
		mTitle = title;
		mDrawable = drawable;
		mType = type;
		// The count starts at -1 until a caller sets it.
		mCount = -1;
	}

	public void toggle() {
		mActive = !mActive;
	}

	public void disable() {
		bEnabled = false;
	}

	public void enable() {
		bEnabled = true;
	}
}
