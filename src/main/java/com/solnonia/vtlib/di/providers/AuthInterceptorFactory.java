/*
 * Builds an OkHttp Interceptor via ApiModule.provideCookieStoreInterceptor, reading the
 * AccountHelper from its provider only when get() or provide() runs.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.authentication.account.AccountHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.Interceptor;

/**
 * Returns the Interceptor built by ApiModule.provideCookieStoreInterceptor from a single AccountHelper.
 */
public final class AuthInterceptorFactory implements Factory {
    private final Provider<AccountHelper> authProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public AuthInterceptorFactory(Provider<AccountHelper> authProvider) {
        this.authProvider = authProvider;
    }

    public Interceptor provide() {
        // A null from the module method becomes a NullPointerException with the message below, so
        // get() on this factory returns no null.
        return Preconditions.checkNotNull(ApiModule.provideCookieStoreInterceptor(this.authProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Returns a new factory on each call, unlike AccountTypeFactory, which hands out one shared
     * instance.
     */
    public static AuthInterceptorFactory create(Provider<AccountHelper> authProvider) {
        return new AuthInterceptorFactory(authProvider);
    }
}
