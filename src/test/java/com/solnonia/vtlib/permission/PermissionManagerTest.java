/*
 * A plain Activity is built with Robolectric and a PermissionManager is wrapped around it. Each
 * test requests Permission groups under a numeric code, and results are fed back through
 * onRequestPermissionsResult as the platform would deliver them. Instead of showing a dialog, the
 * activity's shadow records the last requested platform names. The shared callback writes each
 * outcome as "granted|denied code [groups]" into calls, and the tests compare that list.
 */
package com.solnonia.vtlib.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private Activity activity;
    private PermissionManager manager;
    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> calls = new ArrayList<>();

    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onPermissionsGranted(int requestCode, List<Permission> permissions) {
            // Entries read like "granted 10 [Phone]", with the code and the list's toString.
            calls.add("granted " + requestCode + " " + permissions);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<Permission> permissions) {
            calls.add("denied " + requestCode + " " + permissions);
        }
    };

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume, so it can request
        // permissions.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new PermissionManager(activity);
    }

    @Test
    public void asksOnlyForUngrantedPermissionsUnderTheirPrimaryNames() {
        // Camera is granted before the request, so only Location is still missing.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        manager.requestPermissions(new Permission[]{Permission.Camera, Permission.Location}, 7, callback);

        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(7, request.requestCode);
        // Location is asked for only as ACCESS_FINE_LOCATION. The denial test below shows that a
        // result for ACCESS_COARSE_LOCATION still counts for Location.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        assertTrue(PermissionManager.hasPermission(activity, Permission.Camera));
        assertFalse(PermissionManager.hasPermission(activity, Permission.Location));
    }

    @Test
    public void nothingIsAskedWhenEverythingIsGranted() {
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        manager.requestPermissions(new Permission[]{Permission.Camera}, 8, callback);

        // Nothing was requested from the platform, so no code is pending, and the result fed next
        // must not reach the callback.
        assertNull(Shadows.shadowOf(activity).getLastRequestedPermission());
        // No request is pending, so a result for the code is ignored.
        manager.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(calls.isEmpty());
    }

    @Test
    public void oneDenialDeniesTheWholeRequestAndFreesTheCode() {
        manager.requestPermissions(new Permission[]{Permission.Microphone, Permission.Location}, 9, callback);

        // Of three results, RECORD_AUDIO is granted, ACCESS_COARSE_LOCATION is denied, and
        // "unknown" matches no requested group. The single denial makes the whole request denied,
        // and both requested groups are listed.
        manager.onRequestPermissionsResult(9,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, "unknown"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("denied 9 [Microphone, Location]"), calls);
        // The code is free again once the result was delivered.
        manager.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The size stays at 1 because code 9 was no longer pending, so the second result found no
        // request to answer.
        assertEquals(1, calls.size());
    }

    @Test
    public void aPendingCodeBlocksAnotherRequestWithTheSameCode() {
        manager.requestPermissions(new Permission[]{Permission.Phone}, 10, callback);
        // Code 10 is still pending for Phone, so this Storage request is not taken and does not
        // replace it.
        manager.requestPermissions(new Permission[]{Permission.Storage}, 10, callback);

        manager.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Only the first request's callback fires, naming Phone alone.
        assertEquals(Arrays.asList("granted 10 [Phone]"), calls);
    }

    @Test
    public void anInterruptedRequestWithNoResultsIsNotAGrant() {
        manager.requestPermissions(new Permission[]{Permission.Camera}, 11, callback);

        // Empty arrays are what an interrupted request delivers. They give a denial with an empty
        // list, not a denial naming Camera.
        manager.onRequestPermissionsResult(11, new String[0], new int[0]);

        assertEquals(Arrays.asList("denied 11 []"), calls);
    }
}
