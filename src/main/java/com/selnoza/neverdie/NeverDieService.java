package com.selnoza.neverdie;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Foreground service that, once per interval, measures the battery drop since the last alarm,
 * predicts whether the charge lasts until the goal, notifies, and re-arms the alarms. The static
 * self lets the activity and receivers reach the live instance.
 */
public class NeverDieService extends Service {
	
	//Status of NeverDie
	private String status = "Stopped"; //"Running" "Paused" "Stopped"
	public void setRunning() { status = "Running"; }
	public void setPaused() { status = "Paused"; }
	public void setStopped() { 
		status = "Stopped"; 
		AlarmManager AM = (AlarmManager) getSystemService(Context.ALARM_SERVICE); //get alarm service
		AM.cancel(pendingFinished); //cancel the pending finish alarm
	}
	public boolean getRunning() { return status == "Running"; }
	public boolean getPaused() { return status == "Paused"; }
	
	public static NeverDieService getObject() { return self; }
	
	/**
	 * Minutes since the epoch. Multiply by 60000 for AlarmManager milliseconds.
	 */
	private static long timeToUse = -1; //Goal date from scheduler, in minutes since the epoch
	private static SharedPreferences prefs; //Preferences used on NeverDie's services
	private static int interval = 30; //interval (minutes) of NeverDie notifications
	private static Intent theIntent = null; //The intent being run
	private static String rawTime = ""; //The raw time string being run
	private static NeverDieService self = null; //A self-reference to NeverDieService
	private static PendingIntent pendingIntent = null; //The next coming alarm
	private static Intent alarmIntent = null; //The intent that will send one to the broadcast receiver
	private static int initialBatt = 100; //The initial starting battery
	private static PendingIntent pendingFinished = null; //Used only when canceling the finished alarm
	
	boolean debug = false; //Toggle debug mode on and off to test
	
	private final PowerConnectionReceiver br = new PowerConnectionReceiver(); //Watches for charging state changes
	
	@Override
	public void onDestroy() {
	    // Pairs with the registration in onCreate.
	    this.unregisterReceiver(this.br);
	    setStopped();
	    super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
		// ACTION_BATTERY_CHANGED is sticky, so br also receives the current state right after
		// registering, not only later changes.
		this.registerReceiver(this.br, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); //gets application context
		
		Log.d("Debug", "Service Thread: " + Thread.currentThread().getName());
		
		
		//Create a permanent, yet non-closable notification
		String title = "NeverDie has been started...";
		String subject = "NeverDie is running...";
		String body = "Monitoring your battery usage.";
		
		Notification notification = new Notification(R.drawable.theicon, title, System.currentTimeMillis());
		//Set notification sound
		if(prefs.getBoolean("notificationSounds", true)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		} else {
			notification.sound = null;
		}
		
		//Actions performed on notification interaction
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		
		//Make this service run in the foreground through the use of a Notification Bar
		notification.setLatestEventInfo(this, subject, body, pendIntent);
		// Id 1500 is reused by doStart and the pause notice, so those replace this notification
		// instead of stacking.
		this.startForeground(1500, notification);
		

	}
	
	@SuppressLint("InlinedApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("onStartCommand", "onStartCommand called.");
		this.setRunning();
		
		//Grab hold of the power lock to keep device running in the background
		PowerManager PM = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The lock is held only while onStartCommand runs and is released at its end.
		PowerManager.WakeLock WL = PM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NeverDie Service WakeLock");
		WL.acquire();
		
		//get the intent from last service broadcast
		theIntent = intent;
		
		//set fields depending on current action
		if(intent != null) {
			Log.d("onStartCommand", "Intent action is " + intent.getAction());			
			getData();		
			if(intent.getAction().equals("Start_Service"))
			{
				doStart();
			}
			
			else if (intent.getAction().equals("End_Interval"))
			{
				doEnd();
			}	
			
			else if (intent.getAction().equals("Finished"))
			{
				Log.d("onStartCommand", "Finished. rawTime is " + rawTime);
				doFinish();
			}
		} else {
			Log.d("onStartCommand", "Intent is NULL");
		}
		WL.release();
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so its action runs again.
		return START_REDELIVER_INTENT;
		
	 }
	
	/*
	 * Fetch important information from intent data
	 */
	void getData() {
		//fetch all the key data from intent
		//the timeToUse contains the total timeout of the period to monitor (total length of time to NeverDie)
		
		//fetch time info
		timeToUse = theIntent.getLongExtra("timeToUse", -1);
		// interval is stored as a string preference, with "30" minutes as the default.
		rawTime = theIntent.getStringExtra("rawTime");
		Log.d("getData", "rawTime in intent is " + rawTime);
		
		//grab interval associated with settings
		interval = Integer.parseInt(prefs.getString("interval", "30"));
	}
	
