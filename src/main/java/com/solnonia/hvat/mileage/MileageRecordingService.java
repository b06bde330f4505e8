/*
 * Runs as a foreground service while a trip is recorded, showing an ongoing notification that
 * reopens MileageActivity, and records trip start and stop events as Fact entries through
 * VersionLogger. MileageFragment starts the service, binds through LocalBinder to call
 * logRecordingStart and logRecordingStop on this same instance, and stops it when a trip ends.
 * Each fact carries the last known location when one exists, or fixed default coordinates
 * otherwise, together with the trip's time and tag and the server URL and notes from the
 * foreground session's preferences.
 */
package com.solnonia.hvat.mileage;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.Mileage;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.LocationHelper;
import com.solnonia.vtlib.util.VersionLogger;

import org.joda.time.DateTime;

public class MileageRecordingService extends Service {

    private final IBinder binder = new LocalBinder();
    private IUserPreferenceUtil preferenceUtil;
    private IUserSession userSession;
    private LocationHelper locationHelper;

    @Override
    public void onCreate() {
        // Dependencies come from the application singleton and are set here, before any bind or
        // start command can reach the log methods.
        AppComponent appComponent = VtApplication.instance.getAppComponent();
        locationHelper = appComponent.getDeviceUtil();
        userSession = appComponent.getAppConfig().getForegroundSession();
        preferenceUtil = userSession.getPreferenceUtil();
        // startForeground is called from onCreate, which runs before any start command, so it
        // meets the deadline that a startForegroundService start imposes.
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MileageService", "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed; a restart
        // without pending commands passes a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The true argument also removes the notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Works only for callers in the same process, since it returns the service object directly.
     */
    public class LocalBinder extends Binder {
        public MileageRecordingService getService() {
            return MileageRecordingService.this;
        }
    }

    private void showForegroundNotification() {
        Intent activityIntent = new Intent(this, MileageActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing MileageActivity in the task instead of
        // stacking a new one on top.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, activityIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, VtApplication.Companion.getServiceChannelId())
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.mileage_service_started))
                .setSmallIcon(DeviceSessionHelper.companion.chooseIcon(R.drawable.ic_mileage,
                        R.drawable.ic_stat_action_mileage_white))
                .setContentText(getText(R.string.mileage_service_label))
                .setContentIntent(pendingIntent)
                .build();

        // Notification id 2 ties this notification to the service's foreground state until
        // stopForeground removes it.
        startForeground(2, notification);
    }

    public void logRecordingStart(Mileage driveSession) {
        // The fact time is the trip's start time, not the moment this log call runs.
        Fact fact = createFact(driveSession.getStartTime());
        fact.addField("MileageRecordingStart", driveSession.getStartTime().toString());
        fact.addField("MileageTag", driveSession.getTag());
        VersionLogger.logVersionInfo(this, fact, userSession);
    }

    public void logRecordingStop(Mileage driveSession) {
        // Needs the stop time set first; the fragment's stopRecording sets it before making this
        // call.
        Fact fact = createFact(driveSession.getStopTime());
        fact.addField("MileageRecordingStop", driveSession.getStopTime().toString());
        fact.addField("MileageTag", driveSession.getTag());
        VersionLogger.logVersionInfo(this, fact, userSession);
    }

    private Fact createFact(DateTime time) {
        // Takes the last known fix, which may be older than the trip event, rather than requesting
        // a new one.
        Location coords = locationHelper.getLastKnownLocation();

        if (coords == null) {
            return createDefaultFact(time);
        } else {
            return createFactAtLocation(coords, time); 
        }
    }

    private Fact createFactAtLocation(Location coords, DateTime time) {
        return new Fact(preferenceUtil.getServerUrl(), 
            preferenceUtil.getNotes(), 
            coords.getLongitude(), 
            coords.getLatitude(), 
            coords.getAltitude(), 
            coords.getSpeed(), 
            coords.getBearing(), 
            time);
    }

    /**
     * Used when no location fix exists: longitude and latitude are fixed at 1.0, and altitude,
     * speed and bearing are zero.
     */
    private Fact createDefaultFact(DateTime time) {
        return new Fact(preferenceUtil.getServerUrl(), 
            preferenceUtil.getNotes(), 
            1.0, 
            1.0, 
            0.0, 
            0.0f, 
            0.0f, 
            time);
    }
}
