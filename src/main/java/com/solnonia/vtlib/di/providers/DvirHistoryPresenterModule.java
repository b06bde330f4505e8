/*
 * Builds the DVIR history presenter by passing all seven dependencies to DvirHistoryPresenterImpl
 * unchanged and in the same order.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.drivertraq.dvir.DvirHistoryPresenterImpl;
import com.solnonia.drivertraq.dvir.DvirHistoryPresenter;
import com.solnonia.drivertraq.dvir.DvirHistoryView;
import com.solnonia.vtlib.api.DvirFormHistoryApi;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;

public abstract class DvirHistoryPresenterModule {

    static DvirHistoryPresenter provideDvirHistoryPresenter(
            Context context,
            DvirHistoryView view,
            DvirFormHistoryApi dvirFormHistoryApi,
            AssetRepository assetRepository,
            NetworkHelper networkHelper,
            SchedulerProvider schedulerProvider,
            UserPermissions userPermissions
    ) {
        // A new presenter is created on every call; the module itself keeps no instance.
        return new DvirHistoryPresenterImpl(context, view, dvirFormHistoryApi, assetRepository, networkHelper, schedulerProvider, userPermissions);
    }
}
