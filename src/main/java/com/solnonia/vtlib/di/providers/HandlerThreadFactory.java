/*
 * Supplies a started background HandlerThread from ServiceModule.createServiceThread. It needs no
 * inputs, so one shared factory instance is exposed through getInstance().
 */
package com.solnonia.vtlib.di.providers;

import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HandlerThreadFactory implements Factory<HandlerThread> {
  /**
   * Every getInstance() caller gets this same factory, but each get() on it still creates and
   * starts a new thread.
   */
  private static final HandlerThreadFactory InstanceHolder = new HandlerThreadFactory();

  public HandlerThreadFactory() {
  }

  @Override
  public HandlerThread get() {
    return provide();
  }

  public HandlerThread provide() {
    return Preconditions.checkNotNull(ServiceModule.createServiceThread(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static HandlerThreadFactory getInstance() {
    return InstanceHolder;
  }
}
