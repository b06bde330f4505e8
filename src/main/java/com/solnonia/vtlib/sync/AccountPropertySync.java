/*
 * Keeps account property rows in step with the server through the shared ModelSync flow. Its sync
 * start is fixed at the epoch, and incoming properties are matched to local rows by name or by
 * server id. The constructor keeps the adapter under its own type so that the name lookup stays
 * reachable.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.SyncObjectType;

import org.joda.time.DateTime;

public class AccountPropertySync extends ModelSync<AccountProperty> {

    private final AccountPropertyAdapter propertyAdapter;

    public AccountPropertySync(Context context,
                               AccountHelper accountHelper,
                               AccountPropertyRequest dataSource,
                               AccountPropertyAdapter provider,
                               RequestMetricDao metricDao,
                               UserPreferenceStore userPreferenceStore) {
        super(context, accountHelper, SyncObjectType.ACCOUNT_PROPERTY, dataSource, provider, metricDao, userPreferenceStore);

        this.propertyAdapter = provider;

        setUserIdEnabled(false);
    }

    @Override
    protected DateTime getSyncSince(Account account) {
        // The start instant is millis 0 on every call, so it never moves with the clock the way
        // the retention-window subclasses do.
        return new DateTime(0);
    }

    @Override
    protected AccountProperty findLocal(AccountProperty remote) {
        // Matching on name as well as server id lets a stored property that carries a different or
        // missing server id still pair with the incoming copy.
        return propertyAdapter.findByNameOrServerId(remote.getName(), remote.getServerId());
    }
}
