package com.solnonia.hvat.main_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.alerts.AlertActivity;
import com.solnonia.hvat.jobsite.JobSiteListActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.hvat.workorder.WorkOrderListActivity;
import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start screen routes a signed-in driver to the home tiles; each tile opens its screen and the
 * driver-logs tile opens the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {

    /** Lets the startup work finish on its worker thread and its routing reach the main thread. */
    private static void settle() {
        for (int i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String opened(Activity home, int tile) {
        home.findViewById(tile).performClick();
        return Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theSplashRoutesToTheTilesWhichOpenTheirScreens() {
        SignedIn.driver("driver@example.com", 41L);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();

        ShadowActivity shadowSplash = Shadows.shadowOf(splash);
        Intent main = shadowSplash.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        settle();

        assertEquals(JobSiteListActivity.class.getName(), opened(home, R.id.jobsite_button));
        assertEquals(WorkOrderListActivity.class.getName(), opened(home, R.id.workorder_icon));
        assertEquals(AlertActivity.class.getName(), opened(home, R.id.alert_button));
        home.findViewById(R.id.drivertraq_button).performClick();
        Intent drawer = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivityDrawer.class.getName(), drawer.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(MainActivityDrawer.class, drawer).setup().get());
    }
}
