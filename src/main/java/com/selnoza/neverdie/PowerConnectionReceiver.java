/*
 * Toggles the running NeverDieService between running and paused as battery broadcasts arrive.
 * Charging while running cancels the interval alarm, replaces the foreground notification (same id
 * 1500) with a paused message and marks the service paused; unplugging while paused marks it
 * running and restarts an interval through doStart.
 */
package com.selnoza.neverdie;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

/*
 * This receiver is used to detect when the phone starts and stops charging
 */
public class PowerConnectionReceiver extends WakefulBroadcastReceiver {

	@Override
	    public void onReceive(Context context, Intent intent) {
	        boolean isCharging = false;
	        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	        // A full battery still on the charger counts as charging; a missing status extra (-1)
	        // counts as not charging.
	        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
	            isCharging =  true;
	        
	        //If not charging, SHOW RUNNING
	        //If charging, SHOW PAUSED
	        NeverDieService svc = NeverDieService.getObject();
	        if(svc != null) {
	        	MainActivity act = MainActivity.getObject();
	        	if(isCharging && svc.getRunning()) {
	        		// Only the interval alarm is cancelled; the finish alarm stays set, so the
	        		// goal notification can still fire while paused.
	        		svc.cancelAlarm();
	        		svc.showNotification(1500,"NeverDie paused...", "NeverDie is paused...", "Phone is charging! Cannot monitor battery usage.", 
	        				PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notificationSounds", true) == true);
	        		svc.setPaused();
	        		if(act != null) {
	        			act.setStatusText("Paused");
	        		}
	        	} else if(!isCharging && svc.getPaused()) {
	        		svc.setRunning();
	        		// doStart re-reads the battery level as the new starting point, so charge
	        		// gained while paused isn't counted as usage.
	        		svc.doStart();
	        		if(act != null) {
	        			act.setStatusText("Running");
	        		}
	        	}
	        }
	    }
}
