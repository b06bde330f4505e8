/*
 * Robolectric tests of the path from the start screen through the home tiles to the drawer. The
 * first test follows the splash to MainActivity and clicks each tile, checking the class of the
 * activity it starts. The second holds the splash's IO work on a TestScheduler and releases it
 * only after the splash is destroyed. It then expects no RxJava errors and no started activity.
 * The remaining tests build the drawer, check its layout, its item clicks and the items it leaves
 * out for the fleet, and each one signs in driver 41 first.
 */
package com.solnonia.hvat.main_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solnonia.hvat.MainLooper;
import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.alerts.AlertActivity;
import com.solnonia.hvat.jobsite.JobSiteListActivity;
import com.solnonia.hvat.jobsite.JobSiteListFragment;
import com.solnonia.hvat.main_activity_drawer.DrawerItem;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.hvat.workorder.WorkOrderListActivity;
import com.solnonia.hvat.workorder.WorkOrderListFragment;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.preferences.DbPreferenceStore;
import com.solnonia.vtlib.services.LoggedInDriver;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import start.HostAccountManager;
import start.HostPhone;
import start.HostSyncManager;
import start.StartApp;

/**
 * The start screen routes a signed-in driver to the home tiles (and nowhere once it is left before
 * its startup work ends); each tile opens its screen and the driver-logs tile opens the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {

    /** Lets the startup work finish on its worker thread and its routing reach the main thread. */

    private static String opened(Activity home, int tile) {
        // The shadow returns started intents oldest first, so if a tile starts nothing this call
        // returns an earlier unread intent or fails on null.
        home.findViewById(tile).performClick();
        return Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theSplashRoutesToTheTilesWhichOpenTheirScreens() {
        SignedIn.driver("driver@example.com", 41L);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainLooper.settle(500);

        ShadowActivity shadowSplash = Shadows.shadowOf(splash);
        // The first activity the splash starts must be the home screen.
        Intent main = shadowSplash.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Built from the splash's own intent, so any extras it carries reach MainActivity.
        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        MainLooper.settle(500);

        assertEquals(JobSiteListActivity.class.getName(), opened(home, R.id.jobsite_button));
        assertEquals(WorkOrderListActivity.class.getName(), opened(home, R.id.workorder_icon));
        assertEquals(AlertActivity.class.getName(), opened(home, R.id.alert_button));
        // This tile is handled without the helper so that its intent can be kept and the drawer
        // built from it.
        home.findViewById(R.id.drivertraq_button).performClick();
        Intent drawer = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivityDrawer.class.getName(), drawer.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(MainActivityDrawer.class, drawer).setup().get());
    }

    @Test
    public void aSplashLeftBeforeItsStartupWorkEndsRoutesNowhere() {
        SignedIn.driver("driver@example.com", 41L);
        // Nothing runs on the TestScheduler until triggerActions, so work scheduled on
        // Schedulers.io() waits here.
        TestScheduler worker = new TestScheduler(); // the startup work waits until the driver has left
        RxJavaPlugins.setIoSchedulerHandler(s -> worker);
        List<Throwable> crashes = new ArrayList<>(); // what would end the app on a phone
        // RxJava sends undeliverable errors to this global handler; collecting them keeps them
        // from being rethrown.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
            // The splash is finished and torn down before the held work is released, so that work
            // runs only after the screen is destroyed.
            left.get().finish();
            left.pause().stop().destroy();
            worker.triggerActions();
            MainLooper.settle(500);
            // Comparing the list's text puts any collected exceptions into the failure message.
            assertEquals("[]", crashes.toString());
            assertNull(Shadows.shadowOf(left.get()).getNextStartedActivity());
        } finally {
            // Restores the default schedulers and error handler, so later tests run unchanged.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void theDrawersAccountListAndItemsTakeTurnsInOneSpace() {
        SignedIn.driver("driver@example.com", 41L);
        Activity drawer = Robolectric.buildActivity(MainActivityDrawer.class).setup().get();
        MainLooper.settle(500);
        View left = drawer.findViewById(R.id.slider_menu_left);
        // The drawer panel is measured and laid out at exactly 480 × 800, so the tops and heights
        // compared below come from a real layout pass.
        left.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        left.layout(0, 0, 480, 800);
        View items = drawer.findViewById(R.id.navigation_items);
        View accounts = drawer.findViewById(R.id.account_items);
        // the hidden account list (Add driver, Make driver) leaves no gap above the items
        assertEquals(View.INVISIBLE, accounts.getVisibility());
        // Equal tops and heights mean the hidden account list and the items fill the same space.
        assertEquals(accounts.getTop(), items.getTop());
        assertEquals(accounts.getHeight(), items.getHeight());
    }

    @Test
    public void drawerItemsShowTheirScreensInTheFrame() {
        // The driver's settings, stored as the settings screen stores them.
        DbPreferenceStore settings = new DbPreferenceStore(41L,
                VtApplication.instance.getAppComponent().getEquipmentDao());
        // Both flags are stored under driver 41, the same id signed in below, before the drawer
        // that reads them is built.
        settings.putBoolean("preference_show_jobsite_key", true);
        settings.putBoolean("preference_show_workorder_key", true);
        HostPhone.play(); // its work-order item needs a phone
        SignedIn.driver("driver@example.com", 41L);
        Activity drawer = Robolectric.buildActivity(MainActivityDrawer.class).setup().get();
        MainLooper.settle(500);
        ListView items = drawer.findViewById(R.id.navigation_items);
        String[] wanted = {JobSiteListFragment.class.getName(), WorkOrderListFragment.class.getName()};
        int[] ids = {MainActivityDrawer.Companion.getITEM_JOBSITE(), MainActivityDrawer.Companion.getITEM_WORKORDER()};

        for (int k = 0; k < ids.length; k++) {
            // Stays -1 if the id is missing, and the getView call below then fails.
            int position = -1;
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                // If the same id appears more than once, the last matching position is the one
                // used.
                if (((DrawerItem) items.getAdapter().getItem(i)).getId() == ids[k]) position = i;
            }
            // The row view comes from the adapter itself, and the position is also passed as the
            // item id.
            items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
            // Gives the fragment swap time to commit before the frame is inspected.
            MainLooper.settle(500);
            assertEquals(wanted[k], drawer.getFragmentManager().findFragmentById(R.id.frame_container).getClass().getName());
        }
    }

    @Test
    @Config(shadows = {HostAccountManager.class, HostSyncManager.class})
    public void theDrawerLeavesOutDocumentsWhereTheFleetHidesThem() throws Exception {
        LoggedInDriver driver = LoggedInDriver.startsTheApp(office -> {
            StartApp.driverOfFleet(office, LoggedInDriver.NAME);
            // The fleet property for showing documents is set to "false" before the app starts.
            StartApp.property(office, RuntimeEnvironment.getApplication().getString(R.string.account_prop_hos_show_documents), "false");
        });
        try {
            ListView items = driver.screen.findViewById(R.id.navigation_items);
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < items.getAdapter().getCount(); i++) ids.add(((DrawerItem) items.getAdapter().getItem(i)).getId());
            assertTrue(ids.contains(MainActivityDrawer.Companion.getITEM_HOURS_OF_SERVICE_TILE()));
            assertFalse(ids.contains(MainActivityDrawer.Companion.getITEM_DOCUMENTS()));
        } finally {
            // Stopped in a finally block, so a failed assertion still shuts the started app down.
            driver.stop();
        }
    }
}
