/*
 * Periodically publishes driver status for all logged-in sessions on a worker handler, at an
 * interval read in seconds from account properties. onStart registers a content observer and
 * schedules the first run. Each run reschedules itself in a finally block, so a failing publish
 * does not end the loop. When the account property URI changes, the observer reloads the interval
 * and replaces the pending run. onStop unregisters the observer and removes the pending run.
 */
package com.solnonia.vtlib.services.driverstatus;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.services.PreferenceAwareService;
import com.solnonia.vtlib.util.HosAccountProperties;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.Duration;

public final class DriverStatusService extends PreferenceAwareService {

    /**
     * Stays ZERO until onStart or the observer reads the account property; a zero delay makes
     * postDelayed run as soon as the handler is free.
     */
    private Duration updateFrequency;
    private final HosAccountProperties accountPropertyUtil;
    private final ContentObserver observer;
    private final Runnable syncRunnable;
    private final ContentResolver contentResolver;
    private final DriverStatusPublisher driverStatusSender;

    public DriverStatusService(Context context, HosAccountProperties accountPropertyUtil, AppPreferences devicePrefs, DriverStatusPublisher driverStatusSender, SharedPreferences sharedPrefs, final IUserSession userSession, final Handler workerHandler) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(accountPropertyUtil, "accountPropertyUtil");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(driverStatusSender, "driverStatusSender");
        Intrinsics.checkParameterIsNotNull(sharedPrefs, "sharedPrefs");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        this.accountPropertyUtil = accountPropertyUtil;
        this.driverStatusSender = driverStatusSender;
        Duration zero = Duration.ZERO;
        Intrinsics.checkExpressionValueIsNotNull(zero, "Duration.ZERO");
        this.updateFrequency = zero;

        // Handler() with no Looper binds to the calling thread's Looper, so this constructor must
        // run on a thread that has one.
        this.observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Only the exact AccountProperty2 URI reacts. The one-argument onChange forwards a
                // null URI, which never matches, so changes reported without a URI are ignored.
                if (Intrinsics.areEqual(VtContract.AccountProperty2.CONTENT_URI, uri)) {
                    DriverStatusService.this.updateFrequency = Duration.standardSeconds(DriverStatusService.this.accountPropertyUtil.getDriverStatusUpdateFrequency());
                    // The pending run is removed first so that only one chain of runs exists. With
                    // a frequency of 60, the next run comes 60000 ms after the change.
                    workerHandler.removeCallbacks(DriverStatusService.this.syncRunnable);
                    workerHandler.postDelayed(DriverStatusService.this.syncRunnable, DriverStatusService.this.updateFrequency.getMillis());
                }

            }

            @Override
            public void onChange(boolean selfChange) {
                this.onChange(selfChange, null);
            }
        };
        this.syncRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    EventType eventType;
                    SessionManager sessionManager = VtApplication.companion.getSessionManager(DriverStatusService.this.getContext());
                    // The force flag is taken from this service's own session: true when the
                    // vehicle is powered on or its last duty event is Driving. It is then applied
                    // to every logged-in session.
                    eventType = userSession.getHosAlgorithm().getLastHos().getEventType();
                    boolean sendStartEvent = sessionManager.isPoweredOn() || Intrinsics.areEqual(eventType, EventType.Driving);
                    DriverStatusService.this.driverStatusSender.publishDriverStatus(sessionManager.getLoggedInSessions(), sendStartEvent);
                } finally {
                    // Reposting in finally keeps the schedule alive even when publishing throws.
                    workerHandler.postDelayed(this, DriverStatusService.this.updateFrequency.getMillis());
                }
            }
        };

        ContentResolver resolver = context.getContentResolver();
        Intrinsics.checkExpressionValueIsNotNull(resolver, "context.contentResolver");
        this.contentResolver = resolver;
    }

    @Override
    protected void onStart() {
        // With notifyForDescendants false, only changes to the exact URI reach the observer.
        this.contentResolver.registerContentObserver(VtContract.AccountProperty2.CONTENT_URI, false, this.observer);
        this.updateFrequency = Duration.standardSeconds(this.accountPropertyUtil.getDriverStatusUpdateFrequency());
        // The first publish waits one full interval instead of running immediately.
        this.getWorkerHandler().postDelayed(syncRunnable, this.updateFrequency.getMillis());
        if (this.getDevicePrefs().isDebugMode()) {
            Toast.makeText(this.getContext(), "DriverStatus Service Started", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onStop() {
        this.contentResolver.unregisterContentObserver(this.observer);
        this.getWorkerHandler().removeCallbacks(syncRunnable);
        if (this.getDevicePrefs().isDebugMode()) {
            Toast.makeText(this.getContext(), "DriverStatus Service Stopped", Toast.LENGTH_SHORT).show();
        }

    }

}
