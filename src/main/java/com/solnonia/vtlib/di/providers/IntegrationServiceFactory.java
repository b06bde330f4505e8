/*
 * Builds a DriverStatusPublisher via ApiModule.provideDriverStatusPublisher from a Context, a
 * DriverStatusApi, AppPreferences, an AssetProvider and an IntegrationPointsPublisher from the
 * hos_integration util package. Unlike the API factories here, it takes no OkHttpHelper or Gson of
 * its own. The five providers are held until provide() reads them in the order the fields are
 * declared.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.api.DriverStatusApi;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies DriverStatusPublisher through ApiModule.provideDriverStatusPublisher from five
 * providers. settingsProvider holds the DriverStatusApi and cacheProvider the AssetProvider; the
 * position in the call decides which parameter each fills, not the field name.
 */
public final class IntegrationServiceFactory implements Factory {
    private final Provider<Context> context;
    private final Provider<DriverStatusApi> settingsProvider;
    private final Provider<AppPreferences> preferencesProvider;
    private final Provider<AssetProvider> cacheProvider;
    /**
     * Supplies the IntegrationPointsPublisher, the last argument of provideDriverStatusPublisher.
     */
    private final Provider<IntegrationPointsPublisher> publisherProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public IntegrationServiceFactory(Provider<Context> context,
                                     Provider<DriverStatusApi> settingsProvider,
                                     Provider<AppPreferences> preferencesProvider,
                                     Provider<AssetProvider> cacheProvider,
                                     Provider<IntegrationPointsPublisher> publisherProvider) {
        this.context = context;
        this.settingsProvider = settingsProvider;
        this.preferencesProvider = preferencesProvider;
        this.cacheProvider = cacheProvider;
        this.publisherProvider = publisherProvider;
    }

    public DriverStatusPublisher provide() {
        // The providers are read from context first to IntegrationPointsPublisher last; a null
        // DriverStatusPublisher is rejected by checkNotNull with a NullPointerException carrying
        // the message below.
        return Preconditions.checkNotNull(ApiModule.provideDriverStatusPublisher(
                this.context.get(),
                this.settingsProvider.get(),
                this.preferencesProvider.get(),
                this.cacheProvider.get(),
                this.publisherProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Builds a new factory with the providers in constructor order; nothing is fetched until get()
     * or provide() runs.
     */
    public static IntegrationServiceFactory create(Provider<Context> context,
                                                   Provider<DriverStatusApi> settingsProvider,
                                                   Provider<AppPreferences> preferencesProvider,
                                                   Provider<AssetProvider> cacheProvider,
                                                   Provider<IntegrationPointsPublisher> publisherProvider) {
         return new IntegrationServiceFactory(context, settingsProvider, preferencesProvider,
                 cacheProvider, publisherProvider);
    }
}
