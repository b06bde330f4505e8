/*
 * Supplies a Handler bound to the looper of the HandlerThread obtained from the stored provider.
 * Each get() resolves the thread and creates a new Handler through VbusModule.createVbusHandler,
 * throwing NullPointerException if that returns null.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;
import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VbusHandlerProviderFactory implements Factory<Handler> {
  private final Provider<HandlerThread> threadProvider;

  public VbusHandlerProviderFactory(Provider<HandlerThread> threadProvider) {
    this.threadProvider = threadProvider;
  }

  @Override
  public Handler get() {
    return Preconditions.checkNotNull(
        VbusModule.createVbusHandler(threadProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VbusHandlerProviderFactory create(Provider<HandlerThread> threadProvider) {
    return new VbusHandlerProviderFactory(threadProvider);
  }
}
