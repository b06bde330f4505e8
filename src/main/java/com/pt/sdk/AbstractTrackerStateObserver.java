/*
 * Turns tracker broadcast intents into callbacks. register hooks this receiver into the app-local
 * broadcast manager with the tracker event filter, and onReceive matches each intent's action
 * string and calls the matching handler. Connection, discovery and sync actions map to no-argument
 * callbacks, while firmware upgrade and diagnostics dump actions read extras from the intent.
 * Subclasses must implement the abstract handlers, and unregister removes the same instance from
 * the manager.
 */
package com.pt.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 *
 * <h1>Overview</h1> This class provides useful callbacks for various tracker phases such as
 * connection successful, sync successful and fw upgrade status related events.
 *
 */
public abstract class AbstractTrackerStateObserver extends BroadcastReceiver {

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onDiscovered();

    public abstract void onSynced();

    public abstract void onFwUpgradeProgress(Integer progress);

    public abstract void onFwUpgradeFailed(TSError error);

    public abstract void onFwUpgradeCompleted();

    public abstract void onFwUptodate();

    public abstract void onError(TSError error);

    /**
     * Empty by default; a subclass that wants dump results overrides this and onDiagsDump.
     */
    public void onDiagsDumpFailed(TSError error) { }

    public void onDiagsDump(String fileName) { }

    public void register(Context ctx) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
        bm.registerReceiver(this, TrackerModel.getTrackerEventsIntentFilter());
    }

    public void unregister(Context ctx) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
        bm.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {

        String action = intent.getAction();

        // Actions not matched anywhere in this chain fall through with no callback.
        if (action.equals("com.pt.UART.ACTION_GATT_SERVICES_DISCOVERED")) {

            onDiscovered();

        } else if (action.equals("com.pt.UART.ACTION_GATT_CONNECTED")) {

            onConnected();

        } else if (action.equals("com.pt.UART.ACTION_GATT_DISCONNECTED")) {

            onDisconnected();

        } else if (action.equals("com.pt.UART.DEVICE_SYNC_OK")) {

            onSynced();

        } else if (action.equals("com.pt.FUP.ACTION_UPLOAD_PROGRESS")) {

            // A missing progress extra reads as 0.
            onFwUpgradeProgress(intent.getIntExtra("progress", 0));

        } else if (action.equals("com.pt.FUP.ACTION_UPLOAD_COMPLETED")) {

            onFwUpgradeCompleted();

        } else if (action.equals("com.pt.FUP.ACTION_UPGRADE_NOT_REQUIRED")) {

            onFwUptodate();

        } else if (action.equals("com.pt.UART.DEVICE_SYNC_FAIL")) {

            // No extras are read for a sync failure, so the error is built with TSError's
            // no-argument constructor and routed to onError.
            TSError ts = new TSError();
            onError(ts);

        } else if (action.equals("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART")) {

            // A missing errorCode extra reads as -8, and errorCause is null if the sender omitted
            // it; the same defaults apply in the upgrade and dump failure branches below.
            int errorCode = intent.getIntExtra("errorCode", -8);
            String errorMsg = intent.getStringExtra("errorCause");
            TSError ts = new TSError(errorCode, errorMsg);
            onError(ts);

        } else if (action.equals("com.pt.FUP.ACTION_UPLOAD_FAILED")) {

            int errorCode = intent.getIntExtra("errorCode", -8);
            String errorMsg = intent.getStringExtra("errorCause");

            TSError ts = new TSError(errorCode, errorMsg);
            onFwUpgradeFailed(ts);

        } else if (action.equals("com.pt.FUP.ACTION_DIAG_DUMP_COMPLETED")) {

            String fileName = intent.getStringExtra("filename");

            onDiagsDump(fileName);

        } else if (action.equals("com.pt.FUP.ACTION_DIAG_DUMP_FAILED")) {

            int errorCode = intent.getIntExtra("errorCode", -8);
            String errorMsg = intent.getStringExtra("errorCause");
            TSError ts = new TSError(errorCode, errorMsg);
            onDiagsDumpFailed(ts);

        }
    }

}
