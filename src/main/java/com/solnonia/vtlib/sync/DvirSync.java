/*
 * Syncs DVIR records with the unchanged base ModelSync behaviour, fixing only the object type, API
 * and provider.
 */
package com.solnonia.vtlib.sync;

import android.content.Context;

import com.solnonia.vtlib.api.DvirApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.SyncObjectType;

public class DvirSync extends ModelSync<Dvir> {

    public DvirSync(Context context,
                AccountHelper accountHelper,
                DvirApi dataSource,
                DvirProvider provider,
                RequestMetricDao metricDao,
                UserPreferenceStore userPreferenceStore) {
        // The object type passed here selects DVIR for the base syncer.
        super(context, accountHelper, SyncObjectType.DVIR, dataSource, provider, metricDao, userPreferenceStore);
    }
}
