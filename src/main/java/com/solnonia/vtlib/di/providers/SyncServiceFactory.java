/*
 * Builds a UserPreferenceApi via ApiModule.provideUserPreferenceApi. It has the same layout as
 * SyncManagerFactory, with an AssetProvider and an AssetSync in the fourth and fifth places
 * instead of the DVIR form types. AssetProvider is also an input of GsonProviderFactory,
 * ContentRepositoryFactory and IntegrationServiceFactory.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.UserPreferenceApi;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.sync.AssetSync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies UserPreferenceApi through ApiModule.provideUserPreferenceApi from a context, an
 * OkHttpHelper, an Gson, an AssetProvider and an AssetSync.
 */
public final class SyncServiceFactory implements Factory {
    private final Provider<Context> context;
    private final Provider<OkHttpHelper> repositoryProvider;
    private final Provider<Gson> gsonProvider;
    /**
     * Supplies the AssetProvider passed fourth.
     */
    private final Provider<AssetProvider> cacheProvider;
    /**
     * Supplies the AssetSync passed fifth and last.
     */
    private final Provider<AssetSync> syncProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public SyncServiceFactory(Provider<Context> context,
                              Provider<OkHttpHelper> repositoryProvider,
                              Provider<Gson> gsonProvider,
                              Provider<AssetProvider> cacheProvider,
                              Provider<AssetSync> syncProvider) {
        this.context = context;
        this.repositoryProvider = repositoryProvider;
        this.gsonProvider = gsonProvider;
        this.cacheProvider = cacheProvider;
        this.syncProvider = syncProvider;
    }

    public UserPreferenceApi provide() {
        // The providers are read in parameter order on each call; a null from
        // provideUserPreferenceApi becomes a NullPointerException with the message below.
        return Preconditions.checkNotNull(ApiModule.provideUserPreferenceApi(
                this.context.get(),
                this.repositoryProvider.get(),
                this.gsonProvider.get(),
                this.cacheProvider.get(),
                this.syncProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Returns a new factory holding the providers unevaluated.
     */
    public static SyncServiceFactory create(Provider<Context> context,
                                            Provider<OkHttpHelper> repositoryProvider,
                                            Provider<Gson> gsonProvider,
                                            Provider<AssetProvider> cacheProvider,
                                            Provider<AssetSync> syncProvider) {
        return new SyncServiceFactory(context, repositoryProvider, gsonProvider,
                cacheProvider, syncProvider);
    }
}
