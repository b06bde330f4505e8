/*
 * Shows SyncProgressDialog for two accounts on a plain activity and drives it with local
 * broadcasts that carry sync request ids. The test checks that a timeout for one account brings up
 * the retry dialog only once the other account's completion has arrived. Each broadcast is
 * followed by an idle of the main looper and a run of pending fragment transactions, so the
 * dialog's reaction is visible before the next assertion.
 */
package com.solnonia.vtlib.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SyncResult;
import android.support.v4.content.LocalBroadcastManager;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.sync2.RequestType;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The sync dialog for several accounts, as the integration's start shows it for its account list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class SyncProgressDialogTest {

    @Test
    public void aTimedOutAccountIsOfferedForRetryOnlyOnceTheOtherAccountsHaveReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String type = RuntimeEnvironment.getApplication().getString(R.string.account_type);
        Account first = new Account("first@fleet.test", type);
        Account second = new Account("second@fleet.test", type);
        SyncProgressDialog.newInstance(new ArrayList<>(Arrays.asList(first, second)), RequestType.INCREMENTAL_SYNC,
                null, false, false, false).show(activity.getFragmentManager(), "sync");
        FragmentManager fragments = activity.getFragmentManager();
        // Runs the show() transaction now, so the dialog is attached and its requests are pending
        // before the ids below are looked up.
        fragments.executePendingTransactions();
        // the ids the dialog's requests were given (an equal request gets the pending one's id)
        SyncRequestManager requests = VtApplication.instance.getAppComponent().getSyncAdapterHelper();
        // Each request is built with the same mode, priority and account as the dialog's own,
        // which is what makes it equal to it.
        long firstId = requests.register(new SyncRequest.SyncRequestBuilder().setSyncMode(RequestType.INCREMENTAL_SYNC)
                .setPriority(SyncRequestManager.SyncPriority.SYNC_EXPEDITED).setAccount(first).build());
        long secondId = requests.register(new SyncRequest.SyncRequestBuilder().setSyncMode(RequestType.INCREMENTAL_SYNC)
                .setPriority(SyncRequestManager.SyncPriority.SYNC_EXPEDITED).setAccount(second).build());

        // A timeout for the first account only; the second still counts as running.
        send(new Intent("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT"), firstId);
        fragments.executePendingTransactions();
        assertNull("retry offered while the second account still syncs", fragments.findFragmentByTag("tag_no_network_dialog"));

        // The second account's completion, carrying a SyncResult as a completion broadcast does.
        send(new Intent("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED")
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_RESULTS", new SyncResult()), secondId);
        fragments.executePendingTransactions();
        // Every account has now reported, so the retry dialog for the timed-out account is in
        // place.
        assertNotNull(fragments.findFragmentByTag("tag_no_network_dialog"));
    }

    /**
     * Sends the intent with the request id through LocalBroadcastManager, which delivers on the
     * main looper. The idle that follows runs the dialog's receiver before the caller's checks.
     */
    private static void send(Intent intent, long requestId) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(intent.putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId));
        ShadowLooper.idleMainLooper();
    }
}
