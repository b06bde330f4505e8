/*
 * Dagger-style factory for WorkOrderSyncAdapter. It stores ten providers and, on each get(),
 * resolves every one and passes them to ProvidersModule.provideSyncManager in the constructor's
 * order. The result is checked for null before it is returned.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.WorkOrderRequest;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.sync.WorkOrderSyncAdapter;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.UserPermissions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WorkOrderSyncAdapterFactory implements Factory {
    private final Provider<Context> contextProvider;

    /**
     * Despite its name, this field supplies the SessionManager.
     */
    private final Provider<SessionManager> appProvider;

    private final Provider<AccountHelper> accountHelperProvider;

    private final Provider<DeviceSessionHelper> deviceSessionHelperProvider;

    private final Provider<UserPermissions> userPermissionsProvider;

    private final Provider<WorkOrderRequest> workOrderRequestProvider;

    /**
     * Supplies the WorkOrderProvider table; the name has no Provider suffix like the other fields,
     * but the type is still a javax Provider around it.
     */
    private final Provider<WorkOrderProvider> workOrderProvider;

    private final Provider<JobSiteTable> jobSiteTableProvider;

    /**
     * This is a RequestMetricDao, which is separate from the RequestDataMetricDao that ApiModule
     * hands to the metrics interceptor.
     */
    private final Provider<RequestMetricDao> requestMetricDaoProvider;

    private final Provider<UserPreferenceStore> userPreferenceStoreProvider;

    public WorkOrderSyncAdapterFactory(Provider<Context> contextProvider, Provider<SessionManager> appProvider, Provider<AccountHelper> accountHelperProvider, Provider<DeviceSessionHelper> deviceSessionHelperProvider, Provider<UserPermissions> userPermissionsProvider, Provider<WorkOrderRequest> workOrderRequestProvider, Provider<WorkOrderProvider> workOrderProvider, Provider<JobSiteTable> jobSiteTableProvider, Provider<RequestMetricDao> requestMetricDaoProvider, Provider<UserPreferenceStore> userPreferenceStoreProvider) {
        this.contextProvider = contextProvider;
        this.appProvider = appProvider;
        this.accountHelperProvider = accountHelperProvider;
        this.deviceSessionHelperProvider = deviceSessionHelperProvider;
        this.userPermissionsProvider = userPermissionsProvider;
        this.workOrderRequestProvider = workOrderRequestProvider;
        this.workOrderProvider = workOrderProvider;
        this.jobSiteTableProvider = jobSiteTableProvider;
        this.requestMetricDaoProvider = requestMetricDaoProvider;
        this.userPreferenceStoreProvider = userPreferenceStoreProvider;
    }

    @Override
    public Object get() {
        // Raw Factory, so the typed adapter is returned as Object.
        return provideWorkOrderSyncAdapter();
    }

    public WorkOrderSyncAdapter provideWorkOrderSyncAdapter() {
        // All ten providers are called on every invocation, so each adapter built here gets
        // freshly resolved dependencies unless they are scoped. A null from provideSyncManager
        // ends in a NullPointerException with the given message.
        return Preconditions.checkNotNull(
        ProvidersModule.provideSyncManager(contextProvider.get(), appProvider.get(), accountHelperProvider.get(), deviceSessionHelperProvider.get(), userPermissionsProvider.get(), workOrderRequestProvider.get(), workOrderProvider.get(), jobSiteTableProvider.get(), requestMetricDaoProvider.get(), userPreferenceStoreProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static creation path that takes the ten providers in the same order as the constructor.
     */
    public static WorkOrderSyncAdapterFactory create(Provider<Context> contextProvider, Provider<SessionManager> appProvider, Provider<AccountHelper> accountHelperProvider, Provider<DeviceSessionHelper> deviceSessionHelperProvider, Provider<UserPermissions> userPermissionsProvider, Provider<WorkOrderRequest> workOrderRequestProvider, Provider<WorkOrderProvider> workOrderProvider, Provider<JobSiteTable> jobSiteTableProvider, Provider<RequestMetricDao> requestMetricDaoProvider, Provider<UserPreferenceStore> userPreferenceStoreProvider) {
        return new WorkOrderSyncAdapterFactory(contextProvider, appProvider, accountHelperProvider, deviceSessionHelperProvider, userPermissionsProvider, workOrderRequestProvider, workOrderProvider, jobSiteTableProvider, requestMetricDaoProvider, userPreferenceStoreProvider);
    }
}
