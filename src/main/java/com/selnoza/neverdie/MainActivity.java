package com.selnoza.neverdie;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {

	/**
	 * The main class of the NeverDie application, providing access to its
	 * services and settings. This class is a subclass of Activity.
	 *
	 */
	
	//Fields
	private static long timeToUse = -1; //Goal date chosen by user, in minutes since the epoch
	private static String rawTime = ""; //The raw time chosen by the user, used for TimeSetListener
	private static Intent svcIntent = null; //The intent used to repeatedly feed in information to the implemented Service
	private static Calendar cal = null; //The generic Calendar object
	private static boolean dateSet = false; //true when the date has been set
	private static boolean timeSet = false; //true when the time has been set
	private static SharedPreferences prefs = null; //The preferences used to store NeverDie data
	private static Date userDateTime = null; //The user-chosen date and time in form of Java Date
	private static Tracker tracker = null; //The Google Analytics Device Tracker
	private static int timesClicked = 0; //The number of times the main View has been clicked
	private InterstitialAd ad = null; //Used for Google AdMob
	private static MainActivity self = null; //A static self-reference to MainActivity
	
	//Return an object of the MAIN ACTIVITY (used to update progress/widgets in main activity from service)
	public static MainActivity getObject() {
		return self;
	}
	
	
	//Allow user to choose time
	TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// cal is shared with onDateSet, so date and time picked in either order end up in one
			// Calendar. Seconds and milliseconds keep whatever Calendar.getInstance gave.
			timeSet = true; //set to true
			Log.d("TimeSetListener", "Time has been set.");
			if(cal == null)
				cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			
			// The 12-hour form, e.g. "02:05 PM", is both displayed and stored as rawTime, which
			// later appears in the finish notification.
			String dateFormat = "hh:mm a"; //defines the format we want the displayed time in
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US); //define the format of the SDF
			
			EditText timeField = findViewById(R.id.goalTime); //time of date to display
			
			rawTime = sdf.format(cal.getTime()); //set the rawTime variable to match EditText value
			Log.d("TimeSetListener", "Set rawTime to " + rawTime);
			timeField.setText(rawTime); //set the date of the field to be the date that was set
			// The status line changes only once both pickers have been used.
			if(dateSet) {
				checkAndUpdate();
				
				if(timesClicked % 4 == 0) {
					timesClicked++;
				}
			}
			
			// A running service keeps the timeToUse it was started with, so new picks do not reach
			// it until it is restarted.
			NeverDieService svc = NeverDieService.getObject();
			if(svc != null && svc.getRunning()) {
				Toast.makeText(getApplicationContext(), "You must restart NeverDie for this change to take effect.", Toast.LENGTH_SHORT).show();
			}
			
		}
	};
	
	//Allow user to choose date
	DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			dateSet = true; //set true for detection
			Log.d("DateSetListener", "Date has been set.");
			
			if(cal == null)
				cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			String dateFormat = "MM-dd-yyyy"; //defines the format we want the displayed date in
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
			
			EditText dateField = findViewById(R.id.goalDate);
			
			dateField.setText(sdf.format(cal.getTime())); //set date field to the new date
			if(timeSet) {
				checkAndUpdate();	
				
				if(timesClicked % 6 == 0) {
					timesClicked++;
				}
			}
			
			NeverDieService svc = NeverDieService.getObject();
			if(svc != null && svc.getRunning()) {
				Toast.makeText(getApplicationContext(), "You must restart NeverDie for this change to take effect.", Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	private void setupBanner() {
		AdView adView = this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        int heightPixels = AdSize.SMART_BANNER.getHeightInPixels(this);
        
	}
	
	/**
	 * A running or paused service overrides "Ready"/"Not ready" and refills both fields from
	 * userDateTime and rawTime. The screen then shows the goal the service was started with, not
	 * the last picks. userDateTime must be non-null on that path.
	 */
	private void checkAndUpdate() {
		if(dateSet && timeSet) {
			setStatusText("Ready");
		} else {
			setStatusText("Not ready");
		}
		
		NeverDieService svc = NeverDieService.getObject();
		if(svc != null) {
			if(svc.getRunning() || svc.getPaused()) {
				if(svc.getRunning()) {
					setStatusText("Running");
				} else if(svc.getPaused()) {
					setStatusText("Paused");
				}
				
				EditText time = findViewById(R.id.goalTime);
				time.setText(rawTime);
				EditText date = findViewById(R.id.goalDate);
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
				date.setText(sdf.format(userDateTime));
				cal.setTime(userDateTime);
			}
		}
		
	}

	//When the Activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); //run normal functions
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity1); //edit activity1.xml to set up the layout
		this.setTitle("NeverDie");
		cal = Calendar.getInstance();
		prefs = this.getSharedPreferences("NeverDie Data", Context.MODE_PRIVATE);
		svcIntent = new Intent(getApplicationContext(), NeverDieService.class); //svcIntent is first instantiation of NeverDieService
		self = this;
		
		//Display helpful message on first run of program
		if(!prefs.getBoolean("firstRunDone", false)) {
			// The flag is saved before help opens, so help appears only on the first launch even
			// if the user leaves it early.
			prefs.edit().putBoolean("firstRunDone", true).apply();
			Intent helpIntent = new Intent(this, HelpActivity.class);
			this.startActivity(helpIntent);
		}
		
		//Initiate a new tracker for this device and send information
		tracker = new Analytics(this).getTracker(Analytics.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.setScreenName("NeverDie");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		
		setupBanner();
		
		// When the activity is recreated while the service runs, the goal is restored from prefs.
		// 0 means no goal was ever saved.
		NeverDieService svc = NeverDieService.getObject();
		if(svc != null && svc.getRunning() == true) {
			if(prefs.getLong("userDateTime", 0) != 0) {
				userDateTime = new Date();
				userDateTime.setTime(prefs.getLong("userDateTime", 0));
				dateSet = true;
				timeSet = true;
			}
			
			if(prefs.getString("rawTime", "") != "") {
				rawTime = prefs.getString("rawTime", "");
			}
		}
		
		checkAndUpdate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setupBanner();
		checkAndUpdate();
	}
	
	//What to do when the "Start" button is clicked
	public void startService(View arg0) {
		NeverDieService svc = NeverDieService.getObject();
		// Starts only when no service exists or it is neither running nor paused.
		if( svc==null || (svc!=null && !svc.getRunning() && !svc.getPaused())) {
			
			if(dateSet && timeSet) {
			
				//Check if phone is already charging
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				boolean isCharging = false;
				// With a null receiver this returns the sticky ACTION_BATTERY_CHANGED intent and
				// registers nothing. A full battery still on the charger counts as charging.
				Intent batteryStatus = this.registerReceiver(null, ifilter);
		        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL){
		        	isCharging =  true;
		        } else {
		        	isCharging = false;
		        }
				
				if(!isCharging) {
					userDateTime = cal.getTime();
					
					//Divide by 60000 to get how many MINUTES this is
					timeToUse = (userDateTime.getTime()/60000);
					SharedPreferences.Editor editor;
					editor = prefs.edit();
					editor.putString("rawTime", rawTime);
					
					//Save user-chosen date and time
					editor.putLong("userDateTime", userDateTime.getTime());
					editor.apply();
					
					svcIntent.setAction("Start_Service"); //set action of service intent to "Start_Service"
					svcIntent.putExtra("timeToUse", timeToUse); //put time in the service intent
					svcIntent.putExtra("rawTime", rawTime);
					Log.d("Debug", "Put rawTime(" + rawTime + ") into intent");
					this.startService(svcIntent); //start service
					
					setStatusText("Running");
				} else {
					Toast.makeText(this, "Your phone is charging!", Toast.LENGTH_SHORT).show();
				}
				
				
			} else {
				Toast.makeText(this, "Please choose a date and time.", Toast.LENGTH_SHORT).show();
			}
			
		} else {
			Toast.makeText(this, "NeverDie is already running.", Toast.LENGTH_SHORT).show();
		}
		
		//Track user starting service
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("Actions")
				.setAction("Button Click")
				.setLabel("Start Service")
				.build());
	}
	
	//What to do when the "Stop" button is clicked
	public void stopService(View arg0) {
		NeverDieService svc = NeverDieService.getObject();
		if(svc != null && (svc.getRunning() || svc.getPaused())) {
			Toast.makeText(this, "NeverDie stopped.", Toast.LENGTH_SHORT).show();
			// cancelAlarm removes the interval alarm and setStopped the finish alarm. onDestroy
			// calls setStopped again.
			svc.cancelAlarm();
			svc.setStopped();
			this.stopService(svcIntent);
			
			//if both options selected, reset status to "Ready" since both fields have data in them
			if(dateSet && timeSet) {
				setStatusText("Ready");
			} else {
				setStatusText("Not ready");
			}
			
		} else {
			Toast.makeText(this, "NeverDie is not running.", Toast.LENGTH_SHORT).show();
		}
	}

	//What to do when the "Settings" button is clicked
	public void openSettings(View arg0) {
		Intent i = new Intent(this, Settings.class);
		this.startActivity(i);
	}
	
	public void onTimeClick(View arg0) {
		// Both dialogs open at the current time, not at the previous pick. The false argument
		// selects the 12-hour picker.
		Calendar c = Calendar.getInstance();
		new TimePickerDialog(this, time, 
				c.get(Calendar.HOUR_OF_DAY), 
				c.get(Calendar.MINUTE), false).show();
	}
	
	public void onDateClick(View arg0) {
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, date,
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	public void setStatusText(String text) {
		TextView status = findViewById(R.id.status);
		if(status != null) {
			status.setText(text);
		}
	}
}
