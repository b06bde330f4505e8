/*
 * Holds one outstanding permission request in PermissionManager's registry: the permissions asked
 * for, their request code and the callback to notify. getPermissionNames gives each permission's
 * primary Android name, in the same order, for the system request.
 */
package com.solnonia.vtlib.permission;

import java.util.ArrayList;
import java.util.List;

public class PendingRequest {
    private Permission[] permissions;
    private int requestCode;
    private PermissionCallback callback;

    public PendingRequest(Permission[] permissions, int requestCode, PermissionCallback callback) {
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public String[] getPermissionNames() {
        List<String> permissionNames = new ArrayList<String>();

        for (Permission permission : permissions) {
            permissionNames.add(permission.getPrimaryPermission());
        }

        return permissionNames.toArray(new String[permissions.length]);
    }

    public PermissionCallback getCallback() {
        return callback;
    }
}
