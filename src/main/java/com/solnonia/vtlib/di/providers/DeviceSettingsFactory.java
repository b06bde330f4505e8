/*
 * Creates an FmcsaService via ApiModule.provideFmcsaService, passing a Context, an OkHttpHelper
 * and a Gson that are read from the stored providers when provide() runs. Its shape matches
 * DatabaseHelperFactory, EventLogFactory, LogEntryFactory and SessionStoreFactory; only the module
 * method and the return type differ.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.FmcsaService;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies FmcsaService from ApiModule.provideFmcsaService. It takes the same three
 * dependencies as the other API factories here: a context, an OkHttpHelper and an Gson.
 */
public final class DeviceSettingsFactory implements Factory {
    private final Provider<Context> context;
    /**
     * Holds the OkHttpHelper that is passed second.
     */
    private final Provider<OkHttpHelper> clientProvider;
    private final Provider<Gson> gsonProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public DeviceSettingsFactory(Provider<Context> context,
                                 Provider<OkHttpHelper> clientProvider,
                                 Provider<Gson> gsonProvider) {
        this.context = context;
        this.clientProvider = clientProvider;
        this.gsonProvider = gsonProvider;
    }

    public FmcsaService provide() {
        // Reads context, client and Gson in that order; if provideFmcsaService returns null,
        // checkNotNull throws a NullPointerException with the message below rather than returning
        // null to the caller of get().
        return Preconditions.checkNotNull(ApiModule.provideFmcsaService(
                this.context.get(),
                this.clientProvider.get(),
                this.gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Returns a new factory per call, with the providers kept unevaluated.
     */
    public static DeviceSettingsFactory create(Provider<Context> context,
                                               Provider<OkHttpHelper> clientProvider,
                                               Provider<Gson> gsonProvider) {
        return new DeviceSettingsFactory(context, clientProvider, gsonProvider);
    }
}
