/*
 * Runs one sync pass for an account. The constructor injects its dependencies, reads the user's
 * preferences and permissions, and fixes an ordered list of sync runners. performSync then gets an
 * auth token and runs each runner in turn with a request parsed from the extras. Progress goes out
 * as local broadcasts carrying the request id and object type from the extras: one starting
 * broadcast, a starting and a finishing progress broadcast around each runner, and one completed
 * broadcast. Errors are counted into the shared SyncResult rather than thrown, and the volatile
 * cancelled flag, set from another thread or by cancel-on-error, stops the loop between runners.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.res.Resources;
import android.net.ParseException;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.exception.InterruptedErrorException;
import com.solnonia.vtlib.exception.IoErrorException;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.exception.TimeoutException;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.preferences.DbPreferenceStore;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.sync.AccountPropertySync;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.DriverCalcSync;
import com.solnonia.vtlib.sync.DriverDailyDocumentSync;
import com.solnonia.vtlib.sync.DriverDailySync;
import com.solnonia.vtlib.sync.DriverHistorySync;
import com.solnonia.vtlib.sync.DvirFormRecordSync;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.DvirSync;
import com.solnonia.vtlib.sync.EldMalfunctionSync;
import com.solnonia.vtlib.sync.JobSiteSyncAdapter;
import com.solnonia.vtlib.sync.SyncRunner;
import com.solnonia.vtlib.sync.UserPreferenceSyncAdapter;
import com.solnonia.vtlib.sync.UserSyncAdapter;
import com.solnonia.vtlib.sync.VbusDataSyncAdapter;
import com.solnonia.vtlib.sync.WorkOrderSyncAdapter;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync2.SyncRequest;
import com.solnonia.vtlib.util.HosAccountProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class SyncPerformer {
    private static final String TAG = SyncPerformer.class.getSimpleName();

    @Inject AccountHelper accountHelper;
    @Inject UserPreferenceDao userPreferenceDao;
    @Inject Resources resources;
    @Inject HosAccountProperties hosAccountProperties;
    private final Account account;
    private final Context context;
    private final Bundle extras;
    private final SyncResult syncResult;
    /**
     * Fixed in the constructor; performSync walks it by index, so the progress counts match
     * positions in this list.
     */
    private final List<SyncRunner> syncTasks;
    private final IUserPreferenceUtil userPreferenceUtil;
    /**
     * True for an unidentified driver account; it keeps assetSync out of the task list in both
     * branches of buildSyncTasks that could add it.
     */
    private final boolean isSyncSkipped;
    private final boolean isDriver;
    @Inject AccountPropertySync accountPropertySync;
    @Inject AssetSync assetSync;
    @Inject DriverCalcSync driverCalcSync;
    @Inject DriverDailyDocumentSync driverDailyDocumentSync;
    @Inject DriverDailySync driverDailySync;
    @Inject DriverHistorySync driverHistorySync;
    @Inject DvirSync dvirSync;
    @Inject DvirFormTemplateSync dvirFormTemplateSync;
    @Inject DvirFormRecordSync dvirFormRecordSync;
    @Inject UserPreferenceSyncAdapter userPreferenceSyncAdapter;
    @Inject UserSyncAdapter userSyncAdapter;
    @Inject VbusDataSyncAdapter vbusDataSyncAdapter;
    @Inject EldMalfunctionSync eldMalfunctionSync;
    @Inject WorkOrderSyncAdapter workOrderSyncAdapter;
    @Inject JobSiteSyncAdapter jobSiteSyncAdapter;
    /**
     * Stays -1 when the extras carry no request id; every broadcast echoes it so listeners can
     * match broadcasts to their request.
     */
    private long requestId;
    /**
     * The raw string from the extras, defaulting to the name of ALL; broadcasts send it as-is,
     * while parseRequest turns the same extra into the request's object type.
     */
    private String objectTypeName;
    /**
     * When set, the first check after a runner that finds an error in the SyncResult marks the run
     * cancelled, so later runners are skipped.
     */
    private boolean cancelOnError;
    /**
     * setCancelled writes it from the thread that cancels the sync and the loop in performSync
     * reads it, hence volatile; it is checked only before each runner starts.
     */
    private volatile boolean cancelled;

    public SyncPerformer(Context applicationContext, Account syncAdapterAccount, long tmpUserId, Bundle syncExtras, SyncResult results) {
        this.account = syncAdapterAccount;
        // A null bundle becomes an empty one, so the reads below and in getServerTypePosition and
        // parseRequest need no null checks.
        this.extras = syncExtras == null ? new Bundle() : syncExtras;
        this.syncResult = results;
        this.context = applicationContext.getApplicationContext();
        // Injection has to come first, because the preference store, the account checks and every
        // runner added in buildSyncTasks come from injected fields.
        VtApplication.instance.getAppComponent().inject(this);
        DbPreferenceStore dbPreferenceStore = new DbPreferenceStore(tmpUserId, userPreferenceDao);
        this.userPreferenceUtil = new UserPreferenceUtil(resources, hosAccountProperties, dbPreferenceStore, this.account.name);
        this.isSyncSkipped = accountHelper.isUnidentifiedDriver(this.account);
        this.isDriver = accountHelper.getUserPermissions(this.account).contains(UserPermission.PERM_IS_DRIVER);
        // Built only after userPreferenceUtil, isSyncSkipped and isDriver are set, since
        // buildSyncTasks reads all three.
        this.syncTasks = buildSyncTasks();
        this.requestId = this.extras.getLong("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1L);
        this.objectTypeName = this.extras.getString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", SyncObjectType.ALL.getObjectName());
        this.cancelOnError = this.extras.getBoolean("com.solnonia.vtlib.EXTRA_SYNC_CANCEL_ON_ERROR", false);
    }

    /**
     * Build the list of sync tasks based on the account's sync preferences and allowed permissions.
     * Tasks run in the order they are added.
     *
     * @return the list of sync tasks to execute
     */
    private List<SyncRunner> buildSyncTasks() {
        // Example: for an auto-drive driver who is not skipped, with metric, team, report and
        // default-duty-off all false, the list is account properties, user, asset, the five driver
        // daily, document, history, calc and ELD malfunction runners, the two DVIR form runners,
        // user preferences and DVIR, which makes twelve tasks.
        List<SyncRunner> syncTasks = new ArrayList<>();

        // Account properties are synced first in every case.
        syncTasks.add(this.accountPropertySync);

        if (this.userPreferenceUtil.isAutoDrive() ||
                this.userPreferenceUtil.isTeamDriver() ||
                this.userPreferenceUtil.isReportEnabled()) {
            syncTasks.add(this.userSyncAdapter);
        }

        // Auto-drive drivers get the driver log runners; otherwise the else-if below can still add
        // asset sync, so assetSync is added at most once.
        if (this.userPreferenceUtil.isAutoDrive() && isDriver) {
            if (!this.isSyncSkipped) {
                syncTasks.add(this.assetSync);
            }
            syncTasks.add(this.driverDailySync);
            syncTasks.add(this.driverDailyDocumentSync);
            syncTasks.add(this.driverHistorySync);
            syncTasks.add(this.driverCalcSync);
            syncTasks.add(this.eldMalfunctionSync);

            // Vehicle bus data is added only in this auto-drive driver branch, and only when
            // metric units are on.
            if (this.userPreferenceUtil.isUseMetric())
                syncTasks.add(this.vbusDataSyncAdapter);
        } else if ((this.userPreferenceUtil.isPersonalUse() ||
                this.userPreferenceUtil.isShowFuel() ||
                this.userPreferenceUtil.isTeamDriver() ||
                this.userPreferenceUtil.isPassengerMode())
                && !this.isSyncSkipped) {
            syncTasks.add(this.assetSync);
        }

        if (this.userPreferenceUtil.isAutoDrive() || this.userPreferenceUtil.isTeamDriver()) {
            syncTasks.add(this.dvirFormTemplateSync);
            syncTasks.add(this.dvirFormRecordSync);
        }

        // User preferences are always synced, after the DVIR form runners and before DVIR itself.
        syncTasks.add(this.userPreferenceSyncAdapter);

        if (this.userPreferenceUtil.isAutoDrive() || this.userPreferenceUtil.isTeamDriver()) {
            syncTasks.add(this.dvirSync);
        }

        if (this.userPreferenceUtil.isDefaultDutyOff() || this.userPreferenceUtil.isReportEnabled()) {
            syncTasks.add(this.jobSiteSyncAdapter);
        }

        if (this.userPreferenceUtil.isReportEnabled())
            syncTasks.add(this.workOrderSyncAdapter);

        return syncTasks;
    }

    void performSync() {
        Log.d(TAG, "Beginning onPerformSync");
        // When the extras name a count server type, total can be smaller than the list size; it is
        // sent in the starting broadcast and in every progress broadcast.
        int total = getServerTypePosition(syncTasks);

        broadcastStarting(total);

        // Parsed after the starting broadcast; a request type string that matches no constant
        // makes RequestType.fromValue throw IllegalArgumentException, which leaves this method
        // before the completed broadcast.
        SyncRequest request = parseRequest(this.extras);
        Log.d(TAG, "Begin Sync object: " + request.getObjectType().getObjectName() + " type: " + request.getRequestType());

        String authToken = null;
        try {
            // Blocks until the account manager returns a token; the true flag asks it to notify
            // the user when authentication fails. Every failure leaves authToken null, but only
            // authenticator and I/O failures are counted in the stats.
            authToken = accountHelper.getAccountManager().blockingGetAuthToken(this.account, AccountHelper.keys.getAuthTokenType(), true);
        } catch (AuthenticatorException e) {
            this.syncResult.stats.numParseExceptions++;
            Log.e(TAG, "AuthenticatorException", e);
        } catch (OperationCanceledException e) {
            Log.e(TAG, "OperationCanceledException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            this.syncResult.stats.numIoExceptions++;
        }
        // Without a token no runner runs, but the completed broadcast below is still sent with
        // whatever stats were counted.
        if (authToken != null) {

            // The cancelled check runs before each runner, so a cancel lets the current runner
            // finish and skips the rest.
            for (int i = 0; i < syncTasks.size() && !this.cancelled; i++) {
                SyncRunner dataSync = syncTasks.get(i);

                Log.d(TAG,
                        String.format("starting sync: Account = %s, RequestType = %s, RequestId = %s, DataSync = %s, ObjectType = %s",
                                this.account.name,
                                request.getRequestType().getRequestName(),
                                this.requestId,
                                dataSync.getClass().getSimpleName(),
                                request.getObjectType().getObjectName()));

                // Progress reports i tasks done before a runner and i + 1 after it; with total 3,
                // the third runner is reported as 2 and then 3.
                broadcastProgress(
                        dataSync.getSyncType(),
                        i,
                        total,
                        "Syncing " + dataSync.getSyncType().getObjectName() + "...",
                        "STARTING",
                        this.syncResult);

                // A runner's failure is counted and logged, and it stops the loop only when
                // cancelOnError is set.
                try {
                    dataSync.runSync(this.account, request);
                } catch (ParseException e) {
                    FirebaseCrash.report(new ReportException(
                            String.format("An error occurred while syncing %s data for account %s.",
                                    dataSync.getSyncType(),
                                    this.account.name),
                            e));
                    this.syncResult.stats.numParseExceptions++;
                    Log.e(TAG, "Sync ParseException occurred", e);
                } catch (TimeoutException | InterruptedErrorException | IoErrorException e) {
                    this.syncResult.stats.numIoExceptions++;
                    Log.e(TAG, "Sync IOException occurred", e);
                } catch (Exception e) {
                    ReportException reportException = new ReportException(
                            String.format("An error occurred while syncing %s data for account %s.",
                                    dataSync.getSyncType(),
                                    this.account.name),
                            e);
                    FirebaseCrash.report(reportException);
                    this.syncResult.stats.numParseExceptions++;
                    Log.e(TAG, "Sync Unknown Exception occurred", e);
                    if (userPreferenceUtil.isSoundEnabled()) {
                        CrashLogger.logException(reportException);
                    }
                }

                Log.d(TAG,
                        String.format("finishing sync: Account = %s, RequestType = %s, RequestId = %s, DataSync = %s, ObjectType = %s",
                                this.account.name,
                                request.getRequestType().getRequestName(),
                                this.requestId,
                                dataSync.getClass().getSimpleName(),
                                request.getObjectType().getObjectName()));

                broadcastProgress(
                        dataSync.getSyncType(),
                        i + 1,
                        total,
                        "Finished Syncing " + dataSync.getSyncType().getObjectName(),
                        "FINISHING",
                        this.syncResult);

                // hasError counts every error recorded in this result so far, including those from
                // earlier runners, so once it turns true with cancelOnError set, every later
                // runner is skipped.
                if (this.syncResult.hasError() && this.cancelOnError) {
                    this.cancelled = true;
                }
            }
        } else Log.e(TAG, "Unable to request Auth Token. Skipping sync. ");
        Log.d(TAG, "End Sync object: " + request.getObjectType().getObjectName() + " type: " + request.getRequestType());
        broadcastCompleted(this.syncResult);
        Log.d(TAG, "Ending onPerformSync");
    }

    /**
     * SyncAdapter.onSyncCanceled calls this from another thread; it takes effect before the next
     * runner starts.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    // Number of tasks up to and including the one of the requested server type, or all tasks.
    private int getServerTypePosition(List<SyncRunner> tasks) {
        // Example: if the extra names the type of the third task in the list, this returns 3; when
        // there is no extra, no type comes from the name, or no task matches, it returns the full
        // size.
        String syncCountServerType = extras.getString("com.solnonia.vtlib.EXTRA_SYNC_COUNT_SERVER_TYPE");
        if (syncCountServerType != null) {
            SyncObjectType type = SyncObjectType.Companion.fromValue(syncCountServerType);
            if (type != null) {
                for (int i = 0; i < tasks.size(); i++) {
                    if (tasks.get(i).getSyncType() == type) {
                        return i + 1;
                    }
                }
            }
        }
        return tasks.size();
    }

    private SyncRequest parseRequest(Bundle bundle) {
        // Each field keeps its default when its key is absent: incremental sync, ALL, an empty
        // payload and the epoch instant.
        RequestType requestType = RequestType.INCREMENTAL_SYNC;
        SyncObjectType objectType = SyncObjectType.ALL;
        String payload = "";
        DateTime timestamp = new DateTime(0L);

        if (bundle.containsKey("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE"))
            requestType = RequestType.Companion.fromValue(bundle.getString("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE"));
        if (bundle.containsKey("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE"))
            objectType = SyncObjectType.Companion.fromValue(bundle.getString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE"));
        if (bundle.containsKey("com.solnonia.vtlib.EXTRA_SYNC_PAYLOAD"))
            payload = bundle.getString("com.solnonia.vtlib.EXTRA_SYNC_PAYLOAD");
        if (bundle.containsKey("com.solnonia.vtlib.EXTRA_SYNC_TIMESTAMP"))
            timestamp = new DateTime(bundle.getString("com.solnonia.vtlib.EXTRA_SYNC_TIMESTAMP"));

        return new SyncRequest(requestType, objectType, payload, timestamp);
    }

    /**
     * Sent before the auth token request, so listeners see it even when no runner runs.
     */
    private void broadcastStarting(int total) {
        Intent intent = new Intent()
                .setAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING")
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", objectTypeName)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_TOTAL", total);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Carries the SyncResult shared by the whole run, so its stats include every runner finished
     * so far.
     */
    private void broadcastProgress(SyncObjectType progressObject, int current, int total, String progressMessage, String progressType, SyncResult syncResult) {
        Intent intent = new Intent()
                .setAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS")
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", objectTypeName)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_OBJECT_TYPE", progressObject)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_MESSAGE", progressMessage)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS_TYPE", progressType)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_COMPLETE", current)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_TOTAL", total)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_RESULTS", syncResult);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sent at the end of performSync whether or not a token was obtained or the run was cancelled.
     */
    private void broadcastCompleted(SyncResult syncResult) {
        Intent intent = new Intent()
                .setAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED")
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", objectTypeName)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_RESULTS", syncResult);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
