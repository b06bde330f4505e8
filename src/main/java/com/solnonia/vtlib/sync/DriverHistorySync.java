/*
 * Syncs driver history events inside the retention window and feeds applied changes to the
 * account's HOS update manager. Incoming events are matched by server id, then by sequence id and
 * UUID. A local row found that way with no server id is stamped as synced. Before the hand-off,
 * created events that lack a local id get one from the rows just inserted.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.DriverHistoryApi;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.DateParser;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DriverHistorySync extends ModelSync<IDriverHistory> {

    private final SessionManager app;

    public DriverHistorySync(Context context,
                             SessionManager app,
                             AccountHelper accountHelper,
                             DriverHistoryApi dataSource,
                             DriverHistoryTable provider,
                             RequestMetricDao metricDao,
                             UserPreferenceStore userPreferenceStore) {
        super(context, accountHelper, SyncObjectType.DRIVER_HISTORY, dataSource, provider, metricDao, userPreferenceStore);
        this.app = app;

        addEnabledType(SyncObjectType.DRIVER_CALC);
        addEnabledType(SyncObjectType.VBUS_DATA);
    }

    @Override
    protected DateTime getSyncSince(Account account) {
        int days = getContext().getResources().getInteger(R.integer.driver_daily_data_retention_days);
        DateTime syncSince = DateTime.now().withTimeAtStartOfDay().minusDays( days );
        return syncSince;
    }

    @Override
    public List<IDriverHistory> fetchByIds(Account account, List<Long> ids, ModelChanges.Builder<IDriverHistory> changes) {
        Map<String, String> filters = new HashMap<>();
        filters.put("from-deleted-at", "*");

        // Fetched events are stored through this class's onModelsCreated, including its UUID
        // fallback, before being returned.
        List<IDriverHistory> models = getDataSource().getListByIds(account, filters, ids).getModels();
        onModelsCreated(account, models, changes);

        return models;
    }

    @Override
    protected void addSyncParams(Account account, Map<String, String> params, RequestType requestType) {
        // The event-time lower bound is put before super, so super can replace it if it writes the
        // same key.
        params.put("from-event-time", DateParser.isoUtcMillisFormat.print(getSyncSince(account)));
        super.addSyncParams(account, params, requestType);
    }

    @Override
    protected void onModelsCreated(Account account, List<IDriverHistory> remoteList, ModelChanges.Builder<IDriverHistory> changes) {
        List<ContentProviderOperation> provider_ops = new ArrayList<>(remoteList.size());
        for (IDriverHistory remote : remoteList) {
            IDriverHistory local = findLocal(remote);
            // When no row has the incoming server id, the sequence id and UUID pair is tried next.
            if (local == null) {
                local = ((DriverHistoryTable)getProvider()).findByUuid(remote.getSequenceId(), remote.getUuid());
                // A UUID match with no server value (getUpdatedMillis() of 0) and a null remote
                // timestamp gets its synced time set to now. It is then updated with itself as
                // both arguments, so isEqualTo compares the row with its own values.
                if (local != null && local.getUpdatedMillis() == 0 && remote.getTimestamp() == null) {
                    local.setSyncedAt(DateTime.now());
                    buildUpdateOperation(account, provider_ops, local, local);
                    changes.addUpdated(local);
                }

                // The incoming event is inserted and counted as created whether or not the UUID
                // lookup updated a row.
                buildInsertOperation(account, provider_ops, remote);
                changes.addCreated(remote);
            } else if (remote.getSyncTime().isAfter(local.getSyncTime())) {
                buildUpdateOperation(account, provider_ops, local, remote);
                changes.addUpdated(remote);
            }

            // A flush happens once the list grows past the configured maximum. A single event can
            // add two operations, so a batch can exceed the maximum by up to two before it is
            // applied.
            if (provider_ops.size() > getMaxOperationsPerBatch()) {
                DeviceSessionHelper.Companion.applyBatch(getContentResolver(), provider_ops);
                provider_ops.clear();
            }
        }

        DeviceSessionHelper.Companion.applyBatch(getContentResolver(), provider_ops);
    }

    @Override
    protected void onChangesApplied(Account account, ModelChanges<IDriverHistory> changes) {
        for (IDriverHistory m : changes.getCreateList()) {
            // Inserted events come back with getCreatedMillis() of 0. The local id is looked up by
            // server id so that the HOS manager receives events with their stored ids.
            if (m.getCreatedMillis() == 0) {
                Long localId = getLocalIdByServerId(m.getUpdatedMillis());
                if (localId != null) {
                    m.setCreatedMillis(localId);
                }
            }
        }

        // Nothing is forwarded when no session matches account.name or the session has no update
        // manager.
        IUserSession session = app.findSession(account.name);
        if (session != null && session.getHosAlgUpdateManager() != null) {
            session.getHosAlgUpdateManager().onDriverHistoryChanges(changes);
        }
    }
}
