/*
 * Builds an OkHttp Interceptor via ApiModule.provideSessionCookieInterceptor from a Context, an
 * AccountHelper and an ApiResponseParser. The result is an Interceptor; RetrofitFactory is the
 * factory here that returns an OkHttpClient, built from a map of Interceptor values.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.authentication.account.AccountHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.Interceptor;

/**
 * Returns the Interceptor built by ApiModule.provideSessionCookieInterceptor from a context, an
 * AccountHelper and an ApiResponseParser.
 */
public final class OkHttpClientFactory implements Factory {
    private final Provider<Context> context;
    private final Provider<AccountHelper> authProvider;
    /**
     * Supplies the ApiResponseParser passed third, the type AccountTypeFactory returns.
     */
    private final Provider<ApiResponseParser> settingsProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public OkHttpClientFactory(Provider<Context> context,
                               Provider<AccountHelper> authProvider,
                               Provider<ApiResponseParser> settingsProvider) {
        this.context = context;
        this.authProvider = authProvider;
        this.settingsProvider = settingsProvider;
    }

    public Interceptor provide() {
        // Arguments are read in the order context, AccountHelper, ApiResponseParser; a null
        // interceptor makes checkNotNull throw a NullPointerException with the message below.
        return Preconditions.checkNotNull(ApiModule.provideSessionCookieInterceptor(
                this.context.get(),
                this.authProvider.get(),
                this.settingsProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static OkHttpClientFactory create(Provider<Context> context,
                                             Provider<AccountHelper> authProvider,
                                             Provider<ApiResponseParser> settingsProvider) {
        return new OkHttpClientFactory(context, authProvider, settingsProvider);
    }
}
