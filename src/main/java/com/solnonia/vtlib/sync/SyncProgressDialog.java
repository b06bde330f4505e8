/*
 * Shows sync progress in a retained dialog. It registers one expedited sync request per account
 * and follows each request through local broadcasts, with progress bars per account and per
 * object. pendingRequests maps request ids back to accounts, and completion, cancellation and
 * timeout remove entries; failures collect in failedAccounts until the dialog finishes or offers a
 * retry. A retry goes through restartSync, which narrows pendingAccounts to the failed accounts
 * and registers them again. One outcome is reported through finishWithResult as 0 completed, 1
 * dismissed or 2 cancelled. onAttach must run before onCreate, because onCreate reads the helpers
 * it injects.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ConnectivityDialog;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

public class SyncProgressDialog extends DialogFragment implements ConnectivityDialog.ConnectivityListener {

    private ProgressBar accountProgressBar;
    private TextView accountLabel;

    private TextView objectLabel;
    private ProgressBar objectProgressBar;

    private TextView accountProgressText;
    private TextView objectProgressText;

    /**
     * Object counts from the latest STARTING or PROGRESS broadcast of any tracked request. They
     * live in fields so that initObjectViews can restore the bar after the view is rebuilt.
     */
    private int totalCount;
    private int completedCount;

    /**
     * Set when a failure looks network-related: offline at start, cancelled while offline, a
     * timeout, or a result with IO exceptions. When set, the connectivity dialog is shown instead
     * of the generic retry dialog, and onStart shows it again.
     */
    private boolean hasErrors;

    /**
     * Accounts of the current round. It is null only before the first onCreate, so the arguments
     * are read and requests are registered just once per retained instance.
     */
    private List<Account> pendingAccounts;

    private boolean allowSkipOnNetworkError;

    /**
     * Object type whose FINISHING progress ends the dialog early with a completed result. It is
     * also sent as the count type of every request.
     */
    private SyncObjectType dismissSyncRequestType;

    private boolean cancelOnError;

    /**
     * Maps request id to account for requests that have not yet completed, been cancelled or timed
     * out. Broadcasts whose id is not a key here are ignored.
     */
    private LongSparseArray<Account> pendingRequests = new LongSparseArray<>();
    private List<Account> failedAccounts = new ArrayList<>();
    private Context appContext;

    private SyncRequestManager syncRequestManager;
    private NetworkHelper connectivity;
    private AccountHelper authenticationManager;

    /**
     * Wraps a single account in a one-element list and delegates to the list version.
     */
    public static SyncProgressDialog newInstance(Account account, RequestType syncRequestType, SyncObjectType dismissSyncRequestType, boolean isDismissible, boolean cancelOnError, boolean allowSkipOnNetworkError) {
        ArrayList<Account> accounts = new ArrayList<>();
        accounts.add(account);
        return newInstance(accounts, syncRequestType, dismissSyncRequestType, isDismissible, cancelOnError, allowSkipOnNetworkError);
    }

    public static SyncProgressDialog newInstance(ArrayList<Account> accounts, RequestType syncRequestType, SyncObjectType dismissSyncRequestType, boolean isDismissible, boolean cancelOnError, boolean allowSkipOnNetworkError) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("syncRequestType", syncRequestType);
        bundle.putSerializable("dismissDialogSyncRequestType", dismissSyncRequestType);
        bundle.putBoolean("allowSkipOnNetworkError", allowSkipOnNetworkError);
        bundle.putBoolean("isDismissible", isDismissible);
        bundle.putBoolean("cancelOnError", cancelOnError);
        bundle.putParcelableArrayList("accounts", accounts);

        SyncProgressDialog f = new SyncProgressDialog();
        f.setArguments(bundle);
        // With the fragment not cancellable, back presses cannot close it. It ends only through
        // finishWithResult, which the dismiss button and the sync outcomes call.
        f.setCancelable(false);
        return f;
    }

    public interface SyncDialogCallbacks {
        void onSyncCompleted(ArrayList<Account> accounts);
        void onSyncDismissed(ArrayList<Account> accounts);
        void onSyncCancelled(ArrayList<Account> accounts);
    }

    /**
     * retainAll keeps only the failed accounts in their original order. For example, with accounts
     * A, B and C and only B failed, the next round registers B alone and the account bar restarts
     * at 0 / 1. The method touches the views, so it runs only from dialog callbacks after the
     * views exist.
     */
    private void restartSync() {
        pendingAccounts.retainAll(failedAccounts);
        failedAccounts.clear();
        hasErrors = false;
        startSyncRequests();
        accountProgressBar.setProgress(0);
        accountProgressBar.setMax(pendingAccounts.size());
        updateAccountProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the instance is retained, its fields survive activity recreation, and the null
        // check below skips registering the requests again.
        setRetainInstance(true);

        if (pendingAccounts == null) {
            pendingAccounts = getArguments().getParcelableArrayList("accounts");
            dismissSyncRequestType = (SyncObjectType) getArguments().getSerializable("dismissDialogSyncRequestType");
            cancelOnError = getArguments().getBoolean("cancelOnError", false);
            // Skipping on a network error is offered only when an active account exists.
            allowSkipOnNetworkError = getArguments().getBoolean("allowSkipOnNetworkError", false) && authenticationManager.findActiveAccount() != null;

            // When offline at creation, no requests are registered. Every account is marked failed
            // and hasErrors is set, so onStart opens the connectivity dialog.
            if(connectivity.isNetworkConnected()) {
                startSyncRequests();
            } else {
                hasErrors = true;
                failedAccounts.addAll(pendingAccounts);
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS");

        // The receiver is removed again in onDestroy and in finishWithResult.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncResultReceiver, filter);
    }

    private BroadcastReceiver syncResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default covers broadcasts that carry no id; these pass the check below only
            // if the manager ever issued -1 as an id.
            long requestId = intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1L);

            if (pendingRequests.indexOfKey(requestId) >= 0) {
                switch (intent.getAction()) {
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED": {
                        handleSyncCompleted(context, intent, requestId);
                        break;
                    }
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING": {
                        // STARTING resets the total but leaves completedCount as it was.
                        totalCount = intent.getIntExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_TOTAL", 0);
                        updateObjectProgress(context.getResources().getString(R.string.starting));
                        break;
                    }
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS": {
                        handleSyncProgress(intent);
                        break;
                    }
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED": {
                        Account account = pendingRequests.get(requestId);
                        pendingRequests.remove(requestId);
                        // A cancellation while offline counts as a failure and offers a retry at
                        // once, even if other requests are still pending. Any other cancellation,
                        // or one with no mapped account, ends the dialog as cancelled.
                        if (!connectivity.isNetworkConnected() && account != null) {
                            failedAccounts.add(account);
                            hasErrors = true;
                            showRetryDialog(context);
                        } else {
                            finishWithResult(2);
                        }
                        break;
                    }
                    // A timeout records the failure, but the retry prompt waits until the last
                    // pending request has reported.
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT": {
                        Account account = pendingRequests.get(requestId);
                        pendingRequests.remove(requestId);
                        if(account != null) {
                            failedAccounts.add(account);
                            hasErrors = true;
                            if (pendingRequests.size() == 0) {
                                showRetryDialog(context);
                            }
                        }
                    }
                }
            }
        }

        private void handleSyncCompleted(Context context, Intent intent, long requestId) {
            // The results extra is dereferenced without a check, so COMPLETED broadcasts must
            // carry it.
            SyncResult results = intent.getParcelableExtra("com.solnonia.vtlib.EXTRA_SYNC_RESULTS");
            Account account = pendingRequests.get(requestId);
            pendingRequests.remove(requestId);

            // This runs after the removal, so the count already includes this request. For
            // example, with 3 accounts and 2 still pending, the text reads 1 / 3.
            updateAccountProgress();
            if (results.hasError()) {
                // Only IO exceptions mark a network error. Other errors still record the account
                // as failed, which leads to the generic retry dialog when hasErrors stays false.
                hasErrors = hasErrors || results.stats.numIoExceptions > 0;
                failedAccounts.add(account);
            }

            // The outcome is decided only once every registered request has reported.
            if (pendingRequests.size() == 0) {
                if (failedAccounts.size() > 0) {
                    showRetryDialog(context);
                } else {
                    finishWithResult(0);
                }
            }
        }

        private void handleSyncProgress(Intent intent) {
            completedCount = intent.getIntExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_COMPLETE", 0);
            totalCount = intent.getIntExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_TOTAL", 0);
            String progressMessage = intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_MESSAGE");
            String progressType = intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS_TYPE");
            updateObjectProgress(progressMessage);

            SyncObjectType syncType = (SyncObjectType) intent.getSerializableExtra("com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_OBJECT_TYPE");
            // Once FINISHING arrives for the dismiss type, the dialog reports completion, even if
            // other requests are still pending.
            if ("FINISHING".equals(progressType) && syncType == dismissSyncRequestType) {
                finishWithResult(0);
            }
        }

        private void showRetryDialog(Context context) {
            // When the fragment is not resumed, no dialog can be shown, so the sync is reported as
            // cancelled instead.
            if (isResumed()) {
                if(hasErrors) {
                    showNoNetworkDialog(false);
                } else {
                    // In the generic failure prompt, positive retries only the failed accounts,
                    // negative reports cancelled, and neutral does nothing.
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(context.getResources().getString(R.string.error_syncing_failed_title), context.getResources().getString(R.string.error_syncing_failed_message), null);
                    confirmDialog.setCancelable(false);
                    confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {

                        @Override
                        public void onPositiveClicked(DialogFragment dialog) {
                            restartSync();
                        }

                        @Override
                        public void onNegativeClicked(DialogFragment dialog) {
                            finishWithResult(2);
                        }

                        @Override
                        public void onNeutralClicked(DialogFragment dialog) {

                        }
                    });
                    confirmDialog.show(getFragmentManager(), "TAG_SYNC_RETRY_DIALOG");
                }
            } else {
                finishWithResult(2);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The application context supplies the string lookups in onCreateDialog and
        // updateAccountProgress.
        appContext = activity.getApplicationContext();
        // These helpers come from the app component and must be set before onCreate, which uses
        // connectivity and authenticationManager.
        AppComponent appComponent = VtApplication.instance.getAppComponent();
        connectivity = appComponent.getPermissionUtil();
        syncRequestManager = appComponent.getSyncAdapterHelper();
        authenticationManager = appComponent.getAuthenticationManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_sync, null);

        // The views are looked up again on every dialog creation, so the view fields always point
        // at the current dialog. The retained counts repopulate them.
        initAccountViews(dialogContent);
        initObjectViews(dialogContent);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogContent)
                .setTitle(appContext.getResources().getString(R.string.sync_dialog_title))
                .setCancelable(false);

        boolean isDismissible = getArguments().getBoolean("isDismissible");
        if (isDismissible) {
            // Dismissing reports result 1; the registered requests are not cancelled here.
            builder.setNegativeButton(appContext.getResources().getString(R.string.dismiss), (dialog, which) -> finishWithResult(1));
        }

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reopens the connectivity dialog after a restart. Passing false avoids a duplicate when
        // one is already attached under the tag.
        if (hasErrors) {
            showNoNetworkDialog(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open retry prompt along with this fragment, unless the activity itself is
        // finishing.
        ConfirmDialog dialog = (ConfirmDialog)getFragmentManager().findFragmentByTag("TAG_SYNC_RETRY_DIALOG");
        if (dialog != null && !getActivity().isFinishing()) {
            dialog.dismissAllowingStateLoss();
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncResultReceiver);
    }

    private void startSyncRequests() {
        // Clearing drops ids from an earlier round, so their late broadcasts no longer match.
        pendingRequests.clear();

        for (Account account : pendingAccounts) {
            SyncRequest request = new SyncRequest.SyncRequestBuilder()
                    .setSyncMode((RequestType) getArguments().getSerializable("syncRequestType"))
                    .setPriority(SyncRequestManager.SyncPriority.SYNC_EXPEDITED)
                    .setCountObjectType(dismissSyncRequestType)
                    .setAccount(account)
                    .setCancelOnError(cancelOnError)
                    .build();

            // The id returned here is the key that broadcasts carry as EXTRA_SYNC_REQUEST_ID.
            long requestId = syncRequestManager.register(request);

            pendingRequests.put(requestId, account);
        }
    }

    private void initObjectViews(View dialogContent) {
        objectProgressBar = (ProgressBar) dialogContent.findViewById(R.id.progress_object);
        objectLabel = (TextView) dialogContent.findViewById(R.id.tv_object);
        objectProgressText = (TextView) dialogContent.findViewById(R.id.tv_object_progress);
        objectLabel.setText(appContext.getResources().getString(R.string.initializing));

        // The bar is restored only when a total is already known from a broadcast.
        if (totalCount > 0) {
            objectProgressBar.setMax(totalCount);
            objectProgressBar.setProgress(completedCount);
        }
    }

    private void updateObjectProgress(String message) {
        objectProgressBar.setProgress(completedCount);
        objectProgressBar.setMax(totalCount);
        objectProgressText.setText(completedCount + " / " + totalCount);
        objectLabel.setText(message);
    }

    private void initAccountViews(View dialogContent) {
        accountProgressBar = (ProgressBar) dialogContent.findViewById(R.id.progress_account);
        accountLabel = (TextView) dialogContent.findViewById(R.id.tv_account);
        accountProgressText = (TextView) dialogContent.findViewById(R.id.tv_account_progress);

        // The account row is made visible only when more than one account is syncing.
        if (pendingAccounts.size() > 1) {
            dialogContent.findViewById(R.id.container_account_progress).setVisibility(View.VISIBLE);
            accountProgressBar.setMax(pendingAccounts.size());
            updateAccountProgress();
        }
    }

    private void updateAccountProgress() {
        // Synced count equals accounts minus outstanding requests. For example, 4 accounts with 1
        // still pending gives 3 / 4.
        int syncedCount = pendingAccounts.size() - pendingRequests.size();

        if (pendingRequests.size() > 0) {
            // The label names the first outstanding account in key order.
            accountLabel.setText(String.format(appContext.getResources().getString(R.string.syncing_account), pendingRequests.valueAt(0).name));
        }

        accountProgressText.setText(syncedCount + " / " + pendingAccounts.size());
        accountProgressBar.setProgress(syncedCount);
    }

    private void finishWithResult(int result) {
        // The sync dialog can be launched from different places. Provide callbacks depending on
        // where it was launched.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncResultReceiver);
        // A target fragment takes precedence over the activity callbacks.
        if(getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), result, new Intent());

        } else if (getActivity() instanceof SyncDialogCallbacks) {
            // The activity receives the full original account list from the arguments, not the
            // narrowed pendingAccounts.
            ArrayList<Account> accounts = getArguments().getParcelableArrayList("accounts");

            if (result == 0) {
                ((SyncDialogCallbacks) getActivity()).onSyncCompleted(accounts);
            } else if (result == 1) {
                ((SyncDialogCallbacks) getActivity()).onSyncDismissed(accounts);
            } else if (result == 2) {
                ((SyncDialogCallbacks) getActivity()).onSyncCancelled(accounts);
            }
        }

        // State loss is allowed because this can be triggered from a broadcast after the activity
        // has saved its state.
        dismissAllowingStateLoss();
    }

    private void showNoNetworkDialog(boolean force) {
        // force shows another connectivity dialog even when one is already attached, which onRetry
        // uses while still offline.
        boolean showNoNetworkDialog = getFragmentManager().findFragmentByTag("tag_no_network_dialog") == null;
        if (showNoNetworkDialog || force) {
            ConnectivityDialog dialog = ConnectivityDialog.newInstance(getResources(), null, allowSkipOnNetworkError, true);
            // The target links the connectivity dialog back to this fragment.
            dialog.setTargetFragment(this, -1);
            dialog.show(getFragmentManager(), "tag_no_network_dialog");
        }
    }

    @Override
    public void onDestroyView() {
        if(getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message stops the retained dialog from dismissing this fragment
            // when its view is torn down on a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onRetry(DialogFragment dialog) {
        // A retry restarts only when online; otherwise the connectivity dialog is forced up again.
        if (connectivity.isNetworkConnected()) {
            restartSync();
        } else {
            showNoNetworkDialog(true);
        }
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        finishWithResult(2);
    }

    @Override
    public void onContinueWithoutNetwork(DialogFragment dialog, String email) {
        // Continuing without a network is reported as completed, and the email argument is not
        // used.
        finishWithResult(0);
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
        finishWithResult(2);
    }
}
