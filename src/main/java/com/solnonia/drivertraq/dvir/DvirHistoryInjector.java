/*
 * Provides static setters that write a ContentResolver, SyncRequestManager, DvirManager and
 * AssetRepository into the matching fields of a SelectDvirFormFragment. Because the fields are
 * assigned directly from another class, they must stay visible within this package.
 */
package com.solnonia.drivertraq.dvir;

import android.content.ContentResolver;

import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DvirManager;

public final class DvirHistoryInjector {
    /**
     * Each setter simply replaces the field's current value. The parameter and field names differ,
     * so check the assignment itself to see which field a setter fills.
     */
    public static void setContentResolver(SelectDvirFormFragment selectDvirFormFragment, ContentResolver contentResolver) {
        selectDvirFormFragment.contentResolver = contentResolver;
    }

    public static void setSyncAdapter(SelectDvirFormFragment selectDvirFormFragment, SyncRequestManager syncRequestManager) {
        selectDvirFormFragment.syncHelper = syncRequestManager;
    }

    public static void setSettings(SelectDvirFormFragment selectDvirFormFragment, DvirManager dvirManager) {
        selectDvirFormFragment.dvirUtil = dvirManager;
    }

    public static void setRepository(SelectDvirFormFragment selectDvirFormFragment, AssetRepository assetRepository) {
        selectDvirFormFragment.equipmentUtil = assetRepository;
    }
}
