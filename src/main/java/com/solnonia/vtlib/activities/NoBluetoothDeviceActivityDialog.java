/*
 * Uses the Bluetooth-not-enabled title and message, but Yes opens the app's preference screen
 * directly on the Vbus settings page. No only closes. Either way the host activity finishes, and
 * onStop dismisses the dialog so it does not outlive the activity.
 */
package com.solnonia.vtlib.activities;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.preferences.AppPreferencesActivity;
import com.solnonia.vtlib.preferences.VbusPreferenceFragment;

public class NoBluetoothDeviceActivityDialog extends AppCompatActivity {

	private Dialog dialog;

	@Override
	protected void onStart() {
		super.onStart();

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.bluetooth_not_enabled)
				.setMessage(R.string.bluetooth_not_enabled_message)
				.setPositiveButton(R.string.yes, (dialog1, which) -> {
                    Intent preferencesIntent = new Intent(NoBluetoothDeviceActivityDialog.this, AppPreferencesActivity.class);
                    // EXTRA_SHOW_FRAGMENT names the page to open, and EXTRA_NO_HEADERS hides the
                    // header list, so only the Vbus page is shown.
                    preferencesIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, VbusPreferenceFragment.class.getName());
                    preferencesIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    // A new task is requested because this activity finishes right after starting
                    // the preferences screen.
                    preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(preferencesIntent);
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
		dialog.dismiss();
	}
}
