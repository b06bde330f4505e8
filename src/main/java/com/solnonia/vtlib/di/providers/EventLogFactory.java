/*
 * Creates a CurrentUserApi via ApiModule.provideCurrentUserApi. No result is kept, so each get()
 * runs provideCurrentUserApi again and returns whatever it builds.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.CurrentUserApi;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies CurrentUserApi from ApiModule.provideCurrentUserApi using a context, an
 * OkHttpHelper and an Gson.
 */
public final class EventLogFactory implements Factory {
    private final Provider<Context> context;
    /**
     * Supplies the OkHttpHelper; like the Gson from gsonProvider, it is fetched anew on every
     * provide().
     */
    private final Provider<OkHttpHelper> clientProvider;
    private final Provider<Gson> gsonProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public EventLogFactory(Provider<Context> context,
                           Provider<OkHttpHelper> clientProvider,
                           Provider<Gson> gsonProvider) {
        this.context = context;
        this.clientProvider = clientProvider;
        this.gsonProvider = gsonProvider;
    }

    public CurrentUserApi provide() {
        // The null check turns a null from provideCurrentUserApi into a NullPointerException
        // carrying the message below.
        return Preconditions.checkNotNull(ApiModule.provideCurrentUserApi(
                this.context.get(),
                this.clientProvider.get(),
                this.gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Stores the providers without calling them.
     */
    public static EventLogFactory create(Provider<Context> context,
                                         Provider<OkHttpHelper> clientProvider,
                                         Provider<Gson> gsonProvider) {
        return new EventLogFactory(context, clientProvider, gsonProvider);
    }
}
