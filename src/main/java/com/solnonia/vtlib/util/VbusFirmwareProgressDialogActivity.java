/*
 * Runs a vehicle device firmware upgrade as a dialog that talks to an updater through one local
 * broadcast action, used both for the requests it sends and the replies it receives. The state
 * moves from PRE_UPGRADE_CHECK, where onResume asks whether an upgrade is available, to
 * POST_UPGRADE_CHECK when the receiver gets a yes and shows the prompt, and then to
 * UPGRADE_IN_PROGRESS when the positive button starts the upgrade. A no answer, completion,
 * failure or cancel sends a stop message and finishes the activity. The state survives recreation,
 * and the receiver is registered only between onResume and onPause.
 */
package com.solnonia.vtlib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;

public class VbusFirmwareProgressDialogActivity extends DialogActivity {

	private static String TAG = VbusFirmwareProgressDialogActivity.class.getSimpleName();
	private TextView messageView;
	private ProgressBar progressBar;

	private enum UpgradeStage {
		PRE_UPGRADE_CHECK,
		UPGRADE_CHECK_IN_PROGRESS,
		POST_UPGRADE_CHECK,
		UPGRADE_IN_PROGRESS
	}

	/**
	 * Saved under FIRMWARE_UPGRADE_STATUS and restored in onCreate, so that onResume can rebuild
	 * the screen for the stage already reached.
	 */
	private UpgradeStage state = UpgradeStage.PRE_UPGRADE_CHECK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = getDialogLayoutInflater().inflate(R.layout.vbus_firmware_update_dialog_layout, null);

		messageView = (TextView) v.findViewById(com.solnonia.vtlib.R.id.message);
		messageView.setText(R.string.vbus_firmware_update_check_msg);
		progressBar = (ProgressBar) v.findViewById(com.solnonia.vtlib.R.id.progressBar2);

		setPositiveButton(getString(R.string.ok), 4);
		setNeutralButton(getString(R.string.stop_update), 0);
		setCustomView(v);
		setFinishOnTouchOutside(false);

		// Restoring after the views are set up lets onResume, which runs after onCreate, replace
		// the default check message with the text for the restored stage.
		if (savedInstanceState != null) {
			state = (UpgradeStage) savedInstanceState.getSerializable("FIRMWARE_UPGRADE_STATUS");
		}
	}

	@Override
  protected void onButtonClicked(View v, ButtonType buttonType) {
		switch (buttonType) {
      case POSITIVE:
        // The positive button starts the upgrade only after an available upgrade has been
        // confirmed; in any other stage, including UPGRADE_IN_PROGRESS, it sends a stop and
        // closes.
        if (state == UpgradeStage.POST_UPGRADE_CHECK) {
          state = UpgradeStage.UPGRADE_IN_PROGRESS;
          showUpdateInProgress();

          Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
          intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_START_UPGRADE");
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
          Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
          intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_STOP_UPGRADE");
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
          finish();
        }
        break;
      case NEUTRAL:
        Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_STOP_UPGRADE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        finish();
        break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final IntentFilter intentFilter = new IntentFilter("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
		LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver, intentFilter);

		// Each resume while the state is still PRE_UPGRADE_CHECK sends the check request again,
		// for example when the activity was paused before the answer came, because the receiver is
		// not registered while paused.
		switch (state) {
			case PRE_UPGRADE_CHECK: {
        Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_CHECK_IF_UPGRADE_AVAILABLE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        break;
      }
			case POST_UPGRADE_CHECK:
        initThemedInflater();
        break;
			case UPGRADE_IN_PROGRESS:
        showUpdateInProgress();
        break;
			default:
				break;
		}
	}

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
  }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("FIRMWARE_UPGRADE_STATUS", state);
		super.onSaveInstanceState(outState);
	}

	private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Because the action is shared, this receiver also gets the check, start and stop requests
      // that the activity itself sends; those fall into the default branch and are ignored.
      switch (intent.getStringExtra("FW_UPGRADE_MESSAGE")) {
        case "FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER": {
          if (intent.getBooleanExtra("FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER", false)) {
            state = UpgradeStage.POST_UPGRADE_CHECK;
            initThemedInflater();
          } else {
            Intent i = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
            i.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_STOP_UPGRADE");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            finish();
          }
          break;
        }
        case "FW_UPGRADE_COMPLETED":
        case "FW_UPGRADE_FAILED":
          Intent i = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
          i.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_STOP_UPGRADE");
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
          finish();
          break;
        default:
          break;
			}
		}
	};

	private void initThemedInflater() {
		Log.d(TAG, "Firmware update available");
		setPositiveButton(getString(R.string.ok), 0);

		final EldDeviceType2 eld = getDevicePrefs().getVehicleEldDevice();
		messageView.setText(String.format(getString(R.string.vbus_firmware_prompt), eld.getLabel()));
		messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		// The bar is removed only while it is attached, so calling this again for a restored
		// POST_UPGRADE_CHECK stage does nothing extra, and a recreated activity removes its newly
		// inflated bar.
		if (progressBar.getParent() != null) {
			((ViewGroup) progressBar.getParent()).removeView(progressBar);
		}
	}

	private void showUpdateInProgress() {
		// The literal label replaces the OK text that was set earlier while the upgrade runs.
		setPositiveButton("Update", 4);
		messageView.setText(R.string.vbus_firmware_update_msg);
	}
}
