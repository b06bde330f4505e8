/*
 * Syncs DVIR form records, that is forms with is-template=false, through the base ModelSync flow.
 * The DVIR type is also enabled so that it is linked with this sync. The template side of the same
 * form API is handled by DvirFormTemplateSync.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.api.DvirFormApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.contract.DvirTemplateFormProvider;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;

import java.util.Map;

public class DvirFormRecordSync extends ModelSync<DvirForm> {

    public DvirFormRecordSync(Context context,
                              AccountHelper accountHelper,
                              DvirFormApi dataSource,
                              DvirTemplateFormProvider provider,
                              RequestMetricDao metricDao,
                              UserPreferenceStore userPreferenceStore) {

        super(context, accountHelper, SyncObjectType.DVIR_FORM_RECORD, dataSource, provider, metricDao, userPreferenceStore);

        addEnabledType(SyncObjectType.DVIR);
    }

    @Override
    protected void addSyncParams(Account account, Map<String, String> params, RequestType requestType) {
        // The false flag is put before super, so super can replace it if it writes the same key.
        params.put("is-template", "false");
        super.addSyncParams(account, params, requestType);
    }
}
