/*
 * Activity whose whole content is HelpAndSupportFragment, which it adds only when no fragment
 * already fills the content area, so a recreated activity keeps the restored fragment instead of
 * stacking a second one.
 */
package com.solnonia.drivertraq.user_help;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public final class UserHelpActivity extends VtActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if(getFragmentManager().findFragmentById(android.R.id.content) == null) {
            HelpAndSupportFragment fragment = HelpAndSupportFragment.Companion.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

}
