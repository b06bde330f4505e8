/*
 * Builds an AssetRequest via ApiModule.provideAssetRequest from five inputs read in order.
 * DvirFormProvider is also one of GsonProviderFactory's inputs, so the same dependency can reach
 * provideAssetRequest both directly and through the Gson it receives.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.AssetRequest;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies AssetRequest through ApiModule.provideAssetRequest. Besides a context, an
 * OkHttpHelper and an Gson, it takes a DvirFormProvider held by cacheProvider and a
 * DvirFormTemplateSync held by syncProvider.
 */
public final class SyncManagerFactory implements Factory {
    private final Provider<Context> context;
    private final Provider<OkHttpHelper> repositoryProvider;
    private final Provider<Gson> gsonProvider;
    /**
     * Supplies the DvirFormProvider passed fourth.
     */
    private final Provider<DvirFormProvider> cacheProvider;
    /**
     * Supplies the DvirFormTemplateSync passed fifth and last.
     */
    private final Provider<DvirFormTemplateSync> syncProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public SyncManagerFactory(Provider<Context> context,
                              Provider<OkHttpHelper> repositoryProvider,
                              Provider<Gson> gsonProvider,
                              Provider<DvirFormProvider> cacheProvider,
                              Provider<DvirFormTemplateSync> syncProvider) {
        this.context = context;
        this.repositoryProvider = repositoryProvider;
        this.gsonProvider = gsonProvider;
        this.cacheProvider = cacheProvider;
        this.syncProvider = syncProvider;
    }

    public AssetRequest provide() {
        // The five providers are read left to right, so if one throws, the later ones are not
        // called; a null AssetRequest triggers a NullPointerException with the message below.
        return Preconditions.checkNotNull(ApiModule.provideAssetRequest(
                this.context.get(),
                this.repositoryProvider.get(),
                this.gsonProvider.get(),
                this.cacheProvider.get(),
                this.syncProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Stores the providers in constructor order without invoking them.
     */
    public static SyncManagerFactory create(Provider<Context> context,
                                            Provider<OkHttpHelper> repositoryProvider,
                                            Provider<Gson> gsonProvider,
                                            Provider<DvirFormProvider> cacheProvider,
                                            Provider<DvirFormTemplateSync> syncProvider) {
        return new SyncManagerFactory(context, repositoryProvider, gsonProvider,
                cacheProvider, syncProvider);
    }
}
