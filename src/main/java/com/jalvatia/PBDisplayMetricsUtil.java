package com.jalvatia;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen density (dpi) and layout size class of the device, for the connect call's metadata.
 */
public class PBDisplayMetricsUtil {
	private Context mContext;

	public PBDisplayMetricsUtil(Context context) {
		mContext = context;
	}

	public int getScreenDensity() {
		return mContext.getResources().getDisplayMetrics().densityDpi;
	}

	public int getScreenLayoutSize() {
		return mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
