/*
 * Base for the Robolectric tests, driving NeverDie as the phone and the user would. Before each
 * test, newProcess uses reflection to reset the static fields that MainActivity and
 * NeverDieService keep, then posts an 80% discharging battery. launch must come before text, press
 * and pickGoal, which read the main field it sets. deliverStartedService runs the app's next
 * service start on one ServiceController kept for the whole test.
 */
package com.selnoza.neverdie;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

/*
 * What the phone does for NeverDie's tests: the battery broadcast, the launch, the picker dialogs
 * and delivering started services. Each test begins as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	
	/**
	 * Null until launch sets it; each launch replaces it with a new activity.
	 */
	MainActivity main;
	/**
	 * Built on the first delivery and then reused, so later starts in the same test reach the same
	 * service object.
	 */
	ServiceController<NeverDieService> service;
	
	@Before
	public void newProcess() throws Exception {
		// Static fields outlive a test in the same JVM, so without these resets one test could see
		// state that an earlier one left.
		forgetMainActivity();
		setStatic(NeverDieService.class, "self", null);
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}
	
	// Clears what MainActivity keeps in memory, as when its process is new.
	static void forgetMainActivity() throws Exception {
		setStatic(MainActivity.class, "dateSet", false);
		setStatic(MainActivity.class, "timeSet", false);
		setStatic(MainActivity.class, "rawTime", "");
		setStatic(MainActivity.class, "userDateTime", null);
	}
	
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// Throws NoSuchFieldException for a wrong name, which fails setup; the null receiver works
		// because the field is static.
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
	
	void battery(int level, int status) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_STATUS, status);
		// Sticky, so receivers registered later still get this state; idling the main looper lets
		// receivers already registered handle it before the method returns.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	MainActivity launch() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return main;
	}
	
	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
	
	// Taps the button with this word, as the user does.
	void press(String word) {
		// Searches only the buttons beside the status view and clicks every match; with no match
		// nothing happens.
		ViewGroup screen = (ViewGroup) main.findViewById(R.id.status).getParent();
		for(int i = 0; i < screen.getChildCount(); i++) {
			View child = screen.getChildAt(i);
			if(child instanceof Button && ((Button) child).getText().toString().equals(word))
				child.performClick();
		}
	}
	
	// Picks tomorrow at 14:05 through both dialogs.
	Calendar pickGoal() {
		Calendar goal = Calendar.getInstance();
		// Tomorrow keeps the current seconds and milliseconds, so callers compare the result only
		// to the minute.
		goal.add(Calendar.DAY_OF_MONTH, 1);
		main.findViewById(R.id.goalDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(goal.get(Calendar.YEAR), goal.get(Calendar.MONTH), goal.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.goalTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		goal.set(Calendar.HOUR_OF_DAY, 14);
		goal.set(Calendar.MINUTE, 5);
		return goal;
	}
	
	// Runs the service that the app last started, as the phone would.
	Intent deliverStartedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if(service == null)
			service = Robolectric.buildService(NeverDieService.class, started).create();
		service.withIntent(started).startCommand(0, 1);
		return started;
	}
}
