/*
 * Builds a MessagingTokenApi via ApiModule.provideMessagingTokenApi from a Context, an
 * OkHttpHelper and a Gson. All three are read from their providers when provide() runs, not when
 * the factory is built. Its structure is the same as EventLogFactory's.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.MessagingTokenApi;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies MessagingTokenApi from ApiModule.provideMessagingTokenApi using a context, an
 * OkHttpHelper and an Gson.
 */
public final class LogEntryFactory implements Factory {
    private final Provider<Context> context;
    /**
     * Holds the OkHttpHelper passed second; gsonProvider holds the Gson passed third.
     */
    private final Provider<OkHttpHelper> clientProvider;
    private final Provider<Gson> gsonProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public LogEntryFactory(Provider<Context> context,
                           Provider<OkHttpHelper> clientProvider,
                           Provider<Gson> gsonProvider) {
        this.context = context;
        this.clientProvider = clientProvider;
        this.gsonProvider = gsonProvider;
    }

    public MessagingTokenApi provide() {
        // A null from provideMessagingTokenApi surfaces as a NullPointerException with the message
        // below, never as a null returned by get().
        return Preconditions.checkNotNull(ApiModule.provideMessagingTokenApi(
                this.context.get(),
                this.clientProvider.get(),
                this.gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Returns a new factory on each call.
     */
    public static LogEntryFactory create(Provider<Context> context,
                                         Provider<OkHttpHelper> clientProvider,
                                         Provider<Gson> gsonProvider) {
        return new LogEntryFactory(context, clientProvider, gsonProvider);
    }
}
