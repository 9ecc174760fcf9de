package com.selnoza.neverdie;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/*
 * Starts NeverDie with Robolectric as the phone: posts the battery state as the sticky
 * ACTION_BATTERY_CHANGED broadcast, launches MainActivity and prints what the screen shows and
 * the activity it opened next. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	
	@Test
	public void launch() {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("NeverDie main screen:");
		print(main.findViewById(android.R.id.content));
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		System.out.println("Opened next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
	}
	
	private void print(View view) {
		if(view instanceof TextView) {
			TextView text = (TextView) view;
			String name = view.getId() == View.NO_ID ? "button" : view.getResources().getResourceEntryName(view.getId());
			System.out.println("  " + name + ": " + text.getText() + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
		} else if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
