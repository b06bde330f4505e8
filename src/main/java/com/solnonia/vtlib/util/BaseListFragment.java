/*
 * Base list fragment that, on attach, caches the app component, the application context, the
 * foreground user session and that session's refresh millis. onCreate then passes the cached
 * component to subclasses through the onComponentReady hook. This relies on the framework calling
 * onAttach before onCreate. onDestroy hands the fragment to the leak watcher.
 */
package com.solnonia.vtlib.util;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;

public abstract class BaseListFragment extends ListFragment {

    private IUserSession userSession;
    private long timestamp;
    private Context appContext;
    private AppComponent appComponent;

    public final IUserSession getUserSession() {
        // The ternary returns the field in both branches, so the result is null until onAttach has
        // run.
        return this.userSession != null ? this.userSession : null;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final Context getAppContext() {
        return this.appContext != null ? this.appContext : null;
    }

    public final AppComponent getAppComponent() {
        return this.appComponent != null ? this.appComponent : null;
    }

    /**
     * This and getUserPreferenceUtil dereference the session directly, so they throw if onAttach
     * has not run or found no foreground session.
     */
    public final IHosAlgorithm getHosAlgorithm() {
        return this.userSession.getHosAlgorithm();
    }

    public final IUserPreferenceUtil getUserPreferenceUtil() {
        return this.userSession.getPreferenceUtil();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.appComponent = VtApplication.Companion.getInstance().getAppComponent();
        Context applicationContext = activity.getApplicationContext();
        this.appContext = applicationContext;
        VtApplication.Companion companion = VtApplication.Companion;

        IUserSession session = companion.getAppState(this.appContext).getForegroundSession();

        this.userSession = session;
        // This reads the session assigned just above, so a null foreground session fails here
        // during attach.
        this.timestamp = this.getUserPreferenceUtil().getRefreshMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.onComponentReady(this.appComponent);
    }

    /**
     * Empty by default; subclasses override it to use the component, which onAttach has already
     * set.
     */
    protected void onComponentReady(AppComponent appComponent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the appContext cached in onAttach.
        VtApplication.Companion.getRefWatcher(this.appContext).watch(this);
    }
}
