/*
 * Dagger-style factory for the DVIR history presenter. It holds seven providers, and each get()
 * call resolves all of them and passes the values to DvirHistoryPresenterModule. A null result is
 * rejected before it is returned.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.drivertraq.dvir.DvirHistoryPresenter;
import com.solnonia.drivertraq.dvir.DvirHistoryView;
import com.solnonia.vtlib.api.DvirFormHistoryApi;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DvirHistoryPresenterFactory implements Factory {
    /**
     * Each field is a Provider rather than a value, so nothing is resolved until
     * provideDvirHistoryPresenter runs, and it is resolved again on every call.
     */
    private final Provider<Context> contextProvider;

    private final Provider<DvirHistoryView> viewProvider;

    private final Provider<DvirFormHistoryApi> dvirFormHistoryApiProvider;

    private final Provider<AssetRepository> assetRepositoryProvider;

    private final Provider<NetworkHelper> networkHelperProvider;

    private final Provider<SchedulerProvider> schedulerProviderProvider;

    private final Provider<UserPermissions> userPermissionsProvider;

    public DvirHistoryPresenterFactory(Provider<Context> contextProvider, Provider<DvirHistoryView> viewProvider, Provider<DvirFormHistoryApi> dvirFormHistoryApiProvider, Provider<AssetRepository> assetRepositoryProvider, Provider<NetworkHelper> networkHelperProvider, Provider<SchedulerProvider> schedulerProviderProvider, Provider<UserPermissions> userPermissionsProvider) {
        this.contextProvider = contextProvider;
        this.viewProvider = viewProvider;
        this.dvirFormHistoryApiProvider = dvirFormHistoryApiProvider;
        this.assetRepositoryProvider = assetRepositoryProvider;
        this.networkHelperProvider = networkHelperProvider;
        this.schedulerProviderProvider = schedulerProviderProvider;
        this.userPermissionsProvider = userPermissionsProvider;
    }

    @Override
    public Object get() {
        // The raw Factory interface makes get() return Object; callers that want the typed result
        // use provideDvirHistoryPresenter.
        return provideDvirHistoryPresenter();
    }

    public DvirHistoryPresenter provideDvirHistoryPresenter() {
        // Calls every provider's get() on each invocation, so unless the providers are scoped,
        // each presenter gets fresh dependencies. checkNotNull throws a NullPointerException with
        // the given message if the module returns null.
        return Preconditions.checkNotNull(
        DvirHistoryPresenterModule.provideDvirHistoryPresenter(contextProvider.get(), viewProvider.get(), dvirFormHistoryApiProvider.get(), assetRepositoryProvider.get(), networkHelperProvider.get(), schedulerProviderProvider.get(), userPermissionsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static creation path that takes the same seven providers in the same order as the
     * constructor.
     */
    public static DvirHistoryPresenterFactory create(Provider<Context> contextProvider, Provider<DvirHistoryView> viewProvider, Provider<DvirFormHistoryApi> dvirFormHistoryApiProvider, Provider<AssetRepository> assetRepositoryProvider, Provider<NetworkHelper> networkHelperProvider, Provider<SchedulerProvider> schedulerProviderProvider, Provider<UserPermissions> userPermissionsProvider) {
        return new DvirHistoryPresenterFactory(contextProvider, viewProvider, dvirFormHistoryApiProvider, assetRepositoryProvider, networkHelperProvider, schedulerProviderProvider, userPermissionsProvider);
    }
}
