/*
 * Syncs driver dailies inside the retention window and fans the results out to user sessions.
 * Incoming dailies are matched locally by the getOdometer() value and local date rather than by
 * server id. A change of vehicle or end location is shared with the driver's other sessions before
 * the row is updated. Applied changes go to the account's HOS update manager.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.DriverDailyApi;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DateParser;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DriverDailySync extends ModelSync<IDriverDaily> {

    private final DailyLogManager driverDailyUpdater;
    private final SessionManager app;

    public DriverDailySync(Context context,
                           SessionManager app,
                           AccountHelper accountHelper,
                           DriverDailyApi dataSource,
                           DriverDailyAdapter provider,
                           RequestMetricDao metricDao,
                           DailyLogManager driverDailyUpdater,
                           UserPreferenceStore userPreferenceStore) {
        super(context, accountHelper, SyncObjectType.DRIVER_DAILY, dataSource, provider, metricDao, userPreferenceStore);
        this.app = app;
        this.driverDailyUpdater = driverDailyUpdater;

        addEnabledType(SyncObjectType.DRIVER_DAILY_DOCUMENT);
    }

    @Override
    protected DateTime getSyncSince(Account account) {
        int days = getContext().getResources().getInteger(R.integer.driver_daily_data_retention_days);
        DateTime syncSince = DateTime.now().withTimeAtStartOfDay().minusDays(days);
        return syncSince;
    }

    @Override
    protected void buildUpdateOperation(Account account, List<ContentProviderOperation> providerOps, IDriverDaily local, IDriverDaily remote) {
        // Sharing happens only when the vehicle id or end location differs, and only when a
        // session exists for the local daily's driver name.
        if (!local.getVehicleId().equals(remote.getVehicleId()) || !local.getEndLocation().equals(remote.getEndLocation())) {
            IUserSession session = app.findSession(local.getDriverName());
            if (session != null) {
                notifySessions(session, remote);
            }
        }

        // Sessions are notified before super copies the local ids onto remote, so they receive the
        // daily exactly as it came from the server.
        super.buildUpdateOperation(account, providerOps, local, remote);
    }

    /**
     * A daily saved here again while it was on its way to the server (e.g. the driver's answer to
     * a prompt during the start's sync) keeps its newer values for the next push: the server's
     * answer gives it only its server id and change time.
     */
    @Override
    protected void onModelUpdated(Account account, IDriverDaily sent, IDriverDaily answer, ModelChanges.Builder<IDriverDaily> changes) {
        // The row is read again by local id because it may have been saved after the copy in sent
        // was taken.
        IDriverDaily current = (IDriverDaily) getProvider().getById(sent.getCreatedMillis());
        // The normal update runs when the row is gone or still equals what was sent. Otherwise
        // only the change time and sync time from the answer are written onto the current row.
        if (current == null || current.equals(sent)) {
            super.onModelUpdated(account, sent, answer, changes);
        } else {
            current.setUpdatedMillis(answer.getUpdatedMillis());
            current.setSyncTime(answer.getSyncTime());
            getProvider().update2(current);
        }
    }

    @Override
    protected void addSyncParams(Account account, Map<String, String> params, RequestType requestType) {
        super.addSyncParams(account, params, requestType);
        // The date is added after super and printed in date-only form, so an equal key set by
        // super is overwritten by this date.
        params.put("from-log-date", DateParser.dateFormat.print(getSyncSince(account)));
    }

    @Override
    protected IDriverDaily findLocal(IDriverDaily remote) {
        // Matching on the pair getOdometer() and getLocalDate() gives at most one row per pair. It
        // also finds a local daily that has no server id yet.
        return ((DriverDailyAdapter)getProvider()).findByUserAndDate(remote.getOdometer(), remote.getLocalDate());
    }

    @Override
    protected void onChangesApplied(Account account, ModelChanges<IDriverDaily> changes) {
        // Changes reach only the session named by the account. Nothing happens when that session
        // or its update manager is absent.
        IUserSession session = app.findSession(account.name);
        if (session != null && session.getHosAlgUpdateManager() != null) {
            session.getHosAlgUpdateManager().onDriverDailyChanges(changes);
        }
    }

    private void notifySessions(IUserSession session, IDriverDaily daily) {
        // The session that triggered the change is not itself called, only the sessions returned
        // by getOtherSessions().
        for (IUserSession s : session.getOtherSessions()) {
            driverDailyUpdater.shareShippingInfo(s, daily);
        }
    }
}
