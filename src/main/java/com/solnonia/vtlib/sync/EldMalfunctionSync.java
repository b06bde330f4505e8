/*
 * Syncs ELD malfunction records with the base ModelSync behaviour. The only change is a start at
 * local midnight a configured number of retention days back.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.EldMalfunctionApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.SyncObjectType;

import org.joda.time.DateTime;

public class EldMalfunctionSync extends ModelSync<EldMalfunction> {

    public EldMalfunctionSync(Context context,
                              AccountHelper accountHelper,
                              EldMalfunctionApi dataSource,
                              MalfunctionTable provider,
                              RequestMetricDao metricDao,
                              UserPreferenceStore userPreferenceStore) {
        super(context, accountHelper, SyncObjectType.ELD_MALFUNCTION, dataSource, provider, metricDao, userPreferenceStore);
    }

    @Override
    protected DateTime getSyncSince(Account account) {
        int days = getContext().getResources().getInteger(R.integer.driver_daily_data_retention_days);
        // The start is truncated to midnight before subtracting. For example, with 7 days and a
        // current time of 23:50 on the 15th, the start is 00:00 on the 8th.
        DateTime syncSince = DateTime.now().withTimeAtStartOfDay().minusDays(days);
        return syncSince;
    }
}
