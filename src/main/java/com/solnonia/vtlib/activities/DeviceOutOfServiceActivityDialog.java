/*
 * Shows an out-of-service warning that neither back nor an outside touch closes. OK, the only way
 * out, finishes the activity. When the app config holds no vehicle connection at creation time, a
 * bundled warning sound also plays once on the notification stream. onCreate runs before onStart,
 * so the sound starts as the dialog appears.
 */
package com.solnonia.vtlib.activities;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.BaseVtActivity;

import java.io.IOException;

public class DeviceOutOfServiceActivityDialog extends BaseVtActivity {

	private Dialog dialog;

	@Override
	protected void onStart() {
		super.onStart();

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.device_out_of_service_message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, (dialog1, which) -> finish())
				.create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean connectionEstablished = getAppComponent().getAppConfig().getVehicleConnection() != null;
		if (!connectionEstablished) {
			MediaPlayer player = new MediaPlayer();
			try {
				// The raw sound is addressed through an android.resource URI built from the
				// package name and the resource id.
				player.setDataSource(
						this,
						Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.hos_warning_sound));
				player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				// The player frees itself once playback ends. If loading throws, the catch
				// releases it instead, so no player is left held after that failure.
				player.setOnCompletionListener(MediaPlayer::release);
				player.prepare();
				player.start();
			} catch (IOException e) {
				player.release();
				Log.e(DeviceOutOfServiceActivityDialog.class.getSimpleName(), "Error playing sound", e);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each onStart creates a new dialog, so the current one is closed when the activity leaves
		// view.
		dialog.dismiss();
	}
}
