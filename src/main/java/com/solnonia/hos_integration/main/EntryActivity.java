package com.solnonia.hos_integration.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solnonia.vtlib.app.AppFlags;
import com.solnonia.vtlib.authentication.StartMainActivity;

/**
 * Interim Activity to help ensure the App is terminated when the logout event is sent
 */

public class EntryActivity extends AppCompatActivity {
    private static final String TAG = EntryActivity.class.getSimpleName();
    public static final String EXTRA_IS_LOGOUT_APP = "is_logout_app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logout path. The reply uses action HOS_LOGOUT_RESULT with RESULT_OK, the same shape
        // ExportedActivity builds in createResultIntent.
        if (getIntent().getBooleanExtra(EXTRA_IS_LOGOUT_APP, false)) {
            Intent result = new Intent("com.solnonia.intent.action.HOS_LOGOUT".concat("_RESULT"));
            result.putExtra("RESULT_CODE", RESULT_OK);
            result.putExtra("RESULT_DESC", "Logout Successful");
            setResult(RESULT_OK, result);

            // The main activity is relaunched only when the flag is enabled. A launch failure is
            // logged and the activity still finishes.
            if (AppFlags.isEnabled()) {
                try {
                    // Post-logout, start the Main Activity within the same package
                    Intent startMyMainActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(startMyMainActivity);
                } catch (Exception e) {
                    Log.e(TAG, "Error launching main activity from this package:" + getPackageName(), e);
                }
            }

            finish();
        } else {
            // Should have come from the main launcher
            if (isTaskRoot()) {
                // Start the Main Activity
                Intent startMyMainActivity = new Intent(this, StartMainActivity.class);
                startActivity(startMyMainActivity);
                finish();
            } else {
                finish();
            }
        }
    }
}
