/*
 * Shows a toggle that starts or stops DUNService and a checkbox that saves a "run_on_boot" flag in
 * the "DUNServer" preferences. On opening it asks the user to turn Bluetooth on and closes itself
 * if the user refuses.
 */
package com.BELTENIX;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

public class DUNIntent extends Activity implements CompoundButton.OnCheckedChangeListener {
	private static final int REQUEST_ENABLE_BT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intent);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No prompt when the device has no adapter or Bluetooth is already on.
		if (adapter != null && !adapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}

		ToggleButton startStop = findViewById(R.id.start_stop);
		// The checked state comes from the static ServiceRunning flag and is set before the
		// listener is attached, so this initial setChecked starts or stops nothing.
		startStop.setChecked(DUNService.ServiceRunning);
		startStop.setOnCheckedChangeListener(this);

		CheckBox runOnBoot = findViewById(R.id.run_on_boot);
		runOnBoot.setChecked(getSharedPreferences("DUNServer", 0).getBoolean("run_on_boot", false));
		runOnBoot.setOnCheckedChangeListener(this);
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		Intent service = new Intent(this, DUNService.class);
		// One listener serves both widgets; the checkbox is told apart by its id, and everything
		// else is treated as the toggle.
		if (button.getId() == R.id.run_on_boot) {
			getSharedPreferences("DUNServer", 0).edit().putBoolean("run_on_boot", isChecked).commit();
		} else if (isChecked) {
			startService(service);
		} else {
			stopService(service);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
			Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
