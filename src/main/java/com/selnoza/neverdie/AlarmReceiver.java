package com.selnoza.neverdie;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Relays alarm broadcasts into NeverDieService through startWakefulService, which holds a wake
 * lock while the service starts. The action "com.selnoza.neverdie.serviceAlarm" becomes
 * "End_Interval" and "com.selnoza.neverdie.serviceFinished" becomes "Finished". Any other action
 * starts nothing.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {
	
	/*
	 * The receiver which handles alarm implementations
	 * When one intent is fed in to this receiver it must create a new
	 * one to start a new service.
	 * This receiver allows both an interval step intent and a finished
	 * intent
	 */
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AlarmReceiver", "Alarm broadcast received.");
		if(intent != null) {
			
			//fetch all the key data from intent
			//the timeToUse contains the total timeout of the period to monitor (total length of time to NeverDie)
			long timeToUse = intent.getLongExtra("timeToUse", -1);
			String rawTime = intent.getStringExtra("rawTime");
			// Missing extras arrive as -1. The finished alarm never carries initialBatt, so it is
			// always -1 on that path.
			int initialBatt = intent.getIntExtra("initialBatt", -1);
			
			//create the new Intent for passing into the service
			Intent service = new Intent(context, NeverDieService.class);
			
			//feed in the data specified by the current Intent
			service.putExtra("timeToUse", timeToUse);
			service.putExtra("rawTime", rawTime);
			service.putExtra("initialBatt", initialBatt);
			
			Log.d("AlarmReceiver", "Set up new intent with context: " + context + " and class: " + NeverDieService.class);
			
			if( intent.getAction().equals("com.selnoza.neverdie.serviceAlarm")) {
				service.setAction("End_Interval");
				Log.d("AlarmReceiver", "Continuing...");
				startWakefulService(context, service);
			} else if( intent.getAction().equals("com.selnoza.neverdie.serviceFinished")) {
				Log.d("Debug", "In finished");
				service.setAction("Finished");
				Log.d("AlarmReceiver", "Finished.");
				startWakefulService(context, service);
			}
		}
	}
}
