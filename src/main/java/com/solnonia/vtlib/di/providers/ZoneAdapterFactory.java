/*
 * Dagger-style factory that resolves the context on each call and rejects a null ZoneAdapter.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.ZoneAdapter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies a ZoneAdapter by calling ProvidersModule.provideConfigTable with the context.
 */
public final class ZoneAdapterFactory implements Factory {
    private final Provider<Context> contextProvider;

    public ZoneAdapterFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public Object get() {
        // Raw Factory, so the typed result comes back as Object.
        return provideZoneAdapter();
    }

    public ZoneAdapter provideZoneAdapter() {
        // The context is fetched anew on every call. provideConfigTable returning null throws a
        // NullPointerException here instead of handing back null.
        return Preconditions.checkNotNull(
        ProvidersModule.provideConfigTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ZoneAdapterFactory create(Provider<Context> contextProvider) {
        return new ZoneAdapterFactory(contextProvider);
    }
}
