/*
 * The home screen is a grid of tiles, each an icon and a button that open the same screen.
 * onCreate wires every icon and button to onClick, which matches the clicked id to a target
 * activity and starts it. onResume shows or hides each tile group from user preferences and, for
 * the camera, from device hardware. Back sends the whole task to the background instead of closing
 * this screen.
 */
package com.solnonia.hvat.main_activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.solnonia.drivertraq.dvir.SelectDvirFormActivity;
import com.solnonia.hvat.alerts.AlertActivity;
import com.solnonia.hvat.asset.lastreport.AssetActivity;
import com.solnonia.hvat.asset.map.AssetMapActivity;
import com.solnonia.hvat.commandalkon.CmdMainActivity;
import com.solnonia.hvat.jobsite.JobSiteListActivity;
import com.solnonia.hvat.location.LocationActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.hvat.mileage.MileageActivity;
import com.solnonia.hvat.workorder.WorkOrderListActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.camera.CameraActivity;
import com.solnonia.vtlib.util.DeviceFeatureUtils;
import com.solnonia.vtlib.util.VtActivity;

public class MainActivity extends VtActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the top screen, so the action bar shows no up or home affordance.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // The layout must be set before the findViewById calls below, which look up views in it.
        setContentView(R.layout.activity_main);

        // Every tile's icon and button opens its screen (see onClick); hidden tiles take no clicks.
        View alertIcon = findViewById(R.id.alert_icon);
        View alertButton = findViewById(R.id.alert_button);
        View assetIcon = findViewById(R.id.asset_icon);
        View drivertraqIcon = findViewById(R.id.drivertraq_icon);
        View drivertraqButton = findViewById(R.id.drivertraq_button);
        View jobsiteIcon = findViewById(R.id.jobsite_icon);
        View jobsiteButton = findViewById(R.id.jobsite_button);
        View workorderIcon = findViewById(R.id.workorder_icon);
        View workorderButton = findViewById(R.id.workorder_button);

        assetIcon.setOnClickListener(this);
        alertIcon.setOnClickListener(this);
        alertButton.setOnClickListener(this);
        drivertraqIcon.setOnClickListener(this);
        drivertraqButton.setOnClickListener(this);
        jobsiteIcon.setOnClickListener(this);
        jobsiteButton.setOnClickListener(this);

        workorderButton.setOnClickListener(this);
        workorderIcon.setOnClickListener(this);
        // The remaining icon and button ids are wired in one pass; each id must exist in
        // activity_main, because findViewById returns null for a missing one and the call would
        // throw.
        for (int id : new int[]{R.id.asset_button, R.id.camera_icon, R.id.camera_button,
                R.id.command_alkon_icon, R.id.command_alkon_button, R.id.insp_icon, R.id.insp_button,
                R.id.map_icon, R.id.map_button, R.id.location_icon, R.id.location_button,
                R.id.mileage_icon, R.id.mileage_button}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * A tile's icon and button share one branch, so either starts the same activity; ids that
     * match no branch do nothing. Driver logs go through openDriverLogs for its task flags.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.asset_icon || id == R.id.asset_button) {
            Intent intent = new Intent(this, AssetActivity.class);
            startActivity(intent);

        } else if (id == R.id.camera_icon || id == R.id.camera_button) {
            Intent intent = new Intent(this, CameraActivity.class);
            startActivity(intent);

        } else if (id == R.id.drivertraq_icon || id == R.id.drivertraq_button) {
            openDriverLogs();

        } else if (id == R.id.workorder_icon || id == R.id.workorder_button) {
            Intent intent = new Intent(this, WorkOrderListActivity.class);
            startActivity(intent);

        } else if (id == R.id.command_alkon_icon || id == R.id.command_alkon_button) {
            Intent intent = new Intent(this, CmdMainActivity.class);
            startActivity(intent);

        } else if (id == R.id.jobsite_icon || id == R.id.jobsite_button) {
            Intent intent = new Intent(this, JobSiteListActivity.class);
            startActivity(intent);

        } else if (id == R.id.insp_icon || id == R.id.insp_button) {
            Intent intent = new Intent(this, SelectDvirFormActivity.class);
            startActivity(intent);

        } else if (id == R.id.map_icon || id == R.id.map_button) {
            Intent intent = new Intent(this,AssetMapActivity.class);
            startActivity(intent);

        } else if (id == R.id.alert_icon || id == R.id.alert_button) {
            Intent intent = new Intent(this, AlertActivity.class);
            startActivity(intent);

        } else if (id == R.id.location_button || id == R.id.location_icon) {
            Intent intent = new Intent(this, LocationActivity.class);
            startActivity(intent);

        } else if (id == R.id.mileage_button || id ==  R.id.mileage_icon) {
            Intent intent = new Intent(this, MileageActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so preference changes made on other screens show when the user
        // returns here.
        updateTileVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each tile group follows its own show-activity preference; the camera also needs camera
     * hardware.
     */
    private void updateTileVisibility() {
        boolean isShowAlerts = getUserPreferenceUtil().getShowAlertsActivity();
        // Visibility is set on each select_* container, so GONE hides a tile's icon and button
        // together and frees its space.
        findViewById(R.id.select_alert_activity).setVisibility(isShowAlerts ? View.VISIBLE : View.GONE);

        getUserPreferenceUtil().getShowAssetsActivity();
        boolean isAssetActivity = false;
        findViewById(R.id.select_asset_activity).setVisibility(isAssetActivity ? View.VISIBLE : View.GONE);

        boolean hasCameraIcon = getUserPreferenceUtil().getShowCameraActivity() && DeviceFeatureUtils.INSTANCE.hasCamera(this);
        findViewById(R.id.select_camera_activity).setVisibility(hasCameraIcon ? View.VISIBLE : View.GONE);

        boolean hasCmdAlkon = getUserPreferenceUtil().getShowCommandAlkonActivity();
        findViewById(R.id.select_command_alkon_activity).setVisibility(hasCmdAlkon ? View.VISIBLE : View.GONE);

        boolean hasDrivertraq = getUserPreferenceUtil().getShowDriverLogs();
        findViewById(R.id.select_driverlogs_activity).setVisibility(hasDrivertraq ? View.VISIBLE : View.GONE);

        // isTeam comes from the inspection preference and drives the inspection group.
        boolean isTeam = getUserPreferenceUtil().getShowInspActivity();
        findViewById(R.id.select_insp_activity).setVisibility(isTeam ? View.VISIBLE : View.GONE);

        boolean isJobsite = getUserPreferenceUtil().getShowJobSiteActivity();
        findViewById(R.id.select_jobsite_activity).setVisibility(isJobsite ? View.VISIBLE : View.GONE);

        // isShowMap comes from the location-activity preference and drives the location group, not
        // the map group.
        boolean isShowMap = getUserPreferenceUtil().getShowLocationActivity();
        findViewById(R.id.select_location_activity).setVisibility(isShowMap ? View.VISIBLE : View.GONE);

        getUserPreferenceUtil().getShowMapActivity();
        boolean isMap = false;
        findViewById(R.id.select_map_activity).setVisibility(isMap ? View.VISIBLE : View.GONE);

        boolean isPanic = false;
        findViewById(R.id.select_panic_activity).setVisibility(isPanic ? View.VISIBLE : View.GONE);

        boolean isMileage = false;
        findViewById(R.id.select_mileage_activity).setVisibility(isMileage ? View.VISIBLE : View.GONE);

        boolean isWorkOrder = getUserPreferenceUtil().getShowWorkOrderActivity();
        findViewById(R.id.select_workorder_activity).setVisibility(isWorkOrder ? View.VISIBLE : View.GONE);

    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Hides the refresh item; menu_refresh must already be in the menu after the super call,
        // since findItem would return null otherwise. Returning true lets the menu show.
        menu.findItem(R.id.menu_refresh).setVisible(false);
        return true;
    }

    /**
     * Opens the drawer screen for driver logs. With NEW_TASK and CLEAR_TOP, an instance already in
     * the task is brought forward and the activities above it are finished, rather than a second
     * copy being stacked.
     */
    private void openDriverLogs() {
        Intent intent = new Intent(this, MainActivityDrawer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // moveTaskToBack(true) backgrounds the whole task instead of finishing this activity, so
        // back from home leaves the app running and it resumes here.
        moveTaskToBack(true);
    }
}
