package com.solnonia.hvat.main_activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Start screen host. StartMainActivity and SessionManager start it with the launch extras
 * (launch_type, account_name, is_add_account, accounts_logged_out, restart_services,
 * create_off_duty_on_logout); SplashScreenFragment reads them from this activity's intent and its
 * StartupPresenter routes on to the drawer, the main screen, the login or the exit.
 */
public class SplashActivity extends AppCompatActivity {

    static final String FRAGMENT_TAG = "splashScreenFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so after a rotation the existing one is kept and startup
        // does not run twice.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SplashScreenFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }
}
