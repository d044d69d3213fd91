/*
 * Holds one app's label, icon and package name, set once in the constructor and read through
 * getters. LoadDataAsyncTask builds these objects and BrowseRunningAppAdapter shows the label and
 * icon.
 */
package com.calvetec.optimization.specialist.tool;

import android.graphics.drawable.Drawable;

/**
 * A running app as the power-saving list shows it.
 */
public class RunningAppInfo {
	private String mAppLabel;
	private Drawable mAppIcon;
	private String mPkgName;

	public RunningAppInfo(String appLabel, Drawable appIcon, String pkgName) {
		mAppLabel = appLabel;
		mAppIcon = appIcon;
		mPkgName = pkgName;
	}

	public String getAppLabel() {
		return mAppLabel;
	}

	public Drawable getAppIcon() {
		return mAppIcon;
	}

	public String getPkgName() {
		return mPkgName;
	}
}
