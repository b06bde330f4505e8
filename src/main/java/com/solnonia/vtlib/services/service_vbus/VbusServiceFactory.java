/*
 * Creates a VbusService2 for a chosen vehicle. Context, handler, user session, device preferences
 * and shared preferences are drawn from their providers on each createService call. The two
 * factories are held directly and passed to every service built. Each drawn value is null-checked,
 * so a missing binding fails here rather than later inside the service.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.VbusHandlerFactory;

import javax.inject.Provider;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class VbusServiceFactory {
    private final Provider<Context> contextProvider;
    private final Provider<AppPreferences> devicePrefsProvider;
    private final Provider<Handler> handlerProvider;
    private final Provider<SharedPreferences> sharedPreferencesProvider;
    private final Provider<IUserSession> userSessionProvider;
    /**
     * These two factory fields are shared by every service this factory builds, unlike the
     * provider-backed fields, which are fetched anew on each call.
     */
    private final VbusHandlerFactory vbusManagerFactory;
    private final VbusProcessingFactory vbusProcessingFactory;

    /**
     * Null arguments are rejected here, and the providers stay unresolved until createService.
     */
    public VbusServiceFactory(@NotNull Provider<Context> contextProvider, @NotNull Provider<AppPreferences> devicePrefsProvider, @NotNull Provider<Handler> handlerProvider, @NotNull Provider<SharedPreferences> sharedPreferencesProvider, @NotNull Provider<IUserSession> userSessionProvider, @NotNull VbusHandlerFactory vbusManagerFactory, @NotNull VbusProcessingFactory vbusProcessingFactory) {
        Intrinsics.checkParameterIsNotNull(contextProvider, "contextProvider");
        Intrinsics.checkParameterIsNotNull(devicePrefsProvider, "devicePrefsProvider");
        Intrinsics.checkParameterIsNotNull(handlerProvider, "handlerProvider");
        Intrinsics.checkParameterIsNotNull(sharedPreferencesProvider, "sharedPreferencesProvider");
        Intrinsics.checkParameterIsNotNull(userSessionProvider, "userSessionProvider");
        Intrinsics.checkParameterIsNotNull(vbusManagerFactory, "vbusManagerFactory");
        Intrinsics.checkParameterIsNotNull(vbusProcessingFactory, "vbusProcessingFactory");

        this.contextProvider = contextProvider;
        this.devicePrefsProvider = devicePrefsProvider;
        this.handlerProvider = handlerProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.userSessionProvider = userSessionProvider;
        this.vbusManagerFactory = vbusManagerFactory;
        this.vbusProcessingFactory = vbusProcessingFactory;
    }

    @NotNull
    public final VbusService2 createService(@NotNull IAsset selectedAsset) {
        Intrinsics.checkParameterIsNotNull(selectedAsset, "selectedAsset");

        // The five providers are queried in this order. The first one that returns null or throws
        // stops creation, and the later ones are not queried.
        Context ctx = contextProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(ctx, "contextProvider.get()");

        Handler handler = handlerProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(handler, "handlerProvider.get()");

        IUserSession userSession = userSessionProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(userSession, "userSessionProvider.get()");

        AppPreferences devicePrefs = devicePrefsProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(devicePrefs, "devicePrefsProvider.get()");

        SharedPreferences sharedPreferences = sharedPreferencesProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, "sharedPreferencesProvider.get()");

        // The service is only constructed here. Its onStart, which opens the bus connection and
        // processing, is not called.
        return new VbusService2(ctx,
                handler,
                userSession,
                devicePrefs,
                sharedPreferences,
                selectedAsset,
                vbusManagerFactory,
                vbusProcessingFactory);
    }

}
