/*
 * Tests NeverDieService and AlarmReceiver through the alarms, notifications and battery broadcasts
 * a phone would deliver, mostly after start() has picked a goal, pressed Start and run the
 * service. Alarms are found by the action saved in their PendingIntent. fire sends an alarm to
 * AlarmReceiver and runs the service start it requests. The asserts tie notification IDs to
 * outcomes: 1500 carries the status, 1 too much use, 2 on track or unchanged, and 3 reaching the
 * goal.
 */
package com.selnoza.neverdie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

public class NeverDieServiceTest extends AppTest {
	
	static final String INTERVAL = "com.selnoza.neverdie.serviceAlarm";
	static final String FINISHED = "com.selnoza.neverdie.serviceFinished";
	
	Application app = RuntimeEnvironment.getApplication();
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	
	// Picks the goal, presses Start and runs the service it starts.
	Calendar start() {
		launch();
		Calendar goal = pickGoal();
		press("Start");
		deliverStartedService();
		return goal;
	}
	
	/**
	 * Returns the first scheduled alarm with this action, or null when none is set; the pause test
	 * relies on that null.
	 */
	ScheduledAlarm alarm(String action) {
		for(ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if(action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		}
		return null;
	}
	
	// Fires the alarm to AlarmReceiver and runs the service start that it asks for.
	Intent fire(String action) {
		// Idling lets AlarmReceiver handle the alarm before the service start it asked for is
		// taken and run.
		alarms.fireAlarm(alarm(action));
		shadowOf(Looper.getMainLooper()).idle();
		return deliverStartedService();
	}
	
	int intervalStartLevel() {
		return shadowOf(alarm(INTERVAL).operation).getSavedIntent().getIntExtra("initialBatt", -1);
	}
	
	String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
	
	Notification shown(int id) {
		return shadowOf(notifications).getNotification(id);
	}
	
	@Test
	public void serviceStartNotifiesAndSetsBothAlarms() {
		long before = System.currentTimeMillis();
		Calendar goal = start();
		assertEquals("NeverDie has been started...", shadowOf(service.get()).getLastForegroundNotification().tickerText);
		assertTrue(text(shown(1500)).startsWith("Next evaluation: "));
		long interval = alarm(INTERVAL).getTriggerAtMs();
		// The first evaluation is due 30 minutes after start; bounding it by the clock before and
		// after allows for the time spent in start().
		assertTrue(interval >= before + 30 * 60000 && interval <= System.currentTimeMillis() + 30 * 60000);
		// The goal alarm fires at the goal's whole minute, so 14:05:37.250 tomorrow triggers at
		// 14:05:00.000.
		assertEquals(goal.getTimeInMillis() / 60000 * 60000, alarm(FINISHED).getTriggerAtMs());
	}
	
	@Test
	public void intervalAlarmEvaluatesAndArmsTheNext() {
		start();
		battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Intent evaluation = fire(INTERVAL);
		assertEquals("End_Interval", evaluation.getAction());
		// The evaluation carries 80, the level when the interval began, while the battery now
		// reads 70; the next interval then records 70.
		assertEquals(80, evaluation.getIntExtra("initialBatt", -1));
		assertEquals("You're using too much battery!", shown(1).tickerText);
		assertEquals(70, intervalStartLevel());
	}
	
	@Test
	public void finishAlarmSaysMadeItAndStops() {
		start();
		assertEquals("Finished", fire(FINISHED).getAction());
		// The title uses the rawTime text the service was started with; the service then stops
		// itself and the screen returns to Ready.
		assertEquals("You've made it to 02:05 PM", shown(3).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals("Ready", text(R.id.status));
	}
	
	@Test
	public void chargingPausesAndUnpluggingResumesOnlyOnChange() {
		start();
		battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals("Paused", text(R.id.status));
		assertEquals("NeverDie paused...", shown(1500).tickerText);
		assertNull(alarm(INTERVAL));
		notifications.cancelAll();
		battery(90, BatteryManager.BATTERY_STATUS_CHARGING);
		// After clearing notifications, a higher level while still charging posts no new status,
		// so only a change of charging state notifies.
		assertNull(shown(1500));
		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals("Paused", text(R.id.status));
		battery(75, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("Running", text(R.id.status));
		// Unplugging resumes with a new interval starting at the current 75, and a later drop
		// while discharging leaves that start level alone.
		assertEquals(75, intervalStartLevel());
		battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(75, intervalStartLevel());
	}
	
	@Test
	public void reopeningShowsRunningGoal() throws Exception {
		start();
		String date = text(R.id.goalDate);
		// Clears MainActivity's statics as a new process would; the relaunched screen still shows
		// Running and the goal, which the cleared fields cannot supply.
		forgetMainActivity();
		launch();
		assertEquals("Running", text(R.id.status));
		assertEquals(date, text(R.id.goalDate));
		assertEquals("02:05 PM", text(R.id.goalTime));
	}
	
	@Test
	public void evaluationOutcomesAndNotificationModes() {
		// Stored as the string "60" before start() so that the service uses it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("interval", "60").apply();
		start();
		Intent evaluation = shadowOf(alarm(INTERVAL).operation).getSavedIntent();
		// The battery stays at 80 from setup, so the starting levels 80, 81 and 90 mean no use, 1
		// point used and 10 points used.
		evaluate(evaluation, 80);
		assertEquals("Battery level unchanged!", shown(2).tickerText);
		evaluate(evaluation, 81);
		assertEquals("You're going to make it!", shown(2).tickerText);
		assertTrue(text(shown(2)).matches("Predicted use: [0-9.]+% Remaining: 80%"));
		evaluate(evaluation, 90);
		assertEquals("You're using too much battery!", shown(1).tickerText);
		assertTrue(text(shown(1)).startsWith("Predicted use: "));
		// Mode "2" switches the text from predicted use to predicted death.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notificationMode", "2").apply();
		evaluate(evaluation, 90);
		assertTrue(text(shown(1)).startsWith("Predicted death: "));
	}
	
	// Runs an interval evaluation that started at initialBatt, with the battery now at 80.
	void evaluate(Intent alarm, int initialBatt) {
		alarm.putExtra("initialBatt", initialBatt);
		// Calls AlarmReceiver directly with the saved intent instead of firing the alarm, then
		// runs the service start it requests.
		new AlarmReceiver().onReceive(app, alarm);
		deliverStartedService();
	}
	
	@Test
	public void alarmReceiverStartsNothingForAnotherAction() {
		new AlarmReceiver().onReceive(app, new Intent("com.selnoza.neverdie.other"));
		assertNull(shadowOf(app).getNextStartedService());
	}
	
	@Test
	public void analyticsKeepsOneTrackerPerNameAndNoneButTheApps() {
		Analytics analytics = new Analytics(app);
		assertNotNull(analytics.getTracker(Analytics.TrackerName.APP_TRACKER));
		// Repeated requests for APP_TRACKER return the same object; GLOBAL_TRACKER is asked for
		// twice to show that asking does not create one.
		assertSame(analytics.getTracker(Analytics.TrackerName.APP_TRACKER), analytics.getTracker(Analytics.TrackerName.APP_TRACKER));
		assertNull(analytics.getTracker(Analytics.TrackerName.GLOBAL_TRACKER));
		assertNull(analytics.getTracker(Analytics.TrackerName.GLOBAL_TRACKER));
	}
}
