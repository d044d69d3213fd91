/*
 * Stand-in for the ad network SDK's ad request (com.google.ads.AdRequest): an ad service, not
 * rebuilt here. It carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
