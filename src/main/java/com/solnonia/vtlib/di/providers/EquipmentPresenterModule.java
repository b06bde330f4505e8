/*
 * Creates the equipment presenter, reordering its inputs and replacing the SessionManager with its
 * current foreground session.
 */
package com.solnonia.vtlib.di.providers;

import android.content.ContentResolver;

import com.solnonia.drivertraq.equipment.manage.EquipmentPresenterImpl;
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentPresenter;
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentView;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;

public abstract class EquipmentPresenterModule {

    static EquipmentPresenter provideEquipmentPresenter(
            EquipmentView equipmentView,
            SessionManager sessionManager,
            ContentResolver contentResolver,
            AssetRepository assetRepository,
            SchedulerProvider schedulerProvider,
            SyncRequestManager syncRequestManager
    ) {
        // The presenter receives only the session that getForegroundSession returns at build time,
        // not the SessionManager itself, so it does not see a later change of foreground session.
        // The content resolver also comes before the asset repository here.
        return new EquipmentPresenterImpl(
                equipmentView,
                contentResolver,
                assetRepository,
                sessionManager.getForegroundSession(),
                schedulerProvider,
                syncRequestManager
        );
    }
}
