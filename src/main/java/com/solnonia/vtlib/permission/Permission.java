/*
 * Maps the app's permission groups to Android manifest permission names. The first name of each is
 * the primary one, the only one PermissionManager checks and requests. Further names, as for
 * Location, only let a system result that names them map back through fromPermissionName, which
 * returns the first constant listing the name, or null.
 */
package com.solnonia.vtlib.permission;

import android.Manifest;

public enum Permission {
    Camera(Manifest.permission.CAMERA),
    Contact(Manifest.permission.GET_ACCOUNTS),
    Location(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    Microphone(Manifest.permission.RECORD_AUDIO),
    Phone(Manifest.permission.READ_PHONE_STATE),
    SMS(Manifest.permission.SEND_SMS),
    Storage(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private String[] permissionNames;

    Permission(String... permissionNames) {
        this.permissionNames = permissionNames;
    }

    public static Permission fromPermissionName(String permissionName) {
        for (Permission permission : values()) {
            if (permission.matchesName(permissionName)) {
                return permission;
            }
        }

        return null;
    }

    public boolean matchesName(String permissionName) {
        for (String name : permissionNames) {
            if (name.equals(permissionName)) {
                return true;
            }
        }

        return false;
    }

    public String getPrimaryPermission() {
        return permissionNames[0];
    }
}
