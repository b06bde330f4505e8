/*
 * Bound service that hands clients itself through LocalBinder and ties the TrackerService
 * singleton to binding. The singleton is fetched on bind and closed on unbind, and it is destroyed
 * when the task is removed while still connected.
 */
package com.pt.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class UartService extends Service {

    private final IBinder mBinder = new LocalBinder();

    public final static String TAG = "PT";

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
    	mTS = TrackerService.getInstance();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	mTS.close();
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	return START_STICKY;
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "US: onDestroy");
    }

	@Override
	public void onTaskRemoved(Intent intent) {
		
		Log.w(TAG, "US: onTaskRemoved");
		// on user 'swipe' task closes, in case still connected, close BLE link and free resources 
		if (mTS != null && mTS.isConnected()) {
			mTS.destroy(this);
		}	
	}
	
	TrackerService mTS = null;

}
