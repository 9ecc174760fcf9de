package com.selnoza.neverdie;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

/*
 * Starts NeverDie with Robolectric as the phone: AppTest posts the battery state as the sticky
 * ACTION_BATTERY_CHANGED broadcast, then this launches MainActivity and prints what the screen
 * shows and the activity it opened next. Run with: mvn -q test -Dtest=Launch
 */
public class Launch extends AppTest {
	
	@Test
	public void start() {
		launch();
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
