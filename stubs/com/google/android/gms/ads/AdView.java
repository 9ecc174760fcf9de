/*
 * Stand-in for Google Mobile Ads' AdView, an ad service that is not rebuilt here: a plain view
 * that the layout inflates and that shows no ad. loadAd only logs the request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void loadAd(AdRequest request) {
		Log.d("AdView", "Ad requested; this stand-in shows none.");
	}
}
