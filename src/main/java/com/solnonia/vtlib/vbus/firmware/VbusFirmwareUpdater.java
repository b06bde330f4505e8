/*
 * Implements the firmware hooks against the TrackerService singleton. A check request runs
 * isUpgradeAvailable on a background AsyncTask and broadcasts the answer on the shared action. A
 * start request calls upgrade only when the tracker reports a connection. Every re-registration
 * also cancels any running upgrade. Each of these paths catches IllegalStateException from the
 * service instead of passing it to the caller.
 */
package com.solnonia.vtlib.vbus.firmware;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pt.sdk.TrackerService;

public class VbusFirmwareUpdater extends VbusFirmwareUpdateController {
    private static final String TAG = VbusFirmwareUpdater.class.getSimpleName();
    /**
     * Guards against overlapping checks. It is set before a task starts and cleared in
     * onPostExecute, so a request that arrives during a check is dropped rather than queued.
     */
    private boolean checkingForUpdate = false;

    public VbusFirmwareUpdater(Context context) {
        super(context);
        Log.d(TAG, "INSTANTIATED");
    }

    @Override
    public void onUpgradeCheck() {
        Log.d(TAG, "Checking if connected for updates");

        if (checkingForUpdate) {
            return;
        }

        checkingForUpdate = true;
        new UpgradeCheckTask().execute();
    }

    @Override
    public void onUpgradeStart() {
        try {
            if (TrackerService.getInstance().isConnected()) {
                TrackerService.getInstance().upgrade();
            }
        } catch (IllegalStateException e) {
            reregisterReceiver();
        }
    }

    /**
     * Overrides the base method, so onResume and the stop request both cancel an upgrade here as
     * well as resetting the receiver. A failing cancel is ignored, and the receiver stays
     * registered.
     */
    @Override
    public void reregisterReceiver() {
        super.reregisterReceiver();

        try {
            TrackerService.getInstance().cancelUpgrade();
        } catch (IllegalStateException ignored) {}
    }

    private class UpgradeCheckTask extends AsyncTask<Void, Void, Void> {

        private boolean upgradeAvailable;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If this throws, upgradeAvailable keeps its default of false, so the answer
                // broadcast below reports no upgrade rather than an error.
                upgradeAvailable = TrackerService.getInstance().isUpgradeAvailable();
            } catch (IllegalStateException e) {
                String errMsg = e.getLocalizedMessage();
                Log.d(TAG, "onPostExecute: ERROR " + errMsg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "Update check successful upgrade availability: " + upgradeAvailable);

            final Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
            intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER");
            intent.putExtra("FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER",
                    upgradeAvailable);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // Cleared only after the broadcast is sent. The answer's message type matches no case
            // in the receiver, so this instance ignores its own answer.
            checkingForUpdate = false;
        }
    }
}
