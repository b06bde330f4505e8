/*
 * Deduplicates sync requests per account and object type, gives each new one a numeric id, and
 * launches it either through the SyncServiceManual service or through ContentResolver.requestSync.
 * The constructor starts a 10-second poll and registers a local broadcast receiver. The receiver
 * marks a request started on the STARTING action and drops it from the pending map on COMPLETED,
 * CANCELLED or TIMEOUT. Meanwhile the poll broadcasts TIMEOUT for requests that did not start
 * within 20 seconds or ran past 5 minutes. Until one of those broadcasts removes an entry, asking
 * for the same account and type again returns the existing id without launching anything.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest.SyncRequestBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Seconds;

/**
 * Consolidates user-requested syncs. This avoids multiple threads clobbering each other's sync requests.
 */
public class SyncRequestManager {

    private static final String TAG = SyncRequestManager.class.getSimpleName();

    /**
     * Only SYNC_EXPEDITED changes the launch, by adding the expedited extra in startSync; the
     * request helpers in this class always use SYNC_NORMAL.
     */
    public enum SyncPriority {
        SYNC_NORMAL, SYNC_EXPEDITED
    }

    /**
     * Picks the launch route in startSync: true starts SyncServiceManual directly, false hands the
     * request to the platform sync framework.
     */
    private final boolean useService;
    private final Context context;
    /**
     * Keys are request ids. The synchronized wrapper guards single calls such as the receiver's
     * get and remove, while find-then-insert and full scans rely on lock instead.
     */
    private final Map<Long, SyncRequest> pendingRequests;
    /**
     * Starts at 0, so the first id handed out is 1. Ids only grow and are never reused, which
     * keeps -1 free to mean "no request".
     */
    private long lastRequestId;
    private final Object lock = new Object();

    /**
     * Both limits are compared in whole seconds against the time since the request's startTime, as
     * stamped by the poll.
     */
    private static final Duration startTimeout = Duration.standardSeconds(20);  // Allow 20 seconds for a sync to start.
    private static final Duration syncTimeout = Duration.standardMinutes(5);   // Cancel syncs running for this long.


