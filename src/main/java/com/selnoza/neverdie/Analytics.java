package com.selnoza.neverdie;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/*
 This class handles Google Analytics Tracking for app analytics
 */
public class Analytics extends Application{
	
	/**
	 * This enum contains all types of trackers that can be implemented
	 * */
	public enum TrackerName {
		APP_TRACKER,	/*Tracks app-level analytics*/
		GLOBAL_TRACKER,	/*Tracks cross-app analytics*/
		E_COMMERCE_TRACKER /*Tracks e-commerce analytics*/
	}
	
	Context context = null; /*the context of the application*/
	/**
	 * Holds at most one tracker per TrackerName. Each is created on first request, then reused.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>(); /*the hashmap of tracker name->tracker object*/
	
	/**
	 * Analytics Constructor
	 * Stores the Context of the Application given by its Activity
	 * @param c the given Context
	 * */
	public Analytics(Context c) {
		// This context is handed to GoogleAnalytics.getInstance on the first getTracker call, not
		// here.
		context = c;
	}
	
	/**
	 * This retrieves the tracker associated with the given tracker type
	 * @param trackerId the tracker type to get
	 * */
	synchronized Tracker getTracker(TrackerName trackerId) {
		/*check if our given tracker already exists*/
		if(!mTrackers.containsKey(trackerId)) {
			// Only APP_TRACKER gets a real tracker. Any other name stores null, and because its
			// key is then present, every later call returns null as well.
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			Tracker tracker = null;
			
			/*Based on the given ID create that tracker*/
			if(trackerId == TrackerName.APP_TRACKER) {
				/*create the tracker with this App's Property ID*/
				tracker = analytics.newTracker("UA-00000000-0");
			}
			
			
			/*put the new ID/Tracker pair in hash map for future retrieval*/
			mTrackers.put(trackerId, tracker);
		}
		
		return mTrackers.get(trackerId);
	}
}
