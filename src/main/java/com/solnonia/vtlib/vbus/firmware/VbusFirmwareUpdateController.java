/*
 * Links the firmware dialog screens to a tracker's firmware upgrade through local broadcasts on
 * one action string. A receiver registered in the constructor reads the FW_UPGRADE_MESSAGE extra.
 * It routes check and start requests to abstract hooks that a subclass implements, and stop
 * requests to reregisterReceiver. The notify methods broadcast results and progress on the same
 * action. Completion or failure unregisters the receiver, so onResume or reregisterReceiver must
 * be called before further requests are answered. The onX methods at the end map tracker events
 * onto these calls.
 */
package com.solnonia.vtlib.vbus.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.solnonia.vtlib.util.VbusFirmwareProgressDialogActivity;
import com.solnonia.vtlib.util.VbusFirmwareUpdateCompleteDialogActivity;

public abstract class VbusFirmwareUpdateController {
    protected Context context;
    /**
     * Messages this class sends itself, such as FW_UPGRADE_PROGRESS, also arrive here on the
     * shared action. They match no case and are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast on this action without the extra gives null, and a switch on a null
            // String throws NullPointerException.
            String action = intent.getStringExtra("FW_UPGRADE_MESSAGE");
            switch (action) {
                case "FW_UPGRADE_CHECK_IF_UPGRADE_AVAILABLE":
                    onUpgradeCheck();
                    break;

                case "FW_UPGRADE_START_UPGRADE":
                    onUpgradeStart();
                    break;

                case "FW_UPGRADE_STOP_UPGRADE":
                    reregisterReceiver();
                    break;
            }
        }
    };

    /**
     * Package-private, so only subclasses in this package can create an instance. Registration
     * happens at construction, before the subclass constructor body runs.
     */
    VbusFirmwareUpdateController(Context context) {
        this.context = context;

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater"));
    }

    protected abstract void onUpgradeCheck();

    protected abstract void onUpgradeStart();

    /**
     * Unregistering first keeps the receiver from being registered twice. With
     * LocalBroadcastManager, a double registration would deliver each message more than once.
     */
    protected void reregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater"));
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not an
     * Activity, such as a service or application context.
     */
    public void showProgressDialog() {
        final Intent intent = new Intent(context, VbusFirmwareProgressDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends the completion broadcast, opens the completion dialog, and only then removes the
     * receiver. After this call, no further requests are handled until the receiver is registered
     * again.
     */
    public void notifyUpgradeCompleted() {
        final Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_COMPLETED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        final Intent activityIntent =
                new Intent(context, VbusFirmwareUpdateCompleteDialogActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);

        unregisterReceiver();
    }

    public void notifyUpgradeFailed() {
        final Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_FAILED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        unregisterReceiver();
    }

    /**
     * The percentage is stored as an Integer extra under PERCENTAGE, and a null value is put into
     * the intent as is.
     */
    public void notifyProgress(Integer percentage) {
        final Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_PROGRESS");
        intent.putExtra("PERCENTAGE", percentage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // The names the tracker connection reports by.

    /** The connection is (re)started: listen for the firmware dialog's requests again. */
    public void onResume() {
        reregisterReceiver();
    }

    /** The tracker is gone: stop answering the firmware dialog's requests. */
    public void onDisconnected() {
        unregisterReceiver();
    }

    public void onUpgradeCompleted() {
        notifyUpgradeCompleted();
    }

    public void onUpgradeProgress(Integer percentage) {
        notifyProgress(percentage);
    }

    public void onUpgradeFailed() {
        notifyUpgradeFailed();
    }
}
