/*
 * Checks, through the real DriverLogsCardActivity, what tapping the vehicle-bus connection
 * indicator opens under different sessions and connection states. The first test signs two drivers
 * in, registers a vehicle asset as the current vehicle and posts sticky connected-bus events, then
 * compares the dialogs shown before and after the co-driver is given the background session. The
 * second test posts a CONNECTING status, taps the indicator's view in the action menu and builds
 * the activity that tap started. Both post sticky EventBus events before the screen is built and
 * idle the main looper after each UI step.
 */
package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.VtProvider;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The vehicle device belongs to the driving session (the primary driver's, which runs the
 * background services): a co-driver in front is refused its actions until it becomes the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingSessionActionsTest {

    @Test
    public void onlyTheDrivingSessionMayHandleTheVehicleDevice() {
        Context app = RuntimeEnvironment.getApplication();
        // Registers the app's content provider with Robolectric, so inserts made through
        // VtContract.AUTHORITY reach it.
        Robolectric.setupContentProvider(VtProvider.class, VtContract.AUTHORITY);
        IUserSession driver = SignedIn.driver("driver@example.com", 41L);
        IUserSession coDriver = SignedIn.driver("codriver@example.com", 42L);
        // Right after sign-in, the driver, who signed in first, holds the offline session and the
        // co-driver does not; the rest of the test depends on that split.
        assertTrue(driver.isOfflineSession());
        assertFalse(coDriver.isOfflineSession());
        assertFalse(driver.isStale() || coDriver.isStale());
        Asset truck = new Asset();
        truck.setName2("Truck 7");
        truck.setAssetType(AssetType.Vehicle);
        truck.setUpdatedMillis(70L);
        truck.setVisibilitySetIds(new long[] {1L});
        truck.setAssetGroup(new AssetGroup());
        // insert2 returns the new row's URI, and the id at its end becomes the current vehicle
        // asset id.
        long truckId = ContentUris.parseId(VtApplication.Companion.getAppComponent().getAssetProvider().insert2(truck));
        VtApplication.Companion.getAppComponent().getPreferencesStore().setVehicleAssetId(truckId);
        // Sticky, so the activity built afterwards receives the vehicle data and the connected
        // status as soon as it subscribes.
        EventBus.getDefault().postSticky(new VbusDataEvent(new VbusData()));
        EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTED));

        // The co-driver in front: the connected device's details are the primary driver's.
        Activity screen = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        // Pending main-looper work runs before and after the click, so the dialog has been added
        // before the fragment lookups.
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(screen).clickMenuItem(R.id.vbus_connection_indicator);
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("VbusRestrictionErrorDialog"));
        assertNull(screen.getFragmentManager().findFragmentByTag("ConnectedVbusDeviceInfoDialog"));

        // The co-driver is made the driver (switching with the services): now it may.
        SessionManager sessions = VtApplication.Companion.getAppState(app);
        // Hands the background session to the co-driver; as a result the former driver loses its
        // offline status.
        sessions.assignBackgroundSession(coDriver);
        assertFalse(driver.isOfflineSession());
        // A new screen is built so that it starts under the changed session instead of reusing the
        // first one.
        Activity again = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(again).clickMenuItem(R.id.vbus_connection_indicator);
        ShadowLooper.idleMainLooper();
        assertNull(again.getFragmentManager().findFragmentByTag("VbusRestrictionErrorDialog"));
        assertNotNull(again.getFragmentManager().findFragmentByTag("ConnectedVbusDeviceInfoDialog"));
    }

    @Test
    public void theConnectingStepsSayWhatTheyWaitFor() {
        Robolectric.setupContentProvider(VtProvider.class, VtContract.AUTHORITY);
        LoggedInDriver.login("driver@example.com", 41L);
        EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTING));

        // While the device connects, the driver taps the indicator's spinner: the progress dialog.
        Activity screen = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The indicator is reached as the first child of the ActionMenuView and clicked as a view;
        // this starts an activity rather than showing a fragment.
        menuView(screen.getWindow().getDecorView()).getChildAt(0).performClick();
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        // The activity is built from the intent the click started, so it gets whatever extras the
        // screen passed.
        Activity dialog = Robolectric.buildActivity(VbusProgressDialogActivity.class, opened).setup().get();
        assertEquals("Connecting…", ((TextView) dialog.findViewById(R.id.connectingTV)).getText().toString());
        assertEquals("Waiting for GPS…", ((TextView) dialog.findViewById(R.id.waitingForGpsTV)).getText().toString());
    }

    /**
     * Depth-first search of the view tree, children in index order, returning the first
     * ActionMenuView met or null when there is none; a view that isn't a ViewGroup ends the search
     * on its branch.
     */
    private static ActionMenuView menuView(View view) {
        if (view instanceof ActionMenuView) return (ActionMenuView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = menuView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
