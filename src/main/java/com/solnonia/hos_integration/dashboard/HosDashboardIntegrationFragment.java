/*
 * Dashboard tile fragment that takes over clicks for buttons configured on the main dashboard. The
 * clicked view's tag is looked up in the configured main dashboard buttons: OPTIONS, LOGS and
 * LOGON_CODRIVER items start their activities here, and anything else goes to HosTileFragment's
 * own onClick.
 */
package com.solnonia.hos_integration.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.drivertraq.certify.RapidClickGuard;
import com.solnonia.drivertraq.dashboard.HosTileFragment;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.vtlib.util.MenuConfig;

public class HosDashboardIntegrationFragment extends HosTileFragment {

    /**
     * Loaded in onCreateView for the current orientation; onClick reads it, so clicks must come
     * only after the view exists.
     */
    private MenuConfig hosConfiguredButtons;

    /**
     * Only constructs a new fragment, with no arguments and no loading.
     */
    public static HosDashboardIntegrationFragment getRecentDailyLogs() {
        HosDashboardIntegrationFragment fragment = new HosDashboardIntegrationFragment();
        return fragment;
    }

    protected void refreshView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Re-read on every view creation, so after a rotation the button set matches the new
        // orientation.
        hosConfiguredButtons = getAccountPropertyUtil().getConfiguredButtons(getAppContext().getResources().getConfiguration().orientation);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The tag must be a String, because it is the key used to find the menu item.
        String tag = (String) v.getTag();
        MenuConfig.MenuItem2 menuItem = hosConfiguredButtons.getMainDashboardButtons().getItem(tag);
        // Unknown tags and items without a type keep the base class behaviour.
        if (menuItem == null || menuItem.getType() == null) {
            super.onClick(v);
            return;
        }

        switch (menuItem.getType()) {
            case OPTIONS:
                // A click that the guard reports as rapid starts nothing, so a quick double tap
                // does not open two activities.
                if (!RapidClickGuard.INSTANCE.isRapidClick()) {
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
