/*
 * A retained splash fragment that serves as the startup presenter's view. It is injected, starts
 * the presenter, and then carries out the route the presenter picks: an error dialog, the drawer,
 * the main screen, the login screen or an app exit. The drawer, main and login routes clear the
 * task and finish this activity, so back cannot return to the splash.
 */
package com.solnonia.hvat.main_activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.AppFlags;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.util.AppUtil;

public class SplashScreenFragment extends Fragment implements MainContract.View2, ActionDialog.ActionListener {

    private static final String TAG = SplashScreenFragment.class.getSimpleName();
    MainContract.Presenter presenter;
    NotificationManager notificationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // presenter and notificationManager are not set anywhere else in this class, so this
        // injection must run before presenter.start() below.
        VtApplication.instance.getAppComponent().getMainActivityComponentBuilder().setMainActivity(this).build().inject(this);
        // A retained fragment gets no second onCreate when the activity is recreated, so
        // presenter.start() is not repeated.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        presenter.start();
    }

    @Override
    public void onDestroy() {
        // Being retained, this runs only when the splash is left for good, not on rotation.
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_splash_screen, parent, false);

        String ver = String.format(getString(R.string.version_format), AppUtil.instance.getVersionName(getActivity()));
        String appVersion = getResources().getString(R.string.app_name) + " " + ver;
        ((TextView) view.findViewById(R.id.appVersionTV)).setText(appVersion);

        return view;
    }

    @Override
    public void showError(StartupPresenter.ErrorMessage errorMessage) {
        Bundle extras = new Bundle();
        extras.putBoolean("EXTRA_IS_CANCELABLE", false);

        // Made non-cancelable through both the extra and setCancelable(false). It targets this
        // fragment with request code 1, the code onActivityResult routes to login.
        ActionDialog dlg = ActionDialog.newInstance(errorMessage.title, errorMessage.message, null, extras);
        dlg.setCancelable(false);
        dlg.setTargetFragment(this, 1);
        dlg.show(getFragmentManager(), "errorMessageDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code 1 is the error message dialog.
        if (requestCode == 1) {
            showLogin();
        }
    }

    @Override
    public void showDrawer() {
        Intent intent = new Intent(getActivity(), MainActivityDrawer.class);
        intent.putExtra("from_splash_screen", true);
        // The splash activity's launch_type is passed on, with -1 when it is absent.
        intent.putExtra("launch_type", getActivity().getIntent().getIntExtra("launch_type", -1));
        startActivityWithIntent(intent);
    }

    @Override
    public void showMainActivity() {
        startActivityWithIntent(new Intent(getActivity(), MainActivity.class));
    }

    @Override
    public void showLogin() {
        startActivityWithIntent(new Intent(getActivity(), StartMainActivity.class));
    }

    /**
     * When AppFlags is enabled, relaunches this package's launch intent and finishes. Any
     * exception there, or a disabled flag, falls back to ExitActivity.
     */
    @Override
    public void exitApp() {
        if (AppFlags.isEnabled()) {
            try {
                startActivity(getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName()));
                getActivity().finish();
            } catch (Exception e) {
                Log.e(TAG, "Error launching main activity from this package:" + getActivity().getPackageName(), e);
                ExitActivity.start(getActivity());
            }
        } else {
            ExitActivity.start(getActivity());
        }
    }

    /**
     * Shared by the drawer, main and login routes. It cancels the notification, starts the target
     * with NEW_TASK and CLEAR_TASK so the old task is cleared, then finishes the hosting activity.
     */
    private void startActivityWithIntent(Intent intent) {
        cancelNotification();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    private void cancelNotification() {
        notificationManager.cancel(15415);
    }

    /**
     * Confirming the error dialog leads to the login screen, the same target as showLogin.
     */
    @Override
    public void onConfirmed(DialogFragment dialog) {
        startActivityWithIntent(new Intent(getActivity(), StartMainActivity.class));
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
        // noop
    }

}
