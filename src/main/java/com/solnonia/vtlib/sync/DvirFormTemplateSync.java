/*
 * Syncs DVIR form templates over the same form API as the records, with is-template=true on every
 * request and fetch. The sync start is fixed at the epoch. Full syncs and fetches by id also send
 * from-deleted-at=*. Created templates and fetched templates share the batched insert-or-update
 * path.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.api.DvirFormApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.contract.DeletingDvirFormProvider;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DvirFormTemplateSync extends ModelSync<DvirForm> {

    public DvirFormTemplateSync(Context context,
                                AccountHelper accountHelper,
                                DvirFormApi dataSource,
                                DeletingDvirFormProvider provider,
                                RequestMetricDao metricDao,
                                UserPreferenceStore userPreferenceStore) {
        super(context, accountHelper, SyncObjectType.DVIR_FORM_TEMPLATE, dataSource, provider, metricDao, userPreferenceStore);

        setUserIdEnabled(false);
    }

    @Override
    protected void onModelCreated(Account account, DvirForm remote, ModelChanges.Builder<DvirForm> changes) {
        // A single created template is routed through the batch insert-or-update path instead of
        // the base handler, which only deletes a matching local row.
        super.onModelsCreated(account, Collections.singletonList(remote), changes);
    }

    @Override
    public List<DvirForm> fetchByIds(Account account, List<Long> ids, ModelChanges.Builder<DvirForm> changes) {
        Map<String, String> filters = new HashMap<>();
        filters.put("is-template", "true");
        // Both filters match the full-sync parameters, so a fetch by id sees the same set of
        // templates as a full sync.
        filters.put("from-deleted-at", "*");

        List<DvirForm> models = getDataSource().getListByIds(account, filters, ids).getModels();
        onModelsCreated(account, models, changes);

        return models;
    }

    @Override
    protected void addSyncParams(Account account, Map<String, String> params, RequestType requestType) {
        super.addSyncParams(account, params, requestType);
        // The flag is put after super, so is-template=true wins over any same key super may have
        // set.
        params.put("is-template", "true");
        if (requestType == RequestType.FULL_SYNC) {
            params.put("from-deleted-at", "*");
        }
    }

    @Override
    protected DateTime getSyncSince(Account account) {
        // Millis 0 is returned on every call, so the start never depends on the retention integer.
        return new DateTime(0);
    }
}
