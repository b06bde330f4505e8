/*
 * Supplies the vbus HandlerThread. The factory holds no state, so create() always hands out the
 * one shared INSTANCE. Each get(), however, calls VbusModule.createVbusThread and so starts a new
 * thread.
 */
package com.solnonia.vtlib.di.providers;

import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VbusThreadFactory implements Factory<HandlerThread> {
  private static final VbusThreadFactory INSTANCE = new VbusThreadFactory();

  @Override
  public HandlerThread get() {
    return Preconditions.checkNotNull(
        VbusModule.createVbusThread(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VbusThreadFactory create() {
    return INSTANCE;
  }
}
