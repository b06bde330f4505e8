/*
 * Dagger-style factory for the equipment presenter. It keeps six providers, resolves them all on
 * each get() call, and hands the values to EquipmentPresenterModule. A null result is turned into
 * a NullPointerException instead of being returned.
 */
package com.solnonia.vtlib.di.providers;

import android.content.ContentResolver;

import com.solnonia.drivertraq.equipment.manage.contract.EquipmentPresenter;
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentView;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EquipmentPresenterFactory implements Factory {
    /**
     * These providers are only called from provideEquipmentPresenter, so the view and the other
     * dependencies are looked up when a presenter is requested, not when the factory is built.
     */
    private final Provider<EquipmentView> equipmentViewProvider;

    private final Provider<SessionManager> sessionManagerProvider;

    private final Provider<ContentResolver> contentResolverProvider;

    private final Provider<AssetRepository> assetRepositoryProvider;

    private final Provider<SchedulerProvider> schedulerProviderProvider;

    private final Provider<SyncRequestManager> syncRequestManagerProvider;

    public EquipmentPresenterFactory(Provider<EquipmentView> equipmentViewProvider, Provider<SessionManager> sessionManagerProvider, Provider<ContentResolver> contentResolverProvider, Provider<AssetRepository> assetRepositoryProvider, Provider<SchedulerProvider> schedulerProviderProvider, Provider<SyncRequestManager> syncRequestManagerProvider) {
        this.equipmentViewProvider = equipmentViewProvider;
        this.sessionManagerProvider = sessionManagerProvider;
        this.contentResolverProvider = contentResolverProvider;
        this.assetRepositoryProvider = assetRepositoryProvider;
        this.schedulerProviderProvider = schedulerProviderProvider;
        this.syncRequestManagerProvider = syncRequestManagerProvider;
    }

    @Override
    public Object get() {
        // Raw Factory, so get() returns Object and simply delegates to the typed method.
        return provideEquipmentPresenter();
    }

    public EquipmentPresenter provideEquipmentPresenter() {
        // The arguments are passed in the module method's parameter order (view, session manager,
        // content resolver, repository, scheduler, sync manager), which is not the order the
        // presenter constructor uses.
        return Preconditions.checkNotNull(
        EquipmentPresenterModule.provideEquipmentPresenter(equipmentViewProvider.get(), sessionManagerProvider.get(), contentResolverProvider.get(), assetRepositoryProvider.get(), schedulerProviderProvider.get(), syncRequestManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Takes the same six providers in the same order as the constructor.
     */
    public static EquipmentPresenterFactory create(Provider<EquipmentView> equipmentViewProvider, Provider<SessionManager> sessionManagerProvider, Provider<ContentResolver> contentResolverProvider, Provider<AssetRepository> assetRepositoryProvider, Provider<SchedulerProvider> schedulerProviderProvider, Provider<SyncRequestManager> syncRequestManagerProvider) {
        return new EquipmentPresenterFactory(equipmentViewProvider, sessionManagerProvider, contentResolverProvider, assetRepositoryProvider, schedulerProviderProvider, syncRequestManagerProvider);
    }
}
