/*
 * Stand-in for Google Mobile Ads' InterstitialAd, an ad service that is not rebuilt here.
 * MainActivity only declares a field of this type, so it has no members.
 */
package com.google.android.gms.ads;

public class InterstitialAd {
}
