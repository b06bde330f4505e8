/*
 * Builds a UserAccountApi via ApiModule.provideUserAccountApi from a Context, an AccountHelper, an
 * OkHttpHelper and a Gson. AccountHelper is also the input of AuthInterceptorFactory and
 * OkHttpClientFactory, whose interceptors are built from the same type.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies UserAccountApi through ApiModule.provideUserAccountApi. Besides the usual
 * context, OkHttpHelper and Gson, it needs an AccountHelper, which is passed second.
 */
public final class UserRepositoryFactory implements Factory {
    private final Provider<Context> context;
    /**
     * The AccountHelper fills the second parameter, the OkHttpHelper the third and the Gson the
     * fourth, so the order here differs from the three-input API factories, where the OkHttpHelper
     * is second.
     */
    private final Provider<AccountHelper> authProvider;
    private final Provider<OkHttpHelper> repositoryProvider;
    private final Provider<Gson> gsonProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public UserRepositoryFactory(Provider<Context> context,
                                 Provider<AccountHelper> authProvider,
                                 Provider<OkHttpHelper> repositoryProvider,
                                 Provider<Gson> gsonProvider) {
        this.context = context;
        this.authProvider = authProvider;
        this.repositoryProvider = repositoryProvider;
        this.gsonProvider = gsonProvider;
    }

    public UserAccountApi provide() {
        // The providers are read from context to Gson in that order; a null UserAccountApi makes
        // checkNotNull throw a NullPointerException with the message below.
        return Preconditions.checkNotNull(ApiModule.provideUserAccountApi(
                this.context.get(),
                this.authProvider.get(),
                this.repositoryProvider.get(),
                this.gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Stores the four providers without calling them; nothing is built until get() runs.
     */
    public static UserRepositoryFactory create(Provider<Context> context,
                                               Provider<AccountHelper> authProvider,
                                               Provider<OkHttpHelper> repositoryProvider,
                                               Provider<Gson> gsonProvider) {
        return new UserRepositoryFactory(context, authProvider, repositoryProvider, gsonProvider);
    }
}
