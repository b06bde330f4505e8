package com.solnonia.hos_integration.main;

import android.view.View;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.EulaActivity;

/**
 * The EULA screen for a partner app's login request (LoginTaskActivityDialog): the same screen as
 * EulaActivity, but it answers its caller instead of going on to StartMainActivity. Accepting
 * returns RESULT_OK (the caller stores the acceptance), declining returns RESULT_CANCELED.
 */
public class HosEulaActivity extends EulaActivity {

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.acceptBtn) {
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.declineBtn) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
