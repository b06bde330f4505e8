/*
 * Warns that the connection to the vehicle device failed, unless the user ticked "don't show
 * again" earlier, in which case it finishes at once. The text uses the ERROR_MESSAGE intent extra
 * inside a resource template, or a fixed reconnecting message when the extra is absent. While the
 * dialog is up, the activity listens on the default EventBus and closes itself when a connected
 * status arrives. OK saves the checkbox state, then finishes.
 */
package com.solnonia.vtlib.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.events.ConnectionStatusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VbusConnectionFailedActivityDialog extends AppCompatActivity {

	private Dialog dialog;
	private CheckBox dontShowAgainCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences dialogPreferences =
				getSharedPreferences("PREF_VBUS_CONNECTION_FAILED_DIALOG", MODE_PRIVATE);
		boolean dontShowAgain = dialogPreferences.getBoolean("PREF_DONT_SHOW_AGAIN_KEY", false);

		// When suppressed, no dialog is built, so dialog stays null and onDestroy skips the
		// dismiss.
		if (dontShowAgain) {
			finish();
		} else {
			View view = getLayoutInflater().inflate(R.layout.dialog_hos_warning, null);

			TextView hosWarningMessageTv = (TextView) view.findViewById(R.id.hosWarningMessageTv);
			dontShowAgainCheckBox = (CheckBox)view.findViewById(R.id.dontShowAgainCb);
			dontShowAgainCheckBox.setVisibility(View.VISIBLE);
			// The layout's own OK button is hidden because the dialog's positive button takes its
			// place.
			view.findViewById(R.id.hosWarningOkButton).setVisibility(View.GONE);

			String deviceId = getIntent().getStringExtra("ERROR_MESSAGE");
			String message;
			if (deviceId == null) {
				message = "Lost connection to device. Attempting to reconnect";
			} else {
				// The template is split on '%' and the extra goes between the first two pieces.
				// For a template such as "Cannot reach % now" and id X, the result is "Cannot
				// reach X now". Any text after a second '%' is dropped.
				String[] msgSplit = getString(R.string.vbus_connection_failed_message).split("%");
				message = msgSplit[0] + deviceId + msgSplit[1];
			}
			hosWarningMessageTv.setText(message);

			EventBus.getDefault().register(this);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setView(view)
					.setPositiveButton(R.string.ok, (dialog1, which) -> {
                        SharedPreferences.Editor editor = dialogPreferences.edit();
                        // The choice is saved only through OK, so a dialog closed by a connected
                        // event leaves the stored setting unchanged.
                        editor.putBoolean("PREF_DONT_SHOW_AGAIN_KEY", dontShowAgainCheckBox.isChecked());
                        editor.apply();

                        finish();
                    })
					.create();

			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);

		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionStatusEvent event) {
		// Events arrive on the main thread, so finish is called there.
		if (event.getConnectionStatus().isConnected()) {
			finish();
		}
	}

}
