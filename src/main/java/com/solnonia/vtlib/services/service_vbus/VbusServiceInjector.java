/*
 * Static setters that assign dependencies into VbusService fields: the user session, asset
 * repository, worker HandlerThread, device preferences, UserPermissions helper and service
 * factory. Each method writes one field without checks. These setters must run before the service
 * reads those fields. A skipped setter leaves its field with whatever value it already held.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.os.HandlerThread;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.UserPermissions;

public final class VbusServiceInjector {
    public static void injectUserSession(VbusService $this, IUserSession userSession) {
        $this.backgroundSession = userSession;
    }

    public static void injectHelper(VbusService $this, AssetRepository helper) {
        $this.equipmentUtil = helper;
    }

    public static void injectHandlerThread(VbusService $this, HandlerThread handlerThread) {
        $this.workerThread = handlerThread;
    }

    public static void injectDevicePrefs(VbusService $this, AppPreferences devicePrefs) {
        $this.devicePrefs = devicePrefs;
    }

    public static void injectClock(VbusService $this, UserPermissions clock) {
        $this.userUtils = clock;
    }

    public static void injectServiceFactory(VbusService $this, VbusServiceFactory serviceFactory) {
        $this.vbusCoreFactory = serviceFactory;
    }
}
