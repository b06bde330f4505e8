package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.sync2.SyncObjectType;

/**
 * Entry point for framework-driven syncs. onPerformSync runs on the adapter's worker thread, while
 * onSyncCanceled may arrive on another thread.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = SyncAdapter.class.getSimpleName();
    private volatile Bundle lastExtras;
    private volatile SyncPerformer performer;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Perform synchronization for the given account.
     * Requests with empty extras are ignored.
     *
     * @param account     the account that should be synced
     * @param extras      the extras of the sync request
     * @param authority   the authority of the sync request (i.e. the content provider)
     * @param provider    a ContentProviderClient that points to the ContentProvider for this
     *                    authority
     * @param syncResult  contains information about the success of the SyncAdapter, to
     *                    be filled out by the SyncAdapter
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        if (extras != null && !extras.isEmpty()) {
            // Kept so a later cancel can name the request it belongs to.
            this.lastExtras = extras;
            String firstLoginValue = AccountManager.get(getContext()).getUserData(account, AccountHelper.keys.getUserServerIdKey());
            if (firstLoginValue != null) {
                try {
                    long userId = Long.parseLong(firstLoginValue);
                    // The performer is kept in a field so onSyncCanceled can reach the one
                    // currently running.
                    this.performer = new SyncPerformer(getContext(), account, userId, extras, syncResult);
                    this.performer.performSync();
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid user ID", e);
                }
            } else Log.e(TAG, "Skipping sync due to missing user id for account: " + account.name);
        } else Log.d(TAG, "Ignoring sync request received with empty bundle RequestId");
    }

    @Override
    public void onSyncCanceled() {
        // Sets the performer's cancel flag, so the loop stops before its next task. The cancelled
        // broadcast is sent even when no performer was ever created.
        super.onSyncCanceled();
        if (this.performer != null) {
            this.performer.setCancelled(true);
        }
        broadcastCancelled();
    }

    private void broadcastCancelled() {

        // With extras present but no id, Bundle.getLong yields 0 rather than -1. A missing object
        // type yields null rather than ALL.
        long requestId = lastExtras != null ? lastExtras.getLong("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID") : -1L;
        String objectTypeName = lastExtras != null ? lastExtras.getString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE") : SyncObjectType.ALL.getObjectName();

        Intent intent = new Intent();
        intent.setAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        intent.putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId);
        intent.putExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", objectTypeName);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
