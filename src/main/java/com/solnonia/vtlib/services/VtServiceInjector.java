/*
 * Static setters that each assign one collaborator directly to a field of a VtService. This lets
 * injection code populate the service without constructor arguments. Nothing checks for null or
 * for repeated calls, so the last value set wins.
 */
package com.solnonia.vtlib.services;

import android.os.HandlerThread;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.services.gps.EldPositionService;
import com.solnonia.vtlib.services.location.LocationTrackingService;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionService;
import com.solnonia.vtlib.services.service_violation.DriverViolationService;
import com.solnonia.vtlib.services.driverstatus.DriverStatusService;

public final class VtServiceInjector {


    public static void setUserPreferenceUtil(VtService service, IUserPreferenceUtil userPrefs) {
        service.userPrefs = userPrefs;
    }

    public static void setEldPositionService(VtService service, EldPositionService positionCore) {
        service.positionCore = positionCore;
    }

    public static void setDriverViolationService(VtService service, DriverViolationService driverViolationCore) {
        service.driverViolationCore = driverViolationCore;
    }

    public static void setLocationTrackingService(VtService service, LocationTrackingService trackingCore) {
        service.trackingCore = trackingCore;
    }

    public static void setMalfunctionService(VtService service, MalfunctionService malfunctionCore) {
        service.malfunctionCore = malfunctionCore;
    }

    public static void setDriverStatusService(VtService service, DriverStatusService driverStatusCore) {
        service.driverStatusCore = driverStatusCore;
    }

    /**
     * Stores the thread only; this setter neither starts nor quits it.
     */
    public static void setHandlerThread(VtService service, HandlerThread workerThread) {
        service.workerThread = workerThread;
    }
}
