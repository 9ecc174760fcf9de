package com.selnoza.neverdie;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/*
 * The help screen, opened by MainActivity on the first launch, explaining how to use NeverDie
 */
public class HelpActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.help);
		setContentView(text);
	}
}
