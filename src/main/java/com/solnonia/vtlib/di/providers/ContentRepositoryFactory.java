/*
 * Produces an AssetStatusSync from AppModule.createAssetStatusSync; every other factory here calls
 * ApiModule instead. The context, AssetProvider, AssetStatusTable and AssetStatusRequest are
 * pulled from their providers at the moment provide() runs, not when the factory is created.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.AssetStatusRequest;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.AssetStatusTable;
import com.solnonia.vtlib.util.AssetStatusSync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies AssetStatusSync through AppModule.createAssetStatusSync, unlike the other factories in
 * this package, which call ProvidersModule2. It needs a context, an AssetProvider, an
 * AssetStatusTable and an AssetStatusRequest.
 */
public final class ContentRepositoryFactory implements Factory {
    private final Provider<Context> context;
    /**
     * Supplies the AssetProvider; entryProvider supplies the AssetStatusTable and utilProvider the
     * AssetStatusRequest, matched to createAssetStatusSync by argument position.
     */
    private final Provider<AssetProvider> cacheProvider;
    private final Provider<AssetStatusTable> entryProvider;
    private final Provider<AssetStatusRequest> utilProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public ContentRepositoryFactory(Provider<Context> context,
                                    Provider<AssetProvider> cacheProvider,
                                    Provider<AssetStatusTable> entryProvider,
                                    Provider<AssetStatusRequest> utilProvider) {
        this.context = context;
        this.cacheProvider = cacheProvider;
        this.entryProvider = entryProvider;
        this.utilProvider = utilProvider;
    }

    public AssetStatusSync provide() {
        // Arguments are fetched in the order context, AssetProvider, AssetStatusTable,
        // AssetStatusRequest; a null from createAssetStatusSync is turned into a
        // NullPointerException with the message below instead of being returned.
        return Preconditions.checkNotNull(AppModule.createAssetStatusSync(
                this.context.get(),
                this.cacheProvider.get(),
                this.entryProvider.get(),
                this.utilProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Returns a fresh factory each call; the providers are stored, not invoked, so no dependency
     * is built until get() runs.
     */
    public static ContentRepositoryFactory create(Provider<Context> context,
                                                  Provider<AssetProvider> cacheProvider,
                                                  Provider<AssetStatusTable> entryProvider,
                                                  Provider<AssetStatusRequest> utilProvider) {
        return new ContentRepositoryFactory(context, cacheProvider, entryProvider, utilProvider);
    }
}
