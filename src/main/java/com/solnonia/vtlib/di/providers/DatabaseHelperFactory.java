/*
 * Builds an AccountPropertyRequest via ApiModule.provideAccountPropertyRequest. Its OkHttpHelper
 * is the type AuthRepositoryFactory returns, and its Gson the type GsonProviderFactory returns,
 * both read from the stored providers on each provide().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies AccountPropertyRequest through ApiModule.provideAccountPropertyRequest from a
 * context, an OkHttpHelper and an Gson.
 */
public final class DatabaseHelperFactory implements Factory {
    private final Provider<Context> context;
    /**
     * Holds the OkHttpHelper that is passed second to provideAccountPropertyRequest.
     */
    private final Provider<OkHttpHelper> repositoryProvider;
    private final Provider<Gson> gsonProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public DatabaseHelperFactory(Provider<Context> context, Provider<OkHttpHelper> repositoryProvider,
                                 Provider<Gson> gsonProvider) {
        this.context = context;
        this.repositoryProvider = repositoryProvider;
        this.gsonProvider = gsonProvider;
    }

    public AccountPropertyRequest provide() {
        // The three providers are read in order on every call, so a provider that creates new
        // objects gives each AccountPropertyRequest its own OkHttpHelper and Gson; a null result
        // throws NullPointerException.
        return Preconditions.checkNotNull(ApiModule.provideAccountPropertyRequest(
                this.context.get(),
                this.repositoryProvider.get(),
                this.gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static DatabaseHelperFactory create(Provider<Context> context,
                                               Provider<OkHttpHelper> repositoryProvider,
                                               Provider<Gson> gsonProvider) {
        return new DatabaseHelperFactory(context, repositoryProvider, gsonProvider);
    }
}
