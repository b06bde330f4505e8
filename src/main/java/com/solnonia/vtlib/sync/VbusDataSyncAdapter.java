/*
 * Configures VBUS data sync through ModelSync, but fetchChanges returns an empty list, so this
 * adapter pulls no remote records. The since point is one hour before local midnight of the
 * current day.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.api.VbusDataRequest;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class VbusDataSyncAdapter extends ModelSync<VbusData> {

    public VbusDataSyncAdapter(Context context, AccountHelper accountHelper, VbusDataRequest vbusDataApi, VbusDataDao vbusDataProvider, RequestMetricDao requestMetricProvider, UserPreferenceStore preferences) {
        super(context, accountHelper, SyncObjectType.VBUS_DATA, vbusDataApi, vbusDataProvider, requestMetricProvider, preferences);
    }

    @Override
    protected DateTime getSyncSince(Account activeAccount) {
        // For example, a call at 14:30 local time gives 23:00 of the previous day, using the
        // default time zone.
        Duration duration = Duration.standardHours(1);
        return DateTime.now().withTimeAtStartOfDay().minus(duration);
    }


    /**
     * super.fetchChanges is not called, so the changes builder receives nothing from a fetch.
     */
    @Override
    protected List<VbusData> fetchChanges(Account account, RequestType requestType, ModelChanges.Builder<VbusData> changes) {
        // Pulling VBUS data from the server is disabled.
        return Collections.emptyList();
    }
}
