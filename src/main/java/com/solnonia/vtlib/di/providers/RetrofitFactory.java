/*
 * Builds an OkHttpClient via ApiModule.provideOkHttpClient from one map whose values are
 * Interceptor, the type that ApiClientFactory, AuthInterceptorFactory and OkHttpClientFactory
 * return.
 */
package com.solnonia.vtlib.di.providers;

import java.util.Map;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Returns the OkHttpClient built by ApiModule.provideOkHttpClient from a map of Interceptor values keyed by
 * Class.
 */
public final class RetrofitFactory implements Factory {
    /**
     * Fetched again on each provide(); its contents decide what provideOkHttpClient receives, and
     * an empty map is passed on as it is.
     */
    private final Provider<Map<Class<?>, Interceptor>> servicesProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public RetrofitFactory(Provider<Map<Class<?>, Interceptor>> servicesProvider) {
        this.servicesProvider = servicesProvider;
    }

    public OkHttpClient provide() {
        // A null client becomes a NullPointerException with the message below.
        return Preconditions.checkNotNull(ApiModule.provideOkHttpClient(this.servicesProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static RetrofitFactory create(Provider<Map<Class<?>, Interceptor>> servicesProvider) {
        return new RetrofitFactory(servicesProvider);
    }
}
