/*
 * Drives vehicle bus reading for one selected vehicle within the PreferenceAwareService lifecycle.
 * onStart asks the handler factory for a VbusConnection on the worker handler, then builds a
 * VbusProcessing over it. onStop disposes that processing, and resetVbus resumes the connection.
 * Both onStop and resetVbus depend on onStart having run first, and throw a NullPointerException
 * otherwise.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.PreferenceAwareService;
import com.solnonia.vtlib.vbus.connection.VbusConnection;
import com.solnonia.vtlib.vbus.connection.VbusHandlerFactory;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class VbusService2 extends PreferenceAwareService {
    /**
     * Assigned in onStart and replaced on every start; onStop does not clear it.
     */
    private VbusConnection vbusManager;
    private final IAsset selectedVehicle;
    private final VbusHandlerFactory vbusManagerFactory;
    private final VbusProcessingFactory vbusProcessingFactory;
    private VbusProcessing processing;

    public VbusService2(@NotNull Context context, @NotNull Handler workerHandler, @NotNull IUserSession userSession, @NotNull AppPreferences devicePrefs, @NotNull SharedPreferences sharedPrefs, @NotNull IAsset selectedVehicle, @NotNull VbusHandlerFactory vbusManagerFactory, @NotNull VbusProcessingFactory vbusProcessingFactory) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(sharedPrefs, "sharedPrefs");
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        Intrinsics.checkParameterIsNotNull(vbusManagerFactory, "vbusManagerFactory");
        Intrinsics.checkParameterIsNotNull(vbusProcessingFactory, "vbusProcessingFactory");

        this.selectedVehicle = selectedVehicle;
        this.vbusManagerFactory = vbusManagerFactory;
        this.vbusProcessingFactory = vbusProcessingFactory;

    }

    @Override
    public void onStart() {
        // A null result from the handler factory becomes an immediate NullPointerException, before
        // any processing is created.
        this.vbusManager = vbusManagerFactory.createHandler(selectedVehicle, getWorkerHandler());
        if (vbusManager == null) {
            Intrinsics.throwNpe();
        }
        processing = vbusProcessingFactory.createProcessing(this.getUserSession(), vbusManager);
    }

    @Override
    public void onStop() {
        // Only the processing is disposed; the connection is not closed here. A later onStart
        // builds a fresh connection and processing.
        if (this.processing == null) {
            Intrinsics.throwNpe();
        }
        this.processing.dispose();
    }

    public final void resetVbus() {
        if (vbusManager == null) {
            Intrinsics.throwNpe();
        }
        // Resumes the existing connection without rebuilding the processing.
        vbusManager.resume();
    }
}
