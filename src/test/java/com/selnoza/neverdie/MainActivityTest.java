/*
 * Tests the main screen as the user meets it: help on the first launch only, the goal pickers, the
 * checks Start and Stop make before acting, the service intent Start sends, and the Settings and
 * Help screens. Each test begins from AppTest's reset state.
 */
package com.selnoza.neverdie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainActivityTest extends AppTest {
	
	@Test
	public void firstLaunchOnlyOpensHelp() {
		launch();
		assertEquals("Not ready", text(R.id.status));
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A second launch opens nothing, so whatever records the first launch survives a new
		// activity and is not among the statics AppTest resets.
		launch();
		assertNull(shadowOf(main).getNextStartedActivity());
	}
	
	@Test
	public void pickingDateAndTimeFillsFieldsAndReadies() {
		launch();
		Calendar goal = pickGoal();
		// The date shows as month-day-year, and 14:05 shows in 12-hour form.
		assertEquals(new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(goal.getTime()), text(R.id.goalDate));
		assertEquals("02:05 PM", text(R.id.goalTime));
		assertEquals("Ready", text(R.id.status));
		press("Start");
		deliverStartedService();
		// Picking a goal again while the service runs brings the restart toast.
		pickGoal();
		assertEquals("You must restart NeverDie for this change to take effect.", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void startRefusesWithoutGoalWhileChargingAndWhenRunning() {
		launch();
		press("Start");
		assertEquals("Please choose a date and time.", ShadowToast.getTextOfLatestToast());
		pickGoal();
		battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
		press("Start");
		assertEquals("Your phone is charging!", ShadowToast.getTextOfLatestToast());
		// Clearing toasts makes the next check prove that a full battery is refused too, not just
		// the earlier charging state.
		ShadowToast.reset();
		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		press("Start");
		assertEquals("Your phone is charging!", ShadowToast.getTextOfLatestToast());
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		press("Start");
		deliverStartedService();
		// With the service delivered, Start only toasts; the null below shows no second start was
		// requested, since deliverStartedService already took the first.
		press("Start");
		assertEquals("NeverDie is already running.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
	
	@Test
	public void startStartsServiceWithGoal() {
		launch();
		Calendar goal = pickGoal();
		press("Start");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NeverDieService.class.getName(), started.getComponent().getClassName());
		assertEquals("Start_Service", started.getAction());
		// timeToUse is the goal in whole minutes since the epoch; integer division drops the
		// seconds, so 1,000,000,123,456 ms gives 16,666,668.
		assertEquals(goal.getTimeInMillis() / 60000, started.getLongExtra("timeToUse", -1));
		assertEquals("02:05 PM", started.getStringExtra("rawTime"));
		assertEquals("Running", text(R.id.status));
	}
	
	@Test
	public void stopRefusesWhenNotRunningAndStopsService() {
		launch();
		press("Stop");
		assertEquals("NeverDie is not running.", ShadowToast.getTextOfLatestToast());
		pickGoal();
		press("Start");
		deliverStartedService();
		press("Stop");
		// Stop clears the running flag on the live service object and asks the system to stop the
		// service.
		assertFalse(NeverDieService.getObject().getRunning());
		assertEquals(NeverDieService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals("Ready", text(R.id.status));
	}
	
	@Test
	public void settingsOpensWithItsThreeKeys() {
		launch();
		// Consumes the help screen's start from this first launch, so the next started activity is
		// the one Settings opens.
		shadowOf(main).getNextStartedActivity(); // the help screen
		press("Settings");
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), opened.getComponent().getClassName());
		PreferenceActivity settings = Robolectric.buildActivity(Settings.class, opened).setup().get();
		for(String key : new String[] {"interval", "notificationSounds", "notificationMode"}) {
			// The key is the failure message, so a failure names the missing preference.
			assertTrue(key, settings.findPreference(key) != null);
		}
	}
	
	@Test
	public void helpShowsHowToUse() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The first child of the content frame is the TextView that HelpActivity sets as its whole
		// view.
		TextView shown = (TextView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shown.getText().toString().contains("Press Start"));
	}
}
