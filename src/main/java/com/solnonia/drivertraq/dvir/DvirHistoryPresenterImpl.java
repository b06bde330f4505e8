/*
 * Concrete DVIR history presenter that adds no behaviour of its own; its one constructor passes
 * all seven dependencies straight to DvirHistoryPresenter.
 */
package com.solnonia.drivertraq.dvir;

import android.content.Context;

import com.solnonia.vtlib.api.DvirFormHistoryApi;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;

/**
 * The DVIR history presenter as DvirHistoryPresenterModule builds it for a DvirHistoryView.
 */
public class DvirHistoryPresenterImpl extends DvirHistoryPresenter {

    public DvirHistoryPresenterImpl(Context context, DvirHistoryView view, DvirFormHistoryApi dvirFormHistoryApi, AssetRepository assetRepository, NetworkHelper networkHelper, SchedulerProvider schedulerProvider, UserPermissions userPermissions) {
        // Arguments go to the superclass in the order received, so this parameter list must keep
        // matching its constructor.
        super(context, view, dvirFormHistoryApi, assetRepository, networkHelper, schedulerProvider, userPermissions);
    }
}
