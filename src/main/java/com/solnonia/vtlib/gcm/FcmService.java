package com.solnonia.vtlib.gcm;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.RequestDataMetric;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.AccountTable;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AccountKeyDeriver;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Receives messages from the Firebase platform, and does processing as appropriate.
 */
public class FcmService extends FirebaseMessagingService {

    private static final String TAG = FcmService.class.getSimpleName();

    /**
     * These fields are package-private so FcmServiceInjector can assign them. They stay null until
     * onCreate runs the injection.
     */
    AccountHelper accountHelper;
    SyncRequestManager syncDispatcher;
    RequestDataMetricDao requestDataStore;
    AppPreferences debugPreferences;
    AccountTable messageFilter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection must follow super.onCreate and come before any message is handled, because
        // every handler reads the injected fields.
        VtApplication.instance.getAppComponent().injectFcmService(this);
    }

    /**
     * Called when message is received.
     *
     * @param message Remote message that has been received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Runs before any validation, so messages with an invalid type are still recorded.
        logMetric(message);

        Map<String, String> data = message.getData();
        String to = data.get("to");
        boolean isUnidentifiedDriver = isUnidentifiedDriver(to);

        RequestType requestType;
        try {
            // An unrecognised type is logged and the whole message is dropped.
            requestType = RequestType.Companion.fromValue(data.get("type"));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid SyncRequestType", e);
            return;
        }

        // Deletes run whatever the recipient is. Syncs run only for the shared unidentified-driver
        // account or an account that messageFilter knows.
        if (requestType == RequestType.DELETE_FROM_GCM_MESSAGE || isUnidentifiedDriver || messageFilter.hasAccount(to)) {

            String objectTypeString = data.get("objectType");
            // Unknown object types come back as null, which is checked below.
            SyncObjectType objectType = SyncObjectType.Companion.fromValue(objectTypeString);

            if (objectType == null) {
                Log.e(TAG, "Unknown objectType: " + objectTypeString);
            } else {

                if (requestType == RequestType.DELETE_FROM_GCM_MESSAGE) {
                    // A missing or non-numeric payload is logged and the message is dropped.
                    long serverId;
                    try {
                        serverId = Long.parseLong(data.get("payload"));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid delete payload", e);
                        return;
                    }
                    deleteLocalObject(objectType, serverId);
                } else if (requestType == RequestType.INCREMENTAL_SYNC || requestType == RequestType.FULL_SYNC) {
                    Account account;
                    // Messages for the shared account go to whichever account is active, not to
                    // the name in "to".
                    if (isUnidentifiedDriver) {
                        account = accountHelper.findActiveAccount();
                    } else {
                        account = accountHelper.findAccountByName(to);
                    }

                    // With no matching account, the sync request is dropped without logging.
                    // Request types other than the two above do nothing.
                    if (account != null) {
                        SyncRequest request = new SyncRequest.SyncRequestBuilder()
                                .setServerObjectType(objectType)
                                .setSyncMode(requestType)
                                .setAccount(account)
                                .build();
                        syncDispatcher.register(request);
                    }

                }
            }
        }
    }

    /**
     * Stores a data usage metric for the received message when debug logging of data usage is enabled.
     */
    private void logMetric(RemoteMessage message) {
        if (debugPreferences.isDebugLogDataUsage()) {
            Map<String, String> messageData = message.getData();

            // The same instant is used for both timestamps of the metric.
            DateTime now = DateTime.now();
            String dataAsString = messageData.toString();

            RequestDataMetric metric = new RequestDataMetric(
                    "GCM " + dataAsString,
                    messageData.get("to"),
                    now,
                    now,
                    -1,
                    -1,
                    -1,
                    dataAsString.getBytes().length
            );

            requestDataStore.insert(metric);
        }
    }

    /**
     * Called when messages cannot be delivered for some reason.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // The empty bundle gives the dialog no "type" or "json" extras.
        showNotification(getString(R.string.deleted_messages_on_server), new Bundle());
    }

    /**
     * Called when an upstream message is being sent.
     *
     * @param msgId     Message ID.
     * @param exception Exception that occurred while sending the message.
     */
    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        Log.e(TAG, msgId, exception);
        showNotification(String.format(getString(R.string.send_error_format), msgId), new Bundle());
    }

    /**
     * Determines if the specified accountName belongs to an unidentified driver.
     *
     * @param accountName The name of the account that may or may not be associated with the unidentified driver.
     * @return True if the account name is associated with an unidentified driver; false otherwise.
     */
    private boolean isUnidentifiedDriver(String accountName) {
        // A null account name counts as not unidentified. The device's account is named
        // <account server id>@ the key deriver's domain (AccountCreator.completeAccountSetup).
        return accountName != null && accountName.contains("@" + AccountKeyDeriver.instance.getDomain());
    }

    /**
     * Deletes a local object by using the specified {@code objectType} to look up the corresponding
     * URI, and then deleting the local rows whose server id matches the specified {@code serverId}.
     *
     * @param objectType the type of object to delete
     * @param serverId   the serverId of the object to delete
     */
    private void deleteLocalObject(SyncObjectType objectType, long serverId) {
        Uri uri;
        switch (objectType) {
            case USER:
                // Users are removed through the service scheduler instead of the content resolver.
                VtApplication.instance.getAppComponent().getServiceScheduler().removeAccountById(serverId);
                return;
            case ASSET:
                uri = VtContract.Asset2.CONTENT_URI;
                break;
            case DRIVER_DAILY:
                uri = VtContract.DriverDaily2.CONTENT_URI;
                break;
            case DRIVER_HISTORY:
                uri = VtContract.DriverHistory2.CONTENT_URI;
                break;
            case USER_PREFERENCE:
                uri = VtContract.UserPreference2.CONTENT_URI;
                break;
            case ACCOUNT_PROPERTY:
                uri = VtContract.AccountProperty2.CONTENT_URI;
                break;
            case DRIVER_DAILY_DOCUMENT:
                uri = VtContract.DriverDailyDocument2.CONTENT_URI;
                break;
            case WORK_ORDER:
                uri = VtContract.Workorder.CONTENT_URI;
                break;
            case JOB_SITE:
                uri = VtContract.Jobsite.CONTENT_URI;
                break;
            case ZONE:
                uri = VtContract.Zone2.CONTENT_URI;
                break;
            case DVIR_FORM_TEMPLATE:
                uri = VtContract.DvirForm2.CONTENT_URI;
                break;
            // These types have no local rows to delete, so they return without logging.
            case DRIVER_CALC:
                return;
            case DRIVER_VIOLATION:
                return;
            default:
                Log.e(TAG, "Unknown delete objectType: " + objectType.toString());
                return;
        }

        // Deletes every row with a matching server_id. The id is passed as a selection argument,
        // not concatenated into the query.
        getContentResolver().delete(uri, "server_id=?", new String[]{String.valueOf(serverId)});
    }

    /**
     * Creates a status bar notification that opens {@link GcmActivityDialog}.
     *
     * @param notificationMessage Notification message.
     * @param extras              Extras to be passed to the activity.
     */
    private void showNotification(String notificationMessage, Bundle extras) {

        String ticker = notificationMessage;
        String title = getString(R.string.gcm_notification);
        String message = notificationMessage;

        Intent notificationIntent = new Intent(this, GcmActivityDialog.class);
        // An existing dialog at the top of the stack is reused instead of a second one being
        // started.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtras(extras);

        // Request code 0 plus FLAG_UPDATE_CURRENT means every call shares one PendingIntent, and
        // its extras are replaced by the latest call.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this, VtApplication.Companion.getServiceChannelId())
                .setSmallIcon(R.drawable.ic_stat_cloud)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setTicker(ticker)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManagerCompat.from(getApplicationContext()).notify(0, notificationBuilder.build());
    }
}
