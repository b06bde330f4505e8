/*
 * Hosts one SyncAdapter shared through a static field: onCreate builds it from the application
 * context under a static lock, so concurrent creations end up with a single instance, and onBind
 * hands its binder to the system sync framework.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SyncService extends Service {
    private static final Object lock = new Object();
    private static final String TAG = SyncService.class.getSimpleName();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        synchronized (lock) {
            if (syncAdapter == null)
                syncAdapter = new SyncAdapter(this.getApplicationContext(), true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
