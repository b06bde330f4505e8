/*
 * Syncs driver daily documents with the base ModelSync behaviour, changing only the start of the
 * window. It requests records from local midnight a configured number of days back, the same
 * retention integer the daily, history and malfunction syncs use.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.DriverDailyDocumentApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentAdapter;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.SyncObjectType;

import org.joda.time.DateTime;

public class DriverDailyDocumentSync extends ModelSync<DriverDailyDocument> {

    public DriverDailyDocumentSync(Context context,
                                   AccountHelper accountHelper,
                                   DriverDailyDocumentApi dataSource,
                                   DriverDailyDocumentAdapter adapter,
                                   RequestMetricDao metricDao,
                                   UserPreferenceStore userPreferenceStore) {
        super(context, accountHelper, SyncObjectType.DRIVER_DAILY_DOCUMENT, dataSource, adapter, metricDao, userPreferenceStore);
    }

    @Override
    protected DateTime getSyncSince(Account account) {
        int days = getContext().getResources().getInteger(R.integer.driver_daily_data_retention_days);
        // The start is truncated to the start of the day before subtracting. For example, with 14
        // days and a current time of 09:15 on the 20th, the start is 00:00 on the 6th.
        DateTime syncSince = DateTime.now().withTimeAtStartOfDay().minusDays( days );
        return syncSince;
    }
}
