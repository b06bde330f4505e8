package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.b.f_2;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies AccountPropertyRequest through ProvidersModule2.provideAccountPropertyRequest from a
 * context, an OkHttpHelper and an f_2.
 */
public final class DatabaseHelperFactory implements Factory {
    private final Provider<Context> context;
    private final Provider<OkHttpHelper> repositoryProvider;
    private final Provider<f_2> gsonProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public DatabaseHelperFactory(Provider<Context> context, Provider<OkHttpHelper> repositoryProvider,
                                 Provider<f_2> gsonProvider) {
        this.context = context;
        this.repositoryProvider = repositoryProvider;
        this.gsonProvider = gsonProvider;
    }

    /**
     * The providers are resolved left to right on every call, with no caching. A null result
     * throws NullPointerException with the message below.
     */
    public AccountPropertyRequest provide() {
        return Preconditions.checkNotNull(ProvidersModule2.provideAccountPropertyRequest(
                this.context.get(),
                this.repositoryProvider.get(),
                this.gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static DatabaseHelperFactory create(Provider<Context> context,
                                               Provider<OkHttpHelper> repositoryProvider,
                                               Provider<f_2> gsonProvider) {
        return new DatabaseHelperFactory(context, repositoryProvider, gsonProvider);
    }
}
