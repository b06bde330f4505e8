/*
 * Turns the HandlerThread from its provider into a Handler bound to that thread's Looper through
 * ServiceModule.createHandler, and refuses a null result.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;
import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class HandlerFactory implements Factory<Handler> {
  private final Provider<HandlerThread> handlerThreadProvider;

  public HandlerFactory(Provider<HandlerThread> handlerThreadProvider) {
    this.handlerThreadProvider = handlerThreadProvider;
  }

  @Override
  public Handler get() {
    return provide();
  }

  public Handler provide() {
    // createHandler reads the thread's Looper, so the provided thread must already be started.
    // createServiceThread starts its thread before returning it.
    return Preconditions.checkNotNull(ServiceModule.createHandler(handlerThreadProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static HandlerFactory create(Provider<HandlerThread> handlerThreadProvider) {
    return new HandlerFactory(handlerThreadProvider);
  }
}
