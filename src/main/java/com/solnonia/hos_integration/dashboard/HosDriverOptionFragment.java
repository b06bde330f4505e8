/*
 * Driver options fragment that takes over clicks for buttons in the configured driver option set.
 * The view's tag is matched against those buttons: OPTIONS, LOGS and LOGON_CODRIVER start their
 * activities when the rapid-click guard allows, and any other item, unknown tag or null type is
 * passed to DriverOptionsFragment's onClick.
 */
package com.solnonia.hos_integration.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.drivertraq.certify.RapidClickGuard;
import com.solnonia.drivertraq.driver_options.DriverOptionsFragment;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.vtlib.util.MenuConfig;

public class HosDriverOptionFragment extends DriverOptionsFragment {

    private MenuConfig hosConfiguredButtons;

    /**
     * Only builds the fragment and marks it retained, so the instance survives activity
     * recreation.
     */
    public static HosDriverOptionFragment getCertifiedDailyLogs(){
        HosDriverOptionFragment f = new HosDriverOptionFragment();
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Re-read each time the view is created, so the configured buttons follow the current
        // orientation.
        hosConfiguredButtons = getAccountPropertyUtil().getConfiguredButtons(getAppContext().getResources().getConfiguration().orientation);
        return v;
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        // Uses the driver option buttons, not the main dashboard set; this line needs onCreateView
        // to have set the field first.
        MenuConfig.MenuItem2 menuItem = hosConfiguredButtons.getDriverOptionButtons().getItem(tag);
        if (menuItem == null || menuItem.getType() == null) {
            super.onClick(v);
            return;
        }

        switch (menuItem.getType()) {
            case OPTIONS:
                if (!RapidClickGuard.INSTANCE.isRapidClick()) {
                    // OPTIONS starts HosDriverOptionActivity, the activity that hosts this
                    // fragment.
                    startActivity(new Intent(getActivity(), HosDriverOptionActivity.class));
                }
                break;
            case LOGS:
                if (!RapidClickGuard.INSTANCE.isRapidClick()) {
                    startActivity(new Intent(getActivity(), DriverLogsCardActivity.class));
                }
                break;
            case LOGON_CODRIVER:
                if (!RapidClickGuard.INSTANCE.isRapidClick()) {
                    Intent intent = new Intent(getActivity(), LoginTaskActivityDialog.class);
                    intent.putExtra("is_add_account", true);
                    startActivity(intent);
                }
                break;
            default:
                super.onClick(v);
        }
    }
}
