/*
 * Warns that location permission is off. Back and outside touches are ignored, so OK, which
 * finishes the activity, is the only way out, and onStop dismisses the dialog.
 */
package com.solnonia.vtlib.activities;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.vtlib.R;

public class NoLocationPermissionActivityDialog extends AppCompatActivity {

	private Dialog dialog;

	@Override
	protected void onStart() {
		super.onStart();

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.location_permission_turned_off_message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, (dialog1, which) -> finish())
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
