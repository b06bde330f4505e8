/*
 * Supplies VbusDataProcessor instances through AppModule.createVbusDataProcessor. get() resolves
 * the Context and SyncRequestManager right away. It hands over the SessionManager,
 * HosAccountProperties and DailyLogManager providers unresolved, leaving when and how often those
 * are obtained to the callee. The constructor and create() only store the five providers.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.VbusDataProcessor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SyncUtilFactory implements Factory<VbusDataProcessor> {
  private final Provider<Context> contextProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<HosAccountProperties> hosAccountPropertiesProvider;

  private final Provider<DailyLogManager> dailyLogManagerProvider;

  private final Provider<SyncRequestManager> syncRequestManagerProvider;

  public SyncUtilFactory(
      Provider<Context> contextProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<HosAccountProperties> hosAccountPropertiesProvider,
      Provider<DailyLogManager> dailyLogManagerProvider,
      Provider<SyncRequestManager> syncRequestManagerProvider) {
    this.contextProvider = contextProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.hosAccountPropertiesProvider = hosAccountPropertiesProvider;
    this.dailyLogManagerProvider = dailyLogManagerProvider;
    this.syncRequestManagerProvider = syncRequestManagerProvider;
  }

  @Override
  public VbusDataProcessor get() {
    // Keep this mix in mind when editing. Replacing one of the three passed providers with a
    // .get() call would fix its value when the processor is built, instead of whenever the callee
    // asks for it. Any change to the callee's parameter types must also be mirrored here. A null
    // result makes Preconditions.checkNotNull throw NullPointerException.
    return Preconditions.checkNotNull(
        AppModule.createVbusDataProcessor(
            contextProvider.get(),
            sessionManagerProvider,
            hosAccountPropertiesProvider,
            dailyLogManagerProvider,
            syncRequestManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SyncUtilFactory create(
      Provider<Context> contextProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<HosAccountProperties> hosAccountPropertiesProvider,
      Provider<DailyLogManager> dailyLogManagerProvider,
      Provider<SyncRequestManager> syncRequestManagerProvider) {
    return new SyncUtilFactory(
        contextProvider,
        sessionManagerProvider,
        hosAccountPropertiesProvider,
        dailyLogManagerProvider,
        syncRequestManagerProvider);
  }
}
