/*
 * Stand-in for the ad network SDK's banner size (com.google.ads.AdSize): an ad service, not
 * rebuilt here. Only the two sizes that PBDisplayAdView picks from.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
	public static final AdSize IAB_LEADERBOARD = new AdSize();

	private AdSize() {
	}
}
