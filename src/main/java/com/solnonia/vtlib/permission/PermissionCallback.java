/*
 * Receives the outcome of a permission request, identified by the caller's request code.
 */
package com.solnonia.vtlib.permission;

import java.util.List;

public interface PermissionCallback {
    void onPermissionsGranted(int requestCode, List<Permission> permissions);
    void onPermissionsDenied(int requestCode, List<Permission> permissions);
}
