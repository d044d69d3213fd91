/*
 * Stand-in for the ad network SDK's banner view (com.google.ads.AdView): an ad service, not
 * rebuilt here. A plain, empty View that PBDisplayAdView can add; loadAd fetches and shows nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