    @SuppressLint("UseSparseArrays")
    public SyncRequestManager(Context context, boolean useService) {
        // The application context is kept for starting the service and sending timeout broadcasts.
        this.context = context.getApplicationContext();
        this.useService = useService;
        pendingRequests = Collections.synchronizedMap(new HashMap<Long, SyncRequest>());
        // The poll begins before the receiver is registered, but its first tick comes only after
        // 10 seconds.
        scheduleTimeoutCheck();

        // Listens for the STARTING action and the three terminal actions, including the TIMEOUT
        // that this class broadcasts itself, so its own timeouts also clear the pending map.
        IntentFilter completedFilter = new IntentFilter();
        completedFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        completedFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        completedFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        completedFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
        LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, completedFilter);
    }

    /**
     * Adds the request and returns a request id. If the request was previously added, returns the previous id.
     */
    public long register(SyncRequest syncRequest) {
        // Holding lock makes lookup and insert one atomic step, so two threads asking for the same
        // account and type get the same id and only one launch happens. startSync runs while the
        // lock is held.
        synchronized (lock) {
            long requestId = findRequestId(syncRequest);
            if (requestId == -1) {
                lastRequestId++;
                pendingRequests.put(lastRequestId, syncRequest);
                requestId = lastRequestId;
                startSync(requestId, syncRequest);
            }

            return requestId;
        }
    }

    public long requestSync(IUserSession userSession, SyncObjectType objectType, RequestType requestType) {
        // A session without an account yields -1 through requestAccountSync rather than an
        // exception.
        return requestAccountSync(userSession.getAccount(), objectType, requestType);
    }

    /**
     * Returns -1 when no account is given, the same value findRequestId uses for "none". A null
     * objectType instead makes build() throw IllegalArgumentException.
     */
    public long requestAccountSync(Account account, SyncObjectType objectType, RequestType requestType) {
        // Bail early if we do not have an account available
        if (account == null) {
            return -1;
        }

        SyncRequestBuilder builder = new SyncRequestBuilder();
        SyncRequest request = builder
                .setServerObjectType(objectType)
                .setAccount(account)
                .setSyncMode(requestType)
                .setPriority(SyncPriority.SYNC_NORMAL)
                .build();

        return register(request);
    }

    /**
     * The typed request methods below each fix the object type and delegate through requestSync,
     * so all of them share the dedupe and launch path of register.
     */
    public long requestAllSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.ALL, requestType);
    }

    /** The name the screens and dialogs request a full sync under; same as requestAllSync. */
    public long requestSync(RequestType requestType, IUserSession userSession) {
        return requestAllSync(requestType, userSession);
    }

    /**
     * Builds a probe request that matches any pending request for this account and type, whatever
     * its mode. Unlike the request methods, a null account here throws IllegalArgumentException
     * from build() instead of returning a value.
     */
    public boolean isAllPending(IUserSession userSession) {
        SyncRequest syncRequest = new SyncRequestBuilder(userSession.getAccount(), SyncObjectType.ALL).build();
        return isPending(syncRequest);
    }

    public long requestAssetSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.ASSET, requestType);
    }

    public boolean isAssetPending(IUserSession userSession) {
        SyncRequest syncRequest = new SyncRequestBuilder(userSession.getAccount(), SyncObjectType.ASSET).build();
        return isPending(syncRequest);
    }

    public long requestAssetEventSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.ASSET_EVENT, requestType);
    }

    public boolean isAssetEventPending(IUserSession userSession) {
        SyncRequest syncRequest = new SyncRequestBuilder(userSession.getAccount(), SyncObjectType.ASSET_EVENT).build();
        return isPending(syncRequest);
    }

    public long requestDriverCalcSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.DRIVER_CALC, requestType);
    }

    public long requestDriverDailySync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.DRIVER_DAILY, requestType);
    }

    public long requestDriverDailyDocumentSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.DRIVER_DAILY_DOCUMENT, requestType);
    }

    public long requestDriverHistorySync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.DRIVER_HISTORY, requestType);
    }

    public long requestEldMalfunctionSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.ELD_MALFUNCTION, requestType);
    }

    public long requestDvirSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.DVIR, requestType);
    }

    public long requestDvirFormTemplateSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.DVIR_FORM_TEMPLATE, requestType);
    }

    public long requestJobSiteSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.JOB_SITE, requestType);
    }

    public boolean isJobSitePending(IUserSession userSession) {
        SyncRequest syncRequest = new SyncRequestBuilder(userSession.getAccount(), SyncObjectType.JOB_SITE).build();
        return isPending(syncRequest);
    }

    public long requestMileageSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.MILEAGE, requestType);
    }

    /**
     * Performs the same check as isAllPending.
     */
    public boolean isAllSyncPending(IUserSession userSession) {
        SyncRequest syncRequest = new SyncRequestBuilder(userSession.getAccount(), SyncObjectType.ALL).build();
        return isPending(syncRequest);
    }

    public long requestUserSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.USER, requestType);
    }

    public long requestAccountPropertySync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.ACCOUNT_PROPERTY, requestType);
    }

    public long requestUserPreferenceSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.USER_PREFERENCE, requestType);
    }

    public long requestWorkOrderSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.WORK_ORDER, requestType);
    }

    public boolean isWorkOrderPending(IUserSession userSession) {
        SyncRequest syncRequest = new SyncRequestBuilder(userSession.getAccount(), SyncObjectType.WORK_ORDER).build();
        return isPending(syncRequest);
    }

    public long requestVbusDataSync(RequestType requestType, IUserSession userSession) {
        return requestSync(userSession, SyncObjectType.VBUS_DATA, requestType);
    }

    private void startSync(long requestId, SyncRequest request) {
        // The sync side receives object type and mode as their string names, plus the request id,
        // so the STARTING, COMPLETED and CANCELLED broadcasts it sends can be matched back to
        // entries in pendingRequests.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        if (request.getPriority() == SyncPriority.SYNC_EXPEDITED) {
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        }
        bundle.putString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", request.getServerObjectType().getServerName());
        bundle.putString("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE", request.getSyncMode().getRequestName());
        bundle.putBoolean("com.solnonia.vtlib.EXTRA_SYNC_CANCEL_ON_ERROR", request.isCancelOnError());
        bundle.putLong("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId);

        // The count-type key is always written, holding null when no count type was set.
        if (request.getCountObjectType() == null) {
            bundle.putString("com.solnonia.vtlib.EXTRA_SYNC_COUNT_SERVER_TYPE", null);
        } else {
            bundle.putString("com.solnonia.vtlib.EXTRA_SYNC_COUNT_SERVER_TYPE", request.getCountObjectType().getServerName());
        }

        // The service route wraps the account and the extras bundle in the intent; the other route
        // passes them to ContentResolver.requestSync under the VtContract authority.
        if (useService) {
            Intent intent = new Intent(context, SyncServiceManual.class);
            intent.putExtra("extra_account", request.getAccount());
            intent.putExtra("extra_sync_extras", bundle);
            context.startService(intent);
        } else {
            ContentResolver.requestSync(request.getAccount(), VtContract.AUTHORITY, bundle);
        }
    }

    /**
     * Returns the requestId of syncRequest, or -1 if no identical request exists.
     */
    private long findRequestId(SyncRequest syncRequest) {
        // Does a linear scan using SyncRequest.equals, so only account and object type decide a
        // match. The callers run it while holding lock, so register, isPending and the timeout
        // scan do not interleave.
        long requestId = -1;
        for (Map.Entry<Long, SyncRequest> entry : pendingRequests.entrySet()) {
            if (entry.getValue().equals(syncRequest)) {
                return entry.getKey();
            }
        }
        return requestId;
    }

    private boolean isPending(SyncRequest syncRequest) {
        synchronized (lock) {
            return findRequestId(syncRequest) != -1;
        }
    }

    private void scheduleTimeoutCheck() {
        // Check for timeouts on an interval.
        io.reactivex.Observable.interval(10, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
                .subscribe(tick -> {
                    // Move along if we have no pending syncs.
                    if (pendingRequests.size() == 0) {
                        return;
                    }

                    // Do not proceed if anything is currently syncing.
                    if (ContentResolver.getCurrentSyncs().size() > 0) {
                        return;
                    }

                    synchronized (lock) {
                        for (Iterator<Map.Entry<Long, SyncRequest>> iterator = pendingRequests.entrySet().iterator(); iterator.hasNext(); ) {
                            Map.Entry<Long, SyncRequest> entry = iterator.next();
                            SyncRequest request = entry.getValue();

                            // startTime is stamped lazily on the first tick that gets this far.
                            // Both limits therefore count from that tick, which falls at least
                            // several seconds after register, not from the registration itself.
                            if (request.getStartTime() == null) {
                                request.setStartTime(DateTime.now());
                            }

                            // Example: stamped at 12:00:00 and checked at 12:00:25 while not
                            // started gives 25 > 20, so a timeout is sent; once started, the
                            // request needs more than 300 seconds to time out.
                            int timeSinceRequest = Seconds.secondsBetween(request.getStartTime(), DateTime.now()).getSeconds();

                            if (request.isStarted()) {
                                if (timeSinceRequest > syncTimeout.getStandardSeconds()) {
                                    // The entry is not removed during this loop; it stays until
                                    // the receiver handles the TIMEOUT broadcast, so a later tick
                                    // can broadcast for it again before then.
                                    sendTimeoutBroadcast(entry.getKey(), request);
                                }
                            } else {
                                if (timeSinceRequest > startTimeout.getStandardSeconds()) {
                                    sendTimeoutBroadcast(entry.getKey(), request);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The object type extra holds the server name, as in startSync's bundle, so that receivers
     * reading it with getStringExtra see the type.
     */
    private void sendTimeoutBroadcast(long requestId, SyncRequest request) {
        // Logs at error level with the account name and the server name of the object type, then
        // broadcasts TIMEOUT locally.
        Log.e(TAG, String.format("Sync cancelled due to timeout. RequestId: %s, Account: %s, ObjectType: %s",
                requestId, request.getAccount().name, request.getServerObjectType().getServerName()));

        Intent intent = new Intent()
                .setAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT")
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", request.getServerObjectType().getServerName());

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * STARTING only flips the started flag, which moves the request from the 20-second start limit
     * to the 5-minute run limit. The three terminal actions fall through to a single removal.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                    // A missing id extra defaults to -1, which never matches a key because ids
                    // start at 1, so unknown broadcasts are ignored.
                    SyncRequest request = pendingRequests.get(intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1));
                    if (request != null) {
                        request.setStarted(true);
                    }

                    break;

                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
                    synchronized (lock) {
                        // Removing an id that is already gone does nothing, so a TIMEOUT followed
                        // by a late COMPLETED for the same request does no harm.
                        pendingRequests.remove(intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1));
                    }
            }
        }
    };
}
