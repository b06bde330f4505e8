/*
 * Builds an OkHttp Interceptor from a RequestDataMetricDao and AppPreferences via
 * ApiModule.provideRequestMetricsInterceptor. The two providers are stored when the factory is
 * built and read only when get() or provide() runs, so the dependencies are fetched on each
 * request for the interceptor.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.Interceptor;

/**
 * Returns the Interceptor built by ApiModule.provideRequestMetricsInterceptor from a RequestDataMetricDao and
 * AppPreferences; this one needs no Context.
 */
public final class ApiClientFactory implements Factory {
    /**
     * Holds the RequestDataMetricDao, which fills the first argument of
     * provideRequestMetricsInterceptor.
     */
    private final Provider<RequestDataMetricDao> providerProvider;
    private final Provider<AppPreferences> preferencesProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public ApiClientFactory(Provider<RequestDataMetricDao> providerProvider,
                            Provider<AppPreferences> preferencesProvider) {
        this.providerProvider = providerProvider;
        this.preferencesProvider = preferencesProvider;
    }

    public Interceptor provide() {
        // Arguments are fetched left to right, the DAO before the preferences; a null from the
        // module method makes checkNotNull throw a NullPointerException carrying the message
        // below.
        return Preconditions.checkNotNull(ApiModule.provideRequestMetricsInterceptor(
                this.providerProvider.get(),
                this.preferencesProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ApiClientFactory create(Provider<RequestDataMetricDao> providerProvider, Provider<AppPreferences> preferencesProvider) {
        return new ApiClientFactory(providerProvider, preferencesProvider);
    }
}
