package com.jalvatia;

/**
 * Banner sizes, sent as the size= value of the display ad request.
 */
public class PBDisplayAdSize {
	public static final String PB_AD_BANNERSIZE_320X50 = "320x50";
	public static final String PB_AD_BANNERSIZE_728X90 = "728x90";
}
