/*
 * Waits for a status broadcast from another component before creating a data reader. doConnect
 * registers statusReceiver for the connect-status action, then broadcasts a request for the
 * current status. The receiver compares the reported state with lmuConnected and acts only on the
 * first status or on a change. A connected state posts creation of the LMU reader to the worker
 * handler, and a disconnected state raises a retryable connection error. connect2 unregisters the
 * receiver before the inherited teardown.
 */
package com.solnonia.vtlib.vbus.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BadParcelableException;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.valdelin.mdt.cmfapi.CmfConnectionStatus;
import com.google.firebase.crash.FirebaseCrash;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.ValdeLinManager;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;

public final class LmuConnectionManager extends AbstractVbusDeviceManager {
    /**
     * Shared instance whose only use here is letting the receiver fetch TAG through
     * TagHolder.tagOf.
     */
    public static final TagHolder tagHolder = new TagHolder();
    private boolean lmuConnected;
    /**
     * Starts true so the first status received is acted on even when it reports disconnected,
     * which equals the initial lmuConnected value of false.
     */
    private boolean statusPending = true;
    private final BroadcastReceiver statusReceiver;
    private final static String TAG = LmuConnectionManager.class.getSimpleName();

    /**
     * Indirection to getTag with no state. Its private constructor means tagHolder is the only
     * instance created in this class.
     */
    public static final class TagHolder {
        private TagHolder() {
        }

        private String getTag() {
            return LmuConnectionManager.getTag();
        }

        public static final String tagOf(LmuConnectionManager.TagHolder holder) {
            return holder.getTag();
        }
    }

    public static final String getTag() {
        return TAG;
    }

    @Override
    public void connect2() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example when connect2 runs before doConnect or runs twice. That case is reported to
        // FirebaseCrash and the teardown still continues.
        try {
            this.getContext().unregisterReceiver(this.statusReceiver);
        } catch (IllegalArgumentException e) {
            FirebaseCrash.report(e);
        }

        super.connect2();
    }

    @Override
    protected void doConnect() {
        super.doConnect();
        // Registering before sending the request means a reply broadcast right away is not missed.
        this.getContext().registerReceiver(this.statusReceiver, new IntentFilter("com.valdelin.mdt.cmf" +
                ".action.RECEIVED_LMU_CONNECT_STATUS"));
        this.getContext().sendBroadcast(new Intent("com.valdelin.mdt.cmf" +
                ".action.REQUEST_LMU_CONNECT_STATUS"));
    }

    /**
     * Static accessors through which the anonymous receiver reads and writes the manager's status
     * fields.
     */
    public static final boolean getLmuConnected(LmuConnectionManager manager) {
        return manager.lmuConnected;
    }

    public static final void setLmuConnected(LmuConnectionManager manager, boolean connected) {
        manager.lmuConnected = connected;
    }

    public static final boolean getStatusPending(LmuConnectionManager manager) {
        return manager.statusPending;
    }

    public static final void setStatusPending(LmuConnectionManager manager, boolean pending) {
        manager.statusPending = pending;
    }

    public LmuConnectionManager(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName, DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
        this.statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent rxIntent) {
                Parcelable parcelable = null;
                try {
                    // A bad parcel is only logged and parcelable stays null. The instanceof check
                    // below then rejects it, as it rejects a missing extra or one of another type.
                    parcelable = rxIntent.getParcelableExtra("com.valdelin.mdt.cmf.extra.DATA_NAME");
                } catch (BadParcelableException e) {
                    Log.i((TagHolder.tagOf(tagHolder)), "encountered a bad parcel. unknown msg type.");
                }

                if (parcelable instanceof CmfConnectionStatus) {
                    CmfConnectionStatus status = (CmfConnectionStatus) parcelable;
                    Log.d((TagHolder.tagOf(tagHolder)), "LMU connection status received.");
                    // React only to a changed state, or to the first status received
                    if (getLmuConnected(LmuConnectionManager.this) != status.isConnectedToLmu() || getStatusPending(LmuConnectionManager.this)) {
                        // Clearing the flag makes a repeated identical status ignored. For
                        // example, after connected, a second connected report matches lmuConnected
                        // with pending false, so no second reader is created.
                        setStatusPending(LmuConnectionManager.this, false);
                        setLmuConnected(LmuConnectionManager.this, status.isConnectedToLmu());
                        if (getLmuConnected(LmuConnectionManager.this)) {
                            // Reader creation is posted to the worker handler instead of running
                            // inside onReceive.
                            workerHandler.post(new Runnable() {
                                public final void run() {
                                    ValdeLinManager reader = dataReaderFactory.createLmuDataReader();
                                    setDataReader(reader);
                                }
                            });
                        } else {
                            onConnectionError("Disconnected from LMU4230", true);
                        }
                    }
                }

            }
        };
    }

}
