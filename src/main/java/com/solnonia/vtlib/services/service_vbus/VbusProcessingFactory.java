/*
 * Builds a VbusProcessing for one user session and one vehicle bus connection. Seven collaborators
 * arrive as javax.inject Providers and are resolved only inside createProcessing. Each call
 * therefore fetches them at that moment, and each Provider's own scoping decides whether instances
 * are shared between processings. Every fetched value is null-checked before use, so a missing
 * binding fails here with an exception that names the provider, instead of null reaching
 * VbusProcessing.
 */
package com.solnonia.vtlib.services.service_vbus;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.vbus.connection.VbusConnection;

import javax.inject.Provider;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class VbusProcessingFactory {
    private final Provider<AssetProvider> assetDbHelperProvider;
    private final Provider<DeviceManagerConnectionTable> connStatusDbHelperProvider;
    private final Provider<AppPreferences> devicePrefsProvider;
    private final Provider<MalfunctionTable> eldMalfunctionDbHelperProvider;

    private final Provider<IntegrationPointsPublisher> integrationPointsPublisherProvider;
    private final Provider<SyncRequestManager> syncHelperProvider;
    private final Provider<VbusDataDao> vbusDataDbHelperProvider;
    /**
     * Stores the providers without calling get(), so constructing the factory resolves nothing.
     * Null providers are rejected immediately.
     */
    public VbusProcessingFactory(@NotNull Provider<AssetProvider> assetDbHelperProvider, @NotNull Provider<DeviceManagerConnectionTable> connStatusDbHelperProvider, @NotNull Provider<AppPreferences> devicePrefsProvider, @NotNull Provider<MalfunctionTable> eldMalfunctionDbHelperProvider, @NotNull Provider<IntegrationPointsPublisher> integrationPointsPublisherProvider, @NotNull Provider<SyncRequestManager> syncHelperProvider, @NotNull Provider<VbusDataDao> vbusDataDbHelperProvider) {
        Intrinsics.checkParameterIsNotNull(assetDbHelperProvider, "assetDbHelperProvider");
        Intrinsics.checkParameterIsNotNull(connStatusDbHelperProvider, "connStatusDbHelperProvider");
        Intrinsics.checkParameterIsNotNull(devicePrefsProvider, "devicePrefsProvider");
        Intrinsics.checkParameterIsNotNull(eldMalfunctionDbHelperProvider, "eldMalfunctionDbHelperProvider");
        Intrinsics.checkParameterIsNotNull(integrationPointsPublisherProvider, "integrationPointsPublisherProvider");
        Intrinsics.checkParameterIsNotNull(syncHelperProvider, "syncHelperProvider");
        Intrinsics.checkParameterIsNotNull(vbusDataDbHelperProvider, "vbusDataDbHelperProvider");

        this.assetDbHelperProvider = assetDbHelperProvider;
        this.connStatusDbHelperProvider = connStatusDbHelperProvider;
        this.devicePrefsProvider = devicePrefsProvider;
        this.eldMalfunctionDbHelperProvider = eldMalfunctionDbHelperProvider;
        this.integrationPointsPublisherProvider = integrationPointsPublisherProvider;
        this.syncHelperProvider = syncHelperProvider;
        this.vbusDataDbHelperProvider = vbusDataDbHelperProvider;
    }

    @NotNull
    public final VbusProcessing createProcessing(@NotNull IUserSession userSession, @NotNull VbusConnection vbusManager) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusManager, "vbusManager");

        // Providers are queried in this fixed order. If one throws or returns null, the later ones
        // are not queried and no VbusProcessing is built.
        AssetProvider assetDbHelper = assetDbHelperProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(assetDbHelper, "assetDbHelperProvider.get()");

        DeviceManagerConnectionTable connStatusDbHelper = connStatusDbHelperProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(connStatusDbHelper, "connStatusDbHelperProvider.get()");
        AppPreferences devicePrefs = devicePrefsProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(devicePrefs, "devicePrefsProvider.get()");
        MalfunctionTable eldMalfunctionDbHelper = eldMalfunctionDbHelperProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(eldMalfunctionDbHelper, "eldMalfunctionDbHelperProvider.get()");
        IntegrationPointsPublisher integrationPointsPublisher = integrationPointsPublisherProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(integrationPointsPublisher, "integrationPointsPublisherProvider.get()");
        SyncRequestManager syncHelper = syncHelperProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(syncHelper, "syncHelperProvider.get()");
        VbusDataDao vbusDataDbHelper = vbusDataDbHelperProvider.get();
        Intrinsics.checkExpressionValueIsNotNull(vbusDataDbHelper, "vbusDataDbHelperProvider.get()");
        // The arguments must line up with VbusProcessing's constructor order. The caller's session
        // and connection sit between syncHelper and vbusDataDbHelper, not at the ends.
        return new VbusProcessing(
                assetDbHelper,
                connStatusDbHelper,
                devicePrefs,
                eldMalfunctionDbHelper,
                integrationPointsPublisher,
                syncHelper,
                userSession,
                vbusDataDbHelper,
                vbusManager);
    }

}
