/*
 * Syncs job sites through the shared ModelSync flow with the job-site API and table. It always
 * asks for changes since the Unix epoch and turns off user-id filtering. It also registers
 * WORK_ORDER as an extra enabled type.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.SyncObjectType;

import org.joda.time.DateTime;

public class JobSiteSyncAdapter extends ModelSync<JobSite> {

    public JobSiteSyncAdapter(Context context, AccountHelper accountHelper, JobSiteApi api, JobSiteTable provider, RequestMetricDao requestMetricProvider, UserPreferenceStore preferences) {
        super(context, accountHelper, SyncObjectType.JOB_SITE, api, provider, requestMetricProvider, preferences);
        addEnabledType(SyncObjectType.WORK_ORDER);
        setUserIdEnabled(false);
    }

    @Override
    protected DateTime getSyncSince(Account activeAccount) {
        // Epoch zero is returned on every call, so the since point never moves forward with
        // earlier syncs.
        return new DateTime(0L);
    }
}
