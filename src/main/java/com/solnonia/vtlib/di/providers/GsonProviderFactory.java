/*
 * Produces a Gson, the type the API factories here take as their third input, by passing a Context
 * and fourteen adapters and managers to ApiModule.provideGson. These cover assets, daily driver
 * data, driver history, job sites, work orders, DVIR forms, areas, points, defects and media, a
 * DvirManager and a MediaFileManager. The field names do not match the types they hold; each
 * field's generic type and its position in the provideGson call decide which parameter it fills.
 * Any change to provideGson's parameters has to be matched, in the same order, in the constructor,
 * create() and provide().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.WorkOrderAuxProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.provider.contract.AlternateMediaAdapter;
import com.solnonia.vtlib.provider.contract.DvirAreaProvider;
import com.solnonia.vtlib.provider.contract.DvirDefectProvider;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;
import com.solnonia.vtlib.provider.contract.DvirPointProvider;
import com.solnonia.vtlib.util.DvirManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Dagger factory that gets an Gson from ApiModule.provideGson, taking its fifteen
 * dependencies from the providers given at construction. Nothing is cached here, so each get()
 * calls provideGson again.
 */
public final class GsonProviderFactory implements Factory {
    private final Provider<Context> context;
    /**
     * Second argument to provideGson: the AssetProvider.
     */
    private final Provider<AssetProvider> cacheProvider;
    /**
     * Third argument: the DriverDailyAdapter.
     */
    private final Provider<DriverDailyAdapter> entryProvider;
    /**
     * Fourth argument: the DvirPointProvider.
     */
    private final Provider<DvirPointProvider> accessProvider;
    /**
     * Fifth argument: the DriverHistoryTable.
     */
    private final Provider<DriverHistoryTable> settingsProvider;
    /**
     * Sixth argument: the DvirAreaProvider.
     */
    private final Provider<DvirAreaProvider> pageProvider;
    /**
     * Seventh argument: the DvirFormProvider, the same type SyncManagerFactory takes.
     */
    private final Provider<DvirFormProvider> dataProvider;
    /**
     * Eighth argument: the DvirDefectProvider.
     */
    private final Provider<DvirDefectProvider> queryProvider;
    /**
     * Ninth argument: the DvirPointMediaAdapter.
     */
    private final Provider<DvirPointMediaAdapter> itemProvider;
    /**
     * Tenth argument: the AlternateMediaAdapter.
     */
    private final Provider<AlternateMediaAdapter> listProvider;
    /**
     * Eleventh argument: the DvirManager.
     */
    private final Provider<DvirManager> utilProvider;
    /**
     * Twelfth argument: the JobSiteTable.
     */
    private final Provider<JobSiteTable> stateProvider;
    /**
     * Thirteenth argument: the WorkOrderProvider.
     */
    private final Provider<WorkOrderProvider> rowProvider;
    /**
     * Fourteenth argument: the WorkOrderAuxProvider.
     */
    private final Provider<WorkOrderAuxProvider> columnProvider;
    /**
     * Fifteenth and last argument: the MediaFileManager.
     */
    private final Provider<MediaFileManager> configProvider;

    @Override
    public final Object get() {
        return provide();
    }

    /**
     * Only stores the fifteen providers; none is called here, so building this factory creates no
     * dependency until provide() runs.
     */
    public GsonProviderFactory(Provider<Context> context, Provider<AssetProvider> cacheProvider,
                               Provider<DriverDailyAdapter> entryProvider, Provider<DvirPointProvider> accessProvider,
                               Provider<DriverHistoryTable> settingsProvider, Provider<DvirAreaProvider> pageProvider,
                               Provider<DvirFormProvider> dataProvider, Provider<DvirDefectProvider> queryProvider,
                               Provider<DvirPointMediaAdapter> itemProvider, Provider<AlternateMediaAdapter> listProvider,
                               Provider<DvirManager> utilProvider, Provider<JobSiteTable> stateProvider,
                               Provider<WorkOrderProvider> rowProvider, Provider<WorkOrderAuxProvider> columnProvider,
                               Provider<MediaFileManager> configProvider) {
        this.context = context;
        this.cacheProvider = cacheProvider;
        this.entryProvider = entryProvider;
        this.accessProvider = accessProvider;
        this.settingsProvider = settingsProvider;
        this.pageProvider = pageProvider;
        this.dataProvider = dataProvider;
        this.queryProvider = queryProvider;
        this.itemProvider = itemProvider;
        this.listProvider = listProvider;
        this.utilProvider = utilProvider;
        this.stateProvider = stateProvider;
        this.rowProvider = rowProvider;
        this.columnProvider = columnProvider;
        this.configProvider = configProvider;
    }

    public Gson provide() {
        // All fifteen providers are queried left to right on each call, so one failing provider
        // aborts the Gson before the later ones are asked; a null return from provideGson raises a
        // NullPointerException with the message below.
        return Preconditions.checkNotNull(ApiModule.provideGson(
                this.context.get(),
                this.cacheProvider.get(),
                this.entryProvider.get(),
                this.accessProvider.get(),
                this.settingsProvider.get(),
                this.pageProvider.get(),
                this.dataProvider.get(),
                this.queryProvider.get(),
                this.itemProvider.get(),
                this.listProvider.get(),
                this.utilProvider.get(),
                this.stateProvider.get(),
                this.rowProvider.get(),
                this.columnProvider.get(),
                this.configProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The parameter order matches the constructor's exactly; each type appears once, so swapping
     * two arguments is a compile error rather than a silent mix-up.
     */
    public static GsonProviderFactory create(Provider<Context> context,
                                             Provider<AssetProvider> cacheProvider,
                                             Provider<DriverDailyAdapter> entryProvider,
                                             Provider<DvirPointProvider> accessProvider,
                                             Provider<DriverHistoryTable> settingsProvider,
                                             Provider<DvirAreaProvider> pageProvider,
                                             Provider<DvirFormProvider> dataProvider,
                                             Provider<DvirDefectProvider> queryProvider,
                                             Provider<DvirPointMediaAdapter> itemProvider,
                                             Provider<AlternateMediaAdapter> listProvider,
                                             Provider<DvirManager> utilProvider,
                                             Provider<JobSiteTable> stateProvider,
                                             Provider<WorkOrderProvider> rowProvider,
                                             Provider<WorkOrderAuxProvider> columnProvider,
                                             Provider<MediaFileManager> configProvider) {
        return new GsonProviderFactory(context, cacheProvider, entryProvider, accessProvider,
                settingsProvider, pageProvider, dataProvider, queryProvider, itemProvider, listProvider, utilProvider, stateProvider,
                rowProvider, columnProvider, configProvider);
    }
}
