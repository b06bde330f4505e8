/*
 * Shows an alert asking the user to turn Bluetooth on. Yes sends the system request to enable
 * Bluetooth and No only closes. The activity exists just to host the dialog, so both buttons
 * finish it.
 */
package com.solnonia.vtlib.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.vtlib.R;

public class BluetoothNotEnabledActivityDialog extends AppCompatActivity {

	private Dialog dialog;

	@Override
	protected void onStart() {
		super.onStart();

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.bluetooth_not_enabled)
				.setMessage(R.string.bluetooth_not_enabled_message)
				.setPositiveButton(R.string.yes, (dialog1, which) -> {
                    Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The request is started from a context that finishes right away, so it is
                    // given a task of its own.
                    bluetoothIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(bluetoothIntent);
                    finish();
                })
				.setNegativeButton(R.string.no, (dialog12, which) -> finish())
				.create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart builds a fresh dialog each time the activity becomes visible, so the old one is
		// dismissed here to keep them from stacking.
		dialog.dismiss();
	}
}
