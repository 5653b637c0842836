/*
 * Starts DUNService on any broadcast it receives, but only when "run_on_boot" is set in the
 * "DUNServer" preferences.
 */
package com.BELTENIX;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Receive extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent serviceIntent = new Intent(context, DUNService.class);
		
		SharedPreferences settings = context.getSharedPreferences("DUNServer", 0);
		// A missing key defaults to false, so nothing starts until the setting is saved.
		boolean run_on_boot = settings.getBoolean("run_on_boot", false);
		if(run_on_boot) {
			context.startService(serviceIntent);
		}

	}
}
