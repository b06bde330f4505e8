/*
 * Runs Android runtime permission requests for one activity and routes each result to the callback
 * given with it. Every pending request is kept in a registry shared by all managers and keyed by
 * request code, so the manager that receives the result need not be the one that asked.
 * requestPermissions asks only for permissions not yet granted, and only when no request with that
 * code is pending. The activity must forward its system result to onRequestPermissionsResult,
 * which notifies the callback once and frees the code.
 */
package com.solnonia.vtlib.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    private Activity activity;
    private RequestRegistry requestRegistry;

    private static class RequestRegistry {
        /**
         * Created on first use and shared by every PermissionManager in the process.
         */
        private static RequestRegistry instance;

        private LongSparseArray<PendingRequest> pendingRequests;

        private RequestRegistry() {
            pendingRequests = new LongSparseArray<>();
        }

        public static RequestRegistry getInstance() {
            if (instance == null) {
                instance = new RequestRegistry();
            }

            return instance;
        }

        /**
         * int codes are stored as long keys; putting the same code again replaces the request, but
         * requestPermissions only puts one when none is pending.
         */
        public void putRequest(int requestCode, PendingRequest request) {
            pendingRequests.put(requestCode, request);
        }

        public PendingRequest getRequest(int requestCode) {
            return pendingRequests.get(requestCode);
        }

        public void removeRequest(int requestCode) {
            pendingRequests.remove(requestCode);
        }
    }

    public PermissionManager(Activity activity) {
        this.activity = activity;
        this.requestRegistry = RequestRegistry.getInstance();
    }

    /**
     * Checks only the primary name, so Location counts as granted with fine location alone.
     */
    public static boolean hasPermission(Context context, Permission permission) {
        return isPermissionGranted(context, permission);
    }

    private static boolean isPermissionGranted(Context context, Permission permission) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, permission.getPrimaryPermission())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Nothing happens, and the callback is never called, when a request with this code is still
     * pending or every permission is already granted. A caller that needs the follow-up action
     * must check hasPermission itself, as MediaReportActivity does.
     */
    public void requestPermissions(Permission[] permissions, int requestCode, PermissionCallback callback) {
        if (requestRegistry.getRequest(requestCode) == null) {
            // Don't include permissions that are already granted
            permissions = filterUngranted(permissions);

            if (permissions.length > 0) {
                PendingRequest request = new PendingRequest(permissions, requestCode, callback);
                requestRegistry.putRequest(requestCode, request);
                android.support.v4.app.ActivityCompat.requestPermissions(activity, request.getPermissionNames(), requestCode);
            }
        }
    }

    private Permission[] filterUngranted(Permission[] permissions) {
        List<Permission> ungrantedPermissions = new ArrayList<>();
        for (Permission permission : permissions) {
            boolean granted = isPermissionGranted(activity.getApplicationContext(), permission);
            if (!granted) {
                ungrantedPermissions.add(permission);
            }
        }

        return ungrantedPermissions.toArray(new Permission[ungrantedPermissions.size()]);
    }

    /**
     * Results are all-or-nothing: one denial sends the whole list to onPermissionsDenied. Names
     * that match no Permission are left out of the list. An empty grantResults counts as a
     * denial.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PendingRequest request = requestRegistry.getRequest(requestCode);
        if (request != null) {
            List<Permission> result = new ArrayList<>();
            for (String permissionName : permissions) {
                Permission permission = Permission.fromPermissionName(permissionName);
                if (permission != null) {
                    result.add(permission);
                }
            }

            // Example: grantResults {GRANTED, DENIED} sends both permissions to
            // onPermissionsDenied.
            if (grantResults.length > 0 && allGranted(grantResults)) {
                request.getCallback().onPermissionsGranted(requestCode, result);
            } else {
                request.getCallback().onPermissionsDenied(requestCode, result);
            }

            // Frees the code so the same request can be made again.
            requestRegistry.removeRequest(requestCode);
        }
    }

    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
