/*
 * Base dialog fragment that, on attach, captures the application context, the app component, the
 * session manager, the foreground session, a long id and the account properties, then exposes them
 * to subclasses through getters, several of them aliases. The getters return null (or 0 for the
 * id) until onAttach has run. onCreate then passes the component to the injectComponent hook. The
 * HOS getters read through the stored session on each call. Each dialog window starts with the
 * soft keyboard hidden and resizes for it, and the destroyed fragment is passed to the
 * application's ref watcher.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.HosAccountProperties;

public abstract class SessionDialogFragment extends DialogFragment {
    private SessionManager appState;
    private IUserSession userSession;
    private AppComponent applicationComponent;
    private HosAccountProperties acctPropUtil;
    private Context appContext;
    /**
     * Read once in onAttach from the foreground session's preference util and kept for the
     * fragment's lifetime, even if that session's value later changes.
     */
    private long userServerId;

    public SessionManager getAppState() {
        return appState;
    }

    public IUserSession getUserSession() {
        return userSession;
    }

    public AppComponent getApplicationComponent() {
        return applicationComponent;
    }

    public HosAccountProperties getAccountPropertyUtil() {
        return acctPropUtil;
    }

    /** The application component under the name most dialogs use. */
    public AppComponent getAppComponent() {
        return applicationComponent;
    }

    /** The account's HOS properties under the name the Kotlin dialogs use. */
    public HosAccountProperties getAccountPrefs() {
        return acctPropUtil;
    }

    /** The session manager, which tracks the current vehicle and its location, as the event dialogs name it. */
    public SessionManager getVehicleManager() {
        return appState;
    }

    public SessionManager getSessionManager() {
        return appState;
    }

    /**
     * Alias of getHosAlgorithm, so it is also resolved from the session on each call.
     */
    public IHosAlgorithm getHosAlg() {
        return getHosAlgorithm();
    }

    public IUserPreferenceUtil getUserPrefs() {
        return getUserPreferenceUtil();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The window null check covers a dialog that has no window.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        appContext = activity.getApplicationContext();
        // Order matters: the session manager comes from the component, and the foreground session
        // comes from the session manager.
        applicationComponent = VtApplication.instance.getAppComponent();
        appState = applicationComponent.getAppConfig();
        userSession = appState.getForegroundSession();
        userServerId = userSession.getPreferenceUtil().getRefreshMillis();
        acctPropUtil = applicationComponent.getClock();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so subclasses overriding injectComponent receive a non-null
        // component.
        injectComponent(applicationComponent);
    }

    protected void injectComponent(AppComponent appComponent){ }

    public Context getAppContext(){
        return appContext;
    }

    public IHosAlgorithm getHosAlgorithm(){
        // Resolved on every call rather than cached, so it reflects whatever algorithm the update
        // manager currently holds.
        return userSession.getHosAlgUpdateManager().getHosAlgorithm();
    }

    public IHosAlgUpdateManager getHosAlgUpdateManager(){
        return userSession.getHosAlgUpdateManager();
    }

    public long getUserServerId() {
        return userServerId;
    }

    public IUserPreferenceUtil getUserPreferenceUtil(){
        return userSession.getPreferenceUtil();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy, handing the fragment to the ref watcher once it should be
        // unreachable.
        VtApplication.Companion.getRefWatcher(appContext).watch(this);
    }
}
