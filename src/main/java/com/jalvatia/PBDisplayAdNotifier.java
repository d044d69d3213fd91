package com.jalvatia;

import android.view.View;

/**
 * Callbacks of a display ad request; PBDisplayAdView calls them as its banner is shown, fails,
 * hides or updates.
 */
public interface PBDisplayAdNotifier {
	public void getDisplayAdResponse(View view);

	public void getDisplayAdResponseFailed(String error);

	public void getDisplayAdHide();

	public void getDisplayAdUpdate();
}
