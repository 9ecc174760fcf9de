/*
 * Stand-in for Google Mobile Ads' AdSize, an ad service that is not rebuilt here. SMART_BANNER
 * is 32, 50 or 90 dp high by the screen's height, given in pixels for the screen's density.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
	
	public static final AdSize SMART_BANNER = new AdSize();
	
	public int getHeightInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float screenDp = metrics.heightPixels / metrics.density;
		int bannerDp = screenDp <= 400 ? 32 : (screenDp <= 720 ? 50 : 90);
		return Math.round(bannerDp * metrics.density);
	}
}
