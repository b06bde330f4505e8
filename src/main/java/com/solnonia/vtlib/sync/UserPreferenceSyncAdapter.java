/*
 * Syncs user preferences through ModelSync and overrides how fetched preferences are merged
 * locally. Only preferences whose long value equals the account's user id are applied: inserted
 * when absent, or updated when the remote sync time is later. Operations are applied in bounded
 * batches, and after changes are applied the session manager is notified. Syncs always start from
 * the epoch.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;

import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.api.UserPreferenceApi;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.IUserPreference;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class UserPreferenceSyncAdapter extends ModelSync<IUserPreference> {

    public UserPreferenceSyncAdapter(Context context, AccountHelper accountHelper, UserPreferenceApi userPreferenceApi, UserPreferenceDao userPreferenceProvider, RequestMetricDao requestMetricProvider, UserPreferenceStore preferences) {
        super(context, accountHelper, SyncObjectType.USER_PREFERENCE, userPreferenceApi, userPreferenceProvider, requestMetricProvider, preferences);
    }

    @Override
    protected void onModelsCreated(Account account, List<IUserPreference> remotePreferences, ModelChanges.Builder<IUserPreference> changesBuilder) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(remotePreferences.size());
        // Preferences whose getLongValue differs from this id are skipped entirely, neither
        // inserted nor recorded.
        long activeUserId = getAccountHelper().getUserId(account);

        for (IUserPreference remotePreference : remotePreferences) {
            if (activeUserId == remotePreference.getLongValue()) {
                // Lookup uses the same long value and key pair that findLocal queries.
                IUserPreference localPreference = findLocal(remotePreference);

                // Insert new record
                if (localPreference == null) {
                    buildInsertOperation(account, operations, remotePreference);
                    changesBuilder.addCreated(remotePreference);
                }
                // Update existing record if remote sync time is latest
                else if(remotePreference.getSyncTime().isAfter(localPreference.getSyncTime())) {
                    // A remote time equal to or older than the local one leaves the row unchanged
                    // and unrecorded.
                    buildUpdateOperation(account, operations, localPreference, remotePreference);
                    changesBuilder.addUpdated(remotePreference);
                }

                // The list is flushed once it grows past the batch maximum, and the remainder is
                // applied after the loop. That last batch can be empty.
                if (operations.size() > getMaxOperationsPerBatch()) {
                    DeviceSessionHelper.Companion.applyOperations(getContentResolver(), operations);
                    operations.clear();
                }
            }
        }

        DeviceSessionHelper.Companion.applyOperations(getContentResolver(), operations);
    }

    @Override
    protected IUserPreference findLocal(IUserPreference obj) {
        // Local matches are keyed by long value and key together, not by server id.
        return ((UserPreferenceDao) getProvider()).findByKey(obj.getLongValue(), obj.getKey());
    }

    @Override
    protected void onChangesApplied(Account account, ModelChanges<IUserPreference> changes) {
        super.onChangesApplied(account, changes);
        // Runs after the base handling, so the session manager sees changes that have already been
        // applied.
        VtApplication.Companion.getSessionManager(getContext()).onUserPreferencesChanged(changes);
    }

    @Override
    protected DateTime getSyncSince(Account account) {
        return new DateTime(0);
    }
}
