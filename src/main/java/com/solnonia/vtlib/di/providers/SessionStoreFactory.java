/*
 * Builds an AccountDetailsRequest via ApiModule.provideAccountDetailsRequest. It has the same
 * three inputs and structure as DeviceSettingsFactory and EventLogFactory, so only the module
 * method and the return type set it apart. The OkHttpHelper it takes is the type
 * AuthRepositoryFactory returns.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.AccountDetailsRequest;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies AccountDetailsRequest from ApiModule.provideAccountDetailsRequest, built from a
 * context, an OkHttpHelper and an Gson fetched again on each call.
 */
public final class SessionStoreFactory implements Factory {
    private final Provider<Context> context;
    /**
     * Holds the OkHttpHelper passed second to provideAccountDetailsRequest.
     */
    private final Provider<OkHttpHelper> clientProvider;
    private final Provider<Gson> gsonProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public SessionStoreFactory(Provider<Context> context,
                               Provider<OkHttpHelper> clientProvider,
                               Provider<Gson> gsonProvider) {
        this.context = context;
        this.clientProvider = clientProvider;
        this.gsonProvider = gsonProvider;
    }

    public AccountDetailsRequest provide() {
        // Inputs are read in the order context, OkHttpHelper, Gson; a null result is rejected by
        // checkNotNull, which throws a NullPointerException with the message below.
        return Preconditions.checkNotNull(ApiModule.provideAccountDetailsRequest(
                this.context.get(),
                this.clientProvider.get(),
                this.gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Returns a new factory; the providers are kept uncalled until get().
     */
    public static SessionStoreFactory create(Provider<Context> context,
                                             Provider<OkHttpHelper> clientProvider,
                                             Provider<Gson> gsonProvider) {
        return new SessionStoreFactory(context, clientProvider, gsonProvider);
    }
}
