package com.solnonia.drivertraq;

import com.solnonia.vtlib.model.IUserSession;

/** The driver tests' name for the sign-in of com.solnonia.vtlib.services.LoggedInDriver. */
public final class LoggedInDriver {

    private LoggedInDriver() {
    }

    /** @see com.solnonia.vtlib.services.LoggedInDriver#login(String, long) */
    public static IUserSession login(String name, long userId) {
        return com.solnonia.vtlib.services.LoggedInDriver.login(name, userId).session;
    }
}
