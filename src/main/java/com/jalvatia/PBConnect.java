package com.jalvatia;

import android.app.Activity;
import android.util.Log;

/**
 * PBConnect is a singleton class. You must call the static method
 * PBConnect.requestPBConnect before using any other PBConnect method. This
 * starts and sets up the PBConnect object. Once this object is set up, you
 * should be able to call getPBConnectInstance() from any class and invoke
 * other methods from this object.
 * 
 */
public final class PBConnect {
	public static final String JALVATIA_CONNECT = "PBConnect";	

	private static PBConnect jalvatiaConnectInstance = null;
	private String mAdMobId = null;	
	private static PBDisplayAd jalvatiaDisplayAd = null;	
	
	
	/**
	 * PBConnect constructor -- you should never need to call this method
	 * directly. Instead, call requestPBConnect
	 * 
	 * @param ctx
	 *            current context
	 * @param appID
	 *            This is the Application ID for your application
	 * @param adMobID the admob id
	 */
	private PBConnect(Activity ctx, String appID, String adMobID) {
		mAdMobId = adMobID;
		PBConnectCore.requestPBConnect(ctx, appID);
	}

	/**
	 * This is the only constructor you should call externally. Only the first
	 * call creates the instance; later calls are ignored.
	 * 
	 * @param ctx
	 *            the current context
	 * @param appID
	 *            This is the Application ID for your application
	 * @param adMobID the admob id
	 */
	public static void requestPBConnect(Activity ctx, String appID,
			String adMobID) {
		// Later calls keep the first instance, so a different appID or adMobID passed afterwards
		// has no effect.
		if (jalvatiaConnectInstance == null) {
			jalvatiaConnectInstance = new PBConnect(ctx, appID, adMobID);
			// Created after the PBConnect constructor, so PBConnectCore is already set up when the
			// PBDisplayAd constructor fetches switching settings with its app ID.
			jalvatiaDisplayAd = new PBDisplayAd(ctx);
		}
	}

	/**
	 * @return returns the currently used instance of PBConnect if available, if
	 *         not then it returns null
	 */
	public static PBConnect getPBConnectInstance() {
		
		// Still returns null after logging, so callers must check the result.
		if (jalvatiaConnectInstance == null) {
			Log.e(JALVATIA_CONNECT,"----------------------------------------");
			Log.e(JALVATIA_CONNECT,"ERROR -- call requestPBConnect before any other PB methods");
			Log.e(JALVATIA_CONNECT,"----------------------------------------");
			
		}
		return jalvatiaConnectInstance;
	}

	/**
	 * Instantiates a display ad object
	 * @param adSize the display ad size
	 * @param name the display ad name
	 * @param request the request flag
	 * @param notifier the notifier object
	 */
	public void getDisplayAd(String adSize, String name, boolean request, PBDisplayAdNotifier notifier) {		
		// jalvatiaDisplayAd is static and set together with the instance, so every caller shares
		// one display ad object.
		jalvatiaDisplayAd.getDisplayAd(adSize, name, notifier, mAdMobId, request);		
	}

	
	/**
	 * Instantiates a display ad object with an empty ad name
	 * @param adSize the display ad size
	 * @param request the request flag
	 * @param notifier the notifier object
	 */
	public void getDisplayAd( String adSize, boolean request, PBDisplayAdNotifier notifier) {		
		// The empty name still adds "&adname=" with no value to the request URL.
		jalvatiaDisplayAd.getDisplayAd( adSize,"", notifier, mAdMobId, request);		
	}

	
	public void updateSwitching() {		
		jalvatiaDisplayAd.updateSwitching();		
	}

	
}
