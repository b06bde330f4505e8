/*
 * Syncs driver calc records inside the same retention window as driver history. The server request
 * carries an event-time range for the related history. Local matching falls back from server id to
 * the history link, and outgoing calcs are held back until their history row has a positive
 * getUpdatedMillis value, which ModelSync treats as the server id.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.model.IDriverHistory;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.DriverCalcApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.IDriverCalc;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.DriverCalcTable;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.DateParser;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DriverCalcSync extends ModelSync<IDriverCalc> {

    private DriverHistoryTable historyProvider;

    public DriverCalcSync(Context context,
                          AccountHelper accountHelper,
                          DriverCalcApi dataSource,
                          DriverCalcTable provider,
                          DriverHistoryTable historyProvider,
                          RequestMetricDao metricDao,
                          UserPreferenceStore userPreferenceStore) {
        super(context, accountHelper, SyncObjectType.DRIVER_CALC, dataSource, provider, metricDao, userPreferenceStore);

        this.historyProvider = historyProvider;
    }

    @Override
    protected DateTime getSyncSince(Account account) {
        // The window starts at local midnight a configured number of days back. For example, with
        // a value of 7 and a current time of 14:30 on the 10th, the start is 00:00 on the 3rd.
        int days = getContext().getResources().getInteger(R.integer.driver_daily_data_retention_days);
        return DateTime.now().withTimeAtStartOfDay().minusDays(days);
    }

    @Override
    protected void addSyncParams(Account account, Map<String, String> params, RequestType requestType) {
        params.put("driver-history.from-event-time", DateParser.isoUtcMillisFormat.print(getSyncSince(account)));
        // The upper bound is one minute past now, so history stamped at the current moment still
        // falls inside the range.
        params.put("driver-history.to-event-time", DateParser.isoUtcMillisFormat.print(DateTime.now().plusMinutes(1)));
        super.addSyncParams(account, params, requestType);
    }

    @Override
    protected IDriverCalc findLocal(IDriverCalc remote) {
        IDriverCalc local = super.findLocal(remote);
        // When no row carries the incoming server id, the calc is matched through the history id
        // stored in getDrivingMillis(). This stops a second row being inserted for the same
        // history.
        if (local == null) {
            return ((DriverCalcTable) getProvider()).findByHistoryId(remote.getDrivingMillis());
        } else {
            return local;
        }
    }

    @Override
    protected List<IDriverCalc> getUpdatedModels(Account account) {
        List<IDriverCalc> calcs = super.getUpdatedModels(account);

        // Calcs are dropped when their history row is missing or still has getUpdatedMillis() at 0
        // or below, meaning it has no server id yet. Those calcs stay dirty and are offered again
        // on a later pass.
        Iterator<IDriverCalc> iterator = calcs.iterator();
        while (iterator.hasNext()) {
            IDriverCalc calc = iterator.next();
            IDriverHistory history = (IDriverHistory) historyProvider.getById(calc.getDrivingMillis());
            if (history == null || history.getUpdatedMillis() <= 0) {
                iterator.remove();
            }
        }

        return calcs;
    }
}