	/*
	 * This is fired whenever the entire interval period is complete and we
	 * don't want another
	 */
	@SuppressWarnings("deprecation")
	void doFinish() {
		// Id 3 keeps the final message apart from the evaluations (1, 2) and the ongoing notice
		// (1500).
		showNotification(3,"You've made it!","You've made it to " + rawTime, "Thank you for using NeverDie!", prefs.getBoolean("notificationSounds", true) == true);
		
		//The very last activity has no more goals, no more use for it
		//This service must stop self
		cancelAlarm();
		this.stopSelf();
		
		//Update the main activity's status
		MainActivity act = MainActivity.getObject();
		if(act != null) {
			act.setStatusText("Ready");
		}
	}
	
	/*
	 * This is the function that executes on the start of every interval,
	 * called for the MainActivity Intent and by alarm intents.
	 * Start a new alarm for this current interval, and an alarm for
	 * the time the goal is reached
	 */
	public void doStart() {
		// The starting level travels in the alarm intent as initialBatt, so doEnd still gets it
		// after a restart resets the static fields.
		initialBatt = this.getBatteryPercent();
		System.out.println("Initial battery percent: " + initialBatt);
		
		int waitTime;
		if(!debug)
			waitTime = interval * 1000 * 60;
		else
			waitTime = 15 * 1000;
		
		String title = "NeverDie has been started...";
		String subject = "NeverDie is running..";
		
		Date n = new Date();
		n.setTime(n.getTime() + waitTime);
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
		String body = "Next evaluation: " + sdf.format(n);
		
		showNotification(1500, title, subject, body, false);
		
		setAlarm(waitTime);
		
		/*
		 * Add a second alarm to be run at the time the main goal is completed
		 */
		AlarmManager AM = (AlarmManager) getSystemService(Context.ALARM_SERVICE); //get alarm service
		Intent finishIntent = new Intent(this, AlarmReceiver.class);
		
		finishIntent.setAction("com.selnoza.neverdie.serviceFinished");
		finishIntent.putExtra("timeToUse", timeToUse); //put time in the service intent
		finishIntent.putExtra("rawTime", rawTime);
		
		// Request code 94 keeps this PendingIntent separate from the interval alarm (93).
		// FLAG_UPDATE_CURRENT refreshes the extras, and setting the same PendingIntent again
		// replaces the earlier alarm.
		pendingFinished = PendingIntent.getBroadcast(this, 94, finishIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Long arithmetic, e.g. 25,000,001 minutes gives 1,500,000,060,000 ms. A goal already past
		// fires at once.
		AM.set(AlarmManager.RTC_WAKEUP, timeToUse * 1000 * 60, pendingFinished);
	}
	
	
	/*
	 * When an interval runs out, check the phone's status
	 * Also gather information from theIntent
	 */
	public void doEnd() {
		//get the battery percent from last time
		initialBatt = theIntent.getIntExtra("initialBatt", -1);
		
		//Decide whether it was a good idea to run this interval
		doCalculate(initialBatt);
		
		//Start a new interval now
		doStart();
	}
	
	/*
	 * Set a new alarm for the given wait time
	 * @param waitTime the time in milliseconds to wait until this alarm will fire
	 */
	@SuppressWarnings("deprecation")
	private void setAlarm(long waitTime) {
		AlarmManager AM = (AlarmManager) getSystemService(Context.ALARM_SERVICE); //get alarm service
		alarmIntent = new Intent(this, AlarmReceiver.class);
		
		alarmIntent.setAction("com.selnoza.neverdie.serviceAlarm");
		alarmIntent.putExtra("timeToUse", timeToUse); //put time in the service intent
		alarmIntent.putExtra("rawTime", rawTime);
		alarmIntent.putExtra("initialBatt", initialBatt);
		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		pendingIntent = PendingIntent.getBroadcast(this, 93, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Calendar c = Calendar.getInstance();
		Date dateNow = c.getTime();
		long timeNow = dateNow.getTime();
		Date n = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
		Log.d("Debug", "The current time is " + sdf.format(n));
		n.setTime(timeNow + waitTime);
		Log.d("Debug", "Next calculation will complete at " + sdf.format(n));
		// Wall-clock time, and the alarm wakes the device.
		AM.set(AlarmManager.RTC_WAKEUP, timeNow + waitTime, pendingIntent);
	}
	
	/*
	 * Cancel the current intent's alarm
	 */
	void cancelAlarm() {
		AlarmManager AM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancels only the interval alarm (code 93). The finish alarm is cancelled in setStopped.
		AM.cancel(pendingIntent);
	}
	
	/*
	 * Notify the device with a notification to let them know how things are looking
	 * @param id the notification id
	 * @param title the ticker text
	 * @param subject the notification title
	 * @param body the notification text
	 * @param playSound whether to play the default sound
	 */
	void showNotification(int id, String title, String subject, String body, boolean playSound) {
		NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); //gain access to notification manager
		Notification notify = new Notification(R.drawable.theicon, title, System.currentTimeMillis()); //create a new notification and timestamp it
		Intent resultIntent = new Intent(this, MainActivity.class); //results of actions performed on notification
        PendingIntent pending = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT); //a pending intent containing result activity
        
        notify.setLatestEventInfo(this, subject, body, pending); //set the "Notification Details" shown after being clicked on
        if(playSound) {
        	notify.defaults |= Notification.DEFAULT_SOUND;
        } else {
        	notify.sound = null;
        }
        NM.cancel(id);
        NM.notify(id, notify); //notify 
	}
	
	
	/*
	 * This will return the current battery percent as an integer
	 */
	int getBatteryPercent() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Returns the raw EXTRA_LEVEL, read as a percent without EXTRA_SCALE, or -1 if absent.
		Intent batteryStatus = this.registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); //get the battery level
		
		return level;
	}
	
	/*
	 * Tasks to carry out every time an alarm is triggered.
	 * This is tied to the AlarmReceiver
	 */
	void doCalculate(int startBatt) {
		Log.d("Debug", "Entering calculateHelper");
		
		int endBatt = getBatteryPercent();
		Log.d("Debug", "Ending battery remaining: " + endBatt);
		
		/*
		 * This interval's usage is equal to the last interval's battery remaining minus
		 * the current battery remaining. This can be a percentage.
		 */
		
		float usagePerInterval = startBatt - endBatt; //in debug mode, this value is always 2
		if(debug) {
			usagePerInterval = 2;
		}
		
		//If interval usage is zero, cannot make evaluation
		if(usagePerInterval == 0) {
			String title = "Battery level unchanged!";
			String subject = "Battery level unchanged!!";
			String body = "Cannot make an evaluation this time.";
			
			showNotification(2, title, subject, body, prefs.getBoolean("notificationSounds", true) == true);
		} else { //If user is discharging, we can make an evaluation
			
			//Fetch the current time
			Calendar cal = Calendar.getInstance();
			Date dateNow = cal.getTime();
			long currTime = dateNow.getTime()/(1000 * 60);
			
			//Fetch the goal time
			Date goalDate = new Date();
			goalDate.setTime(timeToUse * 1000 * 60);
			
			Log.d("Debug", "The current time is " + cal.getTime() + " which is " + currTime + " minutes.");
			Log.d("Debug", "The goal time is " + goalDate.getTime() + " which is " + timeToUse + " minutes.");
			
			//All times have been converted to minutes
			long timeToPass = timeToUse - currTime; 
			Log.d("Debug", "Leaving a difference of " + timeToPass + " minutes");
			
			// Once the goal time has passed, no evaluation is shown.
			if(timeToPass > 0) { //If there is still time left
				//calculate how long will be required to complete the remaining time, based on usage
				
				float intervalsUntilTime = (float)timeToPass/interval; //=(60 minutes / 30 minute intervals) = 2 intervals
				
				float predictedUsage = usagePerInterval * intervalsUntilTime; //=(each interval uses 1%) * (2 intervals) = 2% usage
				
				float amtIntervals = endBatt / usagePerInterval; //=(88% remaining / 1% usage) = 88 intervals
				
				float minsUntilDeath = interval * amtIntervals; //=(30 minute interval * 88) = 2640 minutes --> 44 hours
				
				long msUntilDeath = (long)(minsUntilDeath * 60000); //= 158400000 milliseconds
				
				Date dieTime = new Date(cal.getTimeInMillis() + msUntilDeath); //predicted time the battery runs out
				
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd hh:mm a");
				String predDeath = sdf.format(dieTime);
				
				
				// ----------- NOTIFICATION CONFIGURATION ----------------------
				
				if(predictedUsage >= endBatt) { //If we will run out before the goal time
					
					String title = "You're using too much battery!";
					String subject = "Charge or decrease usage!";
					String body;
					// notificationMode "1" shows the percentages; any other value shows the
					// predicted empty time.
					if(Integer.parseInt(prefs.getString("notificationMode", "1")) == 1) {
						body = "Predicted use: " + predictedUsage + "% Remaining: " + endBatt + "%"; 
					} else {
						body = "Predicted death: " + predDeath;
					}

					showNotification(1, title, subject, body, prefs.getBoolean("notificationSounds", true) == true);
				} else { //If we will make it to the goal time
					
					String title = "You're going to make it!";
					String subject = "You're doing great!";
					String body;
					if(Integer.parseInt(prefs.getString("notificationMode", "1")) == 1) {
						body = "Predicted use: " + predictedUsage + "% Remaining: " + endBatt + "%";
					} else {
						body = "Predicted death: " + predDeath;
					}
					
					showNotification(2, title, subject, body, prefs.getBoolean("notificationSounds", true) == true);
				}
				

				
				Log.d("Debug", "Leaving calculateHelper");
			}
			
		}
		
		
	}
	
}
