/*
 * Gives subclasses a start/stop lifecycle that, while running, subscribes to two preference
 * sources: device SharedPreferences and the current user's preference utility. Each source's
 * change callback is forwarded to an overridable hook. start and stop call onStart and onStop
 * after the subscriptions change. The running flag turns repeated start or stop calls into no-ops,
 * and stop also clears everything queued on the worker handler.
 */
package com.solnonia.vtlib.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.preferences.AppPreferences;

/*
 *	Base class for any service that needs to respond to changes in the device or user preferences. Provides helpers for
 *	start/stop and takes care of registering/unregistering to get updates for preferences.
 */
public abstract class PreferenceAwareService {
    private final Handler workerHandler;
    private final IUserSession userSession;
    private final AppPreferences devicePrefs;
    private final Context context;
    private final  SharedPreferences sharedPrefs;

    /**
     * Checked by start and stop, so a second call to either one does nothing.
     */
    private boolean running;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * created inline could be collected and stop receiving changes.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private final OnUserPreferenceChangeListener userPrefListener;

    protected final Handler getWorkerHandler() {
        return workerHandler;
    }

    public IUserSession getUserSession() {
        return userSession;
    }

    protected final AppPreferences getDevicePrefs() {
        return devicePrefs;
    }

    protected final Context getContext() {
        return context;
    }

    public PreferenceAwareService(Context context, Handler workerHandler, IUserSession userSession, AppPreferences devicePrefs, SharedPreferences sharedPrefs) {
        this.workerHandler = workerHandler;
        this.userSession = userSession;
        this.devicePrefs = devicePrefs;
        this.sharedPrefs = sharedPrefs;

        // Only the application context is kept, so the service does not hold on to a shorter-lived
        // context such as an activity.
        this.context = context.getApplicationContext();
        this.prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                PreferenceAwareService.this.onSharedPreferenceChanged(sharedPreferences, key);
            }
        };
        this.userPrefListener = new OnUserPreferenceChangeListener() {
            @Override
            public void onPreferenceChanged(String key) {
                PreferenceAwareService.this.onUserPreferenceChanged(key);
            }
        };
    }

    public void setRunning(boolean r) {
        this.running = r;
    }

    public boolean isRunning() {
        return this.running;
    }

    public IUserPreferenceUtil getUserPreferenceUtil() {
        return this.getUserSession().getPreferenceUtil();
    }

    public void start() {
        if (!this.isRunning()) {
            this.setRunning(true);
            this.sharedPrefs.registerOnSharedPreferenceChangeListener(this.prefListener);
            // The utility is looked up from the session on each call rather than cached, and stop
            // looks it up again to remove the listener.
            this.getUserPreferenceUtil().addChangeListener(this.userPrefListener);
            this.onStart();
        }
    }

    protected void onStart() {
    }

    public void stop() {
        if (this.isRunning()) {
            this.setRunning(false);
            this.sharedPrefs.unregisterOnSharedPreferenceChangeListener(this.prefListener);
            this.getUserPreferenceUtil().removeChangeListener(this.userPrefListener);
            // Passing null removes every pending callback and message on the worker handler, so
            // work posted earlier cannot run after the service has stopped.
            this.workerHandler.removeCallbacksAndMessages(null);
            this.onStop();
        }
    }

    protected void onStop() {
    }

    protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    protected void onUserPreferenceChanged(String key) {
    }
}
