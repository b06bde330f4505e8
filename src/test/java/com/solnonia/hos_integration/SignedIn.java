package com.solnonia.hos_integration;

import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.ArrayList;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

/** The fleet and integration tests' sign-ins, through com.solnonia.vtlib.services.LoggedInDriver. */
public final class SignedIn {

    private SignedIn() {
    }

    /** The driver signs in; the server gives the driver the given permissions beside PERM_IS_DRIVER. */
    public static IUserSession driver(String name, long userId, UserPermission... permissions) {
        String[] granted = new String[permissions.length + 1];
        granted[0] = UserPermission.PERM_IS_DRIVER.name();
        for (int i = 0; i < permissions.length; i++) granted[i + 1] = permissions[i].name();
        return LoggedInDriver.signIn(name, userId, false, new int[0], granted).session;
    }

    /**
     * A driver who signed in on a new device and out again: the start screen set up the device's
     * unidentified-driver account (the primary session), which stays; no driver is logged in.
     */
    public static void thenLoggedOut() {
        IUserSession driver = LoggedInDriver.signIn("driver@example.com", 41L, true, new int[] {R.string.preference_show_driverlogs_key}, "PERM_IS_DRIVER").session;
        VtApplication.Companion.getAppState(RuntimeEnvironment.getApplication())
                .logoutAccounts(new ArrayList<>(Collections.singletonList(driver.getAccount())), false);
    }
}
