package com.solnonia.vtlib.di.providers;

import java.util.Map;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.v;
import okhttp3.y;

/**
 * Returns the y built by ProvidersModule2.provideOkHttpClient from a map of v values keyed by
 * Class.
 */
public final class RetrofitFactory implements Factory {
    private final Provider<Map<Class<?>, v>> servicesProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public RetrofitFactory(Provider<Map<Class<?>, v>> servicesProvider) {
        this.servicesProvider = servicesProvider;
    }

    /**
     * The whole map is fetched on each call and passed on as it is; nothing here rejects an empty
     * map.
     */
    public y provide() {
        return Preconditions.checkNotNull(ProvidersModule2.provideOkHttpClient(this.servicesProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static RetrofitFactory create(Provider<Map<Class<?>, v>> servicesProvider) {
        return new RetrofitFactory(servicesProvider);
    }
}
