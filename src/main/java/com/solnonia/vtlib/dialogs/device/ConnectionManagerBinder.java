package com.solnonia.vtlib.dialogs.device;

import com.solnonia.vtlib.util.UserPermissions;

// Sets the injected permissions helper on the fragment.
public final class ConnectionManagerBinder {
    /**
     * Must share the package because the field it sets is package-private.
     */
    public static void setConnectionManager(ConnectVehicleDialogFragment fragment, UserPermissions userPermissions) {
        fragment.connectionManager = userPermissions;
    }
}
