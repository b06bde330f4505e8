package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.b.f_2;
import com.solnonia.vtlib.api.MessagingTokenApi;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies MessagingTokenApi from ProvidersModule2.provideMessagingTokenApi using a context, an
 * OkHttpHelper and an f_2.
 */
public final class LogEntryFactory implements Factory {
    private final Provider<Context> context;
    private final Provider<OkHttpHelper> clientProvider;
    private final Provider<f_2> gsonProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public LogEntryFactory(Provider<Context> context,
                           Provider<OkHttpHelper> clientProvider,
                           Provider<f_2> gsonProvider) {
        this.context = context;
        this.clientProvider = clientProvider;
        this.gsonProvider = gsonProvider;
    }

    /**
     * The arguments are resolved left to right at call time. A null from the module method becomes
     * a NullPointerException with the message below.
     */
    public MessagingTokenApi provide() {
        return Preconditions.checkNotNull(ProvidersModule2.provideMessagingTokenApi(
                this.context.get(),
                this.clientProvider.get(),
                this.gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static LogEntryFactory create(Provider<Context> context,
                                         Provider<OkHttpHelper> clientProvider,
                                         Provider<f_2> gsonProvider) {
        return new LogEntryFactory(context, clientProvider, gsonProvider);
    }
}
