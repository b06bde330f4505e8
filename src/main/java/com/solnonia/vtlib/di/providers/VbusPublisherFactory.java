/*
 * Supplies VbusProcessingFactory instances by forwarding seven stored providers to
 * VbusModule.provideVbusPublisher on each get(). None is resolved here, so creating the processing
 * factory does not touch the asset provider, tables, preferences, integration publisher, sync
 * manager or DAO; that work is left to the processing factory. The constructor and create() only
 * capture the providers, in the same order as the parameters of provideVbusPublisher.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.services.service_vbus.VbusProcessingFactory;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VbusPublisherFactory implements Factory<VbusProcessingFactory> {
  private final Provider<AssetProvider> assetProvider;

  private final Provider<DeviceManagerConnectionTable> connectionTableProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<MalfunctionTable> malfunctionTableProvider;

  private final Provider<IntegrationPointsPublisher> integrationPointsPublisherProvider;

  private final Provider<SyncRequestManager> syncRequestManagerProvider;

  private final Provider<VbusDataDao> vbusDataDaoProvider;

  public VbusPublisherFactory(
      Provider<AssetProvider> assetProvider,
      Provider<DeviceManagerConnectionTable> connectionTableProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<MalfunctionTable> malfunctionTableProvider,
      Provider<IntegrationPointsPublisher> integrationPointsPublisherProvider,
      Provider<SyncRequestManager> syncRequestManagerProvider,
      Provider<VbusDataDao> vbusDataDaoProvider) {
    this.assetProvider = assetProvider;
    this.connectionTableProvider = connectionTableProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.malfunctionTableProvider = malfunctionTableProvider;
    this.integrationPointsPublisherProvider = integrationPointsPublisherProvider;
    this.syncRequestManagerProvider = syncRequestManagerProvider;
    this.vbusDataDaoProvider = vbusDataDaoProvider;
  }

  @Override
  public VbusProcessingFactory get() {
    // Each get() yields a new VbusProcessingFactory, because provideVbusPublisher constructs one
    // per call. A null result makes checkNotNull throw NullPointerException with this message.
    return Preconditions.checkNotNull(
        VbusModule.provideVbusPublisher(
            assetProvider,
            connectionTableProvider,
            appPreferencesProvider,
            malfunctionTableProvider,
            integrationPointsPublisherProvider,
            syncRequestManagerProvider,
            vbusDataDaoProvider), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VbusPublisherFactory create(
      Provider<AssetProvider> assetProvider,
      Provider<DeviceManagerConnectionTable> connectionTableProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<MalfunctionTable> malfunctionTableProvider,
      Provider<IntegrationPointsPublisher> integrationPointsPublisherProvider,
      Provider<SyncRequestManager> syncRequestManagerProvider,
      Provider<VbusDataDao> vbusDataDaoProvider) {
    // create() does no more than the constructor: it keeps the seven providers exactly as given.
    return new VbusPublisherFactory(
        assetProvider,
        connectionTableProvider,
        appPreferencesProvider,
        malfunctionTableProvider,
        integrationPointsPublisherProvider,
        syncRequestManagerProvider,
        vbusDataDaoProvider);
  }
}
