/*
 * Robolectric tests that build DUNIntent through its lifecycle and check the intents it starts,
 * the toasts it shows and the preference it stores. They also check that a boot broadcast starts
 * DUNService only once the run_on_boot flag is saved.
 */
package com.BELTENIX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ToggleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DUNIntentTest {
	private static DUNIntent open()
	{
		return Robolectric.buildActivity(DUNIntent.class).setup().get();
	}

	@Test
	public void refusingBluetoothShowsMessageAndLeaves()
	{
		DUNIntent activity = open();
		// Robolectric's default adapter is off here, so onCreate must have recorded the enable
		// request.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// A cancelled result goes through onActivityResult, which must show the toast and finish.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// With the adapter on, a fresh activity must not ask again.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertNull(shadowOf(open()).getNextStartedActivityForResult());
	}

	@Test
	public void toggleShowsStartsAndStopsService()
	{
		// Set before opening so the toggle starts checked; the first click therefore unchecks it
		// and must stop the service, and the second must start it.
		DUNService.ServiceRunning = true;
		DUNIntent activity = open();
		ToggleButton toggle = activity.findViewById(R.id.start_stop);
		assertEquals(activity.getString(R.string.controls_on_toggle), toggle.getText().toString());
		toggle.performClick();
		assertEquals(DUNService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertEquals(activity.getString(R.string.controls_off_toggle), toggle.getText().toString());
		toggle.performClick();
		assertEquals(DUNService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void runOnBootBoxShowsAndSavesSetting()
	{
		DUNIntent activity = open();
		CheckBox box = activity.findViewById(R.id.run_on_boot);
		assertEquals(activity.getString(R.string.controls_run_on_boot), box.getText().toString());
		assertFalse(box.isChecked());
		box.performClick();
		assertTrue(activity.getSharedPreferences("DUNServer", 0).getBoolean("run_on_boot", false));
		// A new activity reads the flag saved by the click, proving the commit persisted.
		assertTrue(((CheckBox) open().findViewById(R.id.run_on_boot)).isChecked());
	}

	@Test
	public void bootStartsServiceOnlyWhenRunOnBootIsSet()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Running the main looper delivers the queued broadcast; without the saved flag, nothing
		// may be started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		app.getSharedPreferences("DUNServer", 0).edit().putBoolean("run_on_boot", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DUNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
