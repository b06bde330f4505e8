/*
 * Syncs work orders through ModelSync with custom merging, notifications on insert and an allUsers
 * request parameter. A fetched order is inserted when absent locally, or updated when its remote
 * sync time is later, keeping the local view timestamp and actual start time. Inserting a new
 * order for the account's user, while a foreground session exists and the preference allows it,
 * posts a notification. For account or user admins, the created, updated and deleted lists come
 * from provider queries with a null argument instead of the base selection.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.solnonia.hvat.workorder.WorkOrderListActivity;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.WorkOrderRequest;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.UserPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkOrderSyncAdapter extends ModelSync<WorkOrder> {

    /**
     * Supplies the foreground session that gates notifications and sleeper mode.
     */
    private final SessionManager app;
    /**
     * Used only to read the job site's address for the notification text.
     */
    private final JobSiteTable jobSiteProvider;
    private final DeviceSessionHelper notificationHelper;
    private final UserPermissions userHelper;

    public WorkOrderSyncAdapter(Context context, SessionManager app, AccountHelper accountHelper, DeviceSessionHelper notificationHelper, UserPermissions userHelper, WorkOrderRequest workOrderApi, WorkOrderProvider workOrderProvider, JobSiteTable jobSiteTable, RequestMetricDao requestMetricProvider, UserPreferenceStore preferences) {
        super(context, accountHelper, SyncObjectType.WORK_ORDER, workOrderApi, workOrderProvider, requestMetricProvider, preferences);
        this.app = app;
        this.jobSiteProvider = jobSiteTable;
        this.userHelper = userHelper;
        this.notificationHelper = notificationHelper;
    }

    @Override
    protected void onModelsCreated(Account account, List<WorkOrder> remoteObjects, ModelChanges.Builder<WorkOrder> changesBuilder) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(remoteObjects.size());

        for (WorkOrder workOrder : remoteObjects) {
            WorkOrder localWorkOrder = findLocal(workOrder);

            // Insert new record
            if (localWorkOrder == null) {
                buildInsertOperation(account, operations, workOrder);
                changesBuilder.addCreated(workOrder);
            }
            // Update existing record - only if remote sync time is latest. The local view timestamp
            // and actual start time are kept.
            else if(workOrder.getSyncTime().isAfter(localWorkOrder.getSyncTime())) {
                // These locally tracked values would be overwritten by the remote copy if they
                // were not carried over.
                workOrder.setViewTimestamp(localWorkOrder.getViewTimestamp());
                workOrder.setActualStartTime(localWorkOrder.getActualStartTime());
                buildUpdateOperation(account, operations, localWorkOrder, workOrder);
                changesBuilder.addUpdated(workOrder);
            }

            // The list is flushed once it passes the batch maximum, keeping each applied batch
            // bounded. The remainder is applied after the loop.
            if (operations.size() > getMaxOperationsPerBatch()) {
                DeviceSessionHelper.Companion.applyOperations(getContentResolver(), operations);
                operations.clear();
            }
        }

        DeviceSessionHelper.Companion.applyOperations(getContentResolver(), operations);
    }

    @Override
    protected void buildInsertOperation(Account account, List<ContentProviderOperation> operations, WorkOrder workOrder) {
        long activeUserId = getAccountHelper().getUserId(account);
        // The per-user preference falls back to the resource default when it is unset.
        boolean showWorkOrder = getPreferences().getBooleanPreference(activeUserId, R.string.preference_show_workorder_key,
                getContext().getResources().getBoolean(R.bool.preference_show_workorder_activity));
        IUserSession activeUserSession = app.getForegroundSession();

        // All of these must hold: the order belongs to this account's user, a foreground session
        // exists, the preference is on, the order is new, and it is not yet marked on device. The
        // null check guards the unboxing comparison.
        if (workOrder.getUserServerId() != null && workOrder.getUserServerId() == activeUserId &&
                activeUserSession != null && showWorkOrder && workOrder.isNew() && !workOrder.isOnDevice()) {

            // The flag is set on the object before super builds the insert, so a later sync of the
            // same order fails the check above.
            workOrder.markOnDevice();
            // Current millis cut to int, used as a distinct notification id and PendingIntent
            // request code per notification.
            int notifId = (int) System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), VtApplication.Companion.getServiceChannelId())
                    .setContentTitle(getContext().getResources().getString(R.string.workorder_notification_title))
                    .setContentText(((JobSite) jobSiteProvider.getById(workOrder.getJobSiteId())).getFullAddress())
                    .setSmallIcon(DeviceSessionHelper.Companion.chooseIcon(R.drawable.ic_workorder_insp, R.drawable.ic_stat_action_workorder_white))
                    .setSubText(workOrder.getDescription());

            Intent intent = new Intent(getContext(), WorkOrderListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_UPDATE_CURRENT together with the distinct request code gives each notification
            // its own PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(getContext(), notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);

            // The sound is left out while the foreground session is in sleeper mode.
            if (!notificationHelper.isSleeperMode(activeUserSession)) {
                Uri sound = Uri.parse(String.format("android.resource://%s/%s", getContext().getPackageName(), R.raw.workorder_alert_sound));
                builder.setSound(sound);
            }

            NotificationManagerCompat.from(getContext()).notify(notifId, builder.build());
        }

        // The insert is built whether or not a notification was posted.
        super.buildInsertOperation(account, operations, workOrder);
    }

    @Override
    protected List<WorkOrder> getUpdatedModels(Account account) {
        long activeUserId = getAccountHelper().getUserId(account);
        // Admins use provider queries with a null argument; other users use the base selection.
        return userHelper.isAccountOrUserAdmin(activeUserId) ? getProvider().getNewDirtyRecords(null) : super.getUpdatedModels(account);
    }

    @Override
    protected List<WorkOrder> getCreatedModels(Account account) {
        long activeUserId = getAccountHelper().getUserId(account);
        return userHelper.isAccountOrUserAdmin(activeUserId) ? getProvider().getDirtyRecords(null) : super.getCreatedModels(account);
    }

    @Override
    protected List<WorkOrder> getDeletedModels(Account account) {
        long activeUserId = getAccountHelper().getUserId(account);
        return userHelper.isAccountOrUserAdmin(activeUserId) ? getProvider().getDeletingRecords(null) : super.getDeletedModels(account);
    }

    @Override
    protected void addSyncParams(Account account, Map<String, String> params, RequestType requestType) {
        super.addSyncParams(account, params, requestType);
        // Set after the base parameters, so it replaces any allUsers value they added.
        params.put("allUsers", "true");
    }
}
