/*
 * Records, corrects and reassigns one user session's driver history rows, writing them either
 * singly through the driver history table or as update-plus-insert content provider batches. Write
 * paths set the touched records to DIRTY, report the created, updated or deleted records to the
 * session's update manager and request an incremental driver history sync. New and replacement
 * records first get a device-wide sequence number from the device preferences, then a checksum
 * segment that also depends on the latest earlier power-on entry. Change requests arrive through
 * processRequest or handleChangeRequest. Those methods choose between activating, reassigning,
 * accepting or rejecting the requested record.
 */
package com.solnonia.vtlib.event;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.format2.LogChecksum;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.event.manual.ClearPersonalUseEvent;
import com.solnonia.vtlib.event.manual.ClearYardMovesEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.HosHistoryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Interval;

public final class DriverHistoryManager implements DriverHistoryService {

    public static final Companion Companion = new Companion();
    private static final String TAG = DriverHistoryManager.class.getSimpleName();
    /**
     * Static, so every manager instance, whatever session it serves, serializes sequence number
     * assignment on the same monitor; the counter it guards is stored in device-wide preferences.
     */
    private static final Object LOCK = new Object();
    private final IUserSession userSession;
    private final AppPreferences devicePrefs;
    private final SessionManager applicationState;
    private final DailyLogManager driverDailyUtil;
    private final DriverHistoryTable driverHistoryDbHelper;
    /**
     * The application instance, used for content resolver batches and deletes.
     */
    private final Context context;
    private final SyncRequestManager syncHelper;

    /**
     * Looked up from the session on each call rather than held in a field, as is the update
     * manager below.
     */
    public final IUserPreferenceUtil getUserPreferenceUtil() {
        return this.userSession.getPreferenceUtil();
    }

    public final IHosAlgUpdateManager getHosAlgUpdateManager() {
        return this.userSession.getHosAlgUpdateManager();
    }

    /**
     * Every collaborator except the session comes from the VtApplication singleton's component, so
     * that instance must exist before a manager is constructed.
     */
    public DriverHistoryManager(IUserSession userSession) {
        super();
        this.userSession = userSession;
        this.context = VtApplication.Companion.getInstance();
        final AppComponent appComp = VtApplication.Companion.getInstance().getAppComponent();
        this.applicationState = appComp.getApplicationState();
        this.devicePrefs = appComp.getDevicePrefs();
        this.driverDailyUtil = appComp.getDriverDailyUtil();
        this.driverHistoryDbHelper = appComp.getDriverHistoryDbHelper();
        this.syncHelper = appComp.getSyncHelper();
    }

    /**
     * The sequence number is assigned before the checksum, so the history passed to
     * computeChecksum already carries its owner id. The new row id is parsed from the last segment
     * of the returned Uri. Only a positive id leads to the change notification and the sync
     * request, and the same instance is returned either way.
     */
    @Override
    public IDriverHistory saveHistory(final IDriverHistory history) {
        DateTime eventTime = history.getEventTime();
        IDriverHos lastPowerOn = this.findPowerOnBefore(eventTime);
        assignSequenceNumber(history);
        history.setSegment(new LogChecksum().computeChecksum(history,lastPowerOn, this.getUserPreferenceUtil().isSyncEnabled()));
        history.setRestState(RestState.DIRTY);
        Uri insertedUri = this.driverHistoryDbHelper.insert2(history);
        long newHistoryId = Long.parseLong(insertedUri.getLastPathSegment());
        if (newHistoryId > 0L) {
            ModelChanges.Builder updateBuilder = new ModelChanges.Builder();
            updateBuilder.addCreated(history);
            this.getHosAlgUpdateManager().onHistoryChanged(updateBuilder.build());
            this.syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, this.userSession);
        }

        return history;
    }

    /**
     * Swaps a stored record for an edited copy in one content provider batch. Operation 0 updates
     * the original, found by the copy's createdMillis, to InactiveChanged, and operation 1 inserts
     * the copy as a new row. The results are read by those indexes, so the order of
     * addUpdateOperation and addInsertOperation must stay as it is. A throwing batch is only
     * logged, with no change notification and no sync request.
     */
    public void replaceHistory(IDriverHistory resumedHistory) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        IDriverHistory origHistory = (IDriverHistory) this.driverHistoryDbHelper.getById(resumedHistory.getCreatedMillis());
        DateTime now = DateTime.now();
        origHistory.setSyncedAt(now);
        origHistory.setRecordStatus(RecordStatus.InactiveChanged);
        origHistory.setRestState(RestState.DIRTY);
        origHistory.setSynced(true);
        this.driverHistoryDbHelper.addUpdateOperation(operations, origHistory);
        // Cleared only after the original was looked up by it, so the insert creates a fresh row;
        // it is set again from the insert's Uri once the batch succeeds.
        resumedHistory.setCreatedMillis(0L);
        resumedHistory.setSyncTime(new DateTime(0L));
        resumedHistory.setRestState(RestState.DIRTY);
        resumedHistory.setUpdatedMillis(0L);
        resumedHistory.setUpdatedAt(now);
        resumedHistory.setSyncedAt((DateTime) null);
        resumedHistory.setSynced(true);
        DateTime eventTime = resumedHistory.getEventTime();
        IDriverHos lastPowerOn = this.findPowerOnBefore(eventTime);
        // Same order as saveHistory: the sequence number is set before the checksum is computed.
        assignSequenceNumber(resumedHistory);

        resumedHistory.setSegment(new LogChecksum().computeChecksum(resumedHistory, lastPowerOn, this.getUserPreferenceUtil().isSyncEnabled()));

        this.driverHistoryDbHelper.addInsertOperation(operations, resumedHistory);

        try {
            ContentProviderResult[] results = this.context.getContentResolver().applyBatch(VtContract.AUTHORITY, operations);
            // Index 1 holds the insert result; the last path segment of its Uri is the new row id.
            long newHistoryId = Long.parseLong(results[1].uri.getLastPathSegment());
            resumedHistory.setCreatedMillis(newHistoryId);
            ModelChanges.Builder updateBuilder = new ModelChanges.Builder();
            if (results[1].uri != null) {
                updateBuilder.addCreated(resumedHistory);
            }

            // Index 0 holds the update of the original; a zero count leaves the original out of
            // the change set.
            if (results[0].count > 0) {
                updateBuilder.addUpdated(origHistory);
            }

            getHosAlgUpdateManager().onHistoryChanged(updateBuilder.build());
            this.syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, this.userSession);
            // Removes asset link rows matching the new row id and the owner id set by
            // assignSequenceNumber.
            this.deleteHistoryRows(resumedHistory.getCreatedMillis(), resumedHistory.getOwnerId());
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "DriverHistoryUpdate failed", (Throwable) e);
        }

    }

    /**
     * When the checks pass, the timestamp goes to setEventDateTime and the entry is written back.
     * Notification and sync follow only if update2 reports changed rows. Example: auto driving
     * from 08:00 with an end at 09:15 is updated with 09:15. An entry starting exactly at 09:15
     * fails the strict isBefore check and stays as it is.
     */
    @Override
    public void onAutoDrivingEnd(DateTime autoDrivingEndTimestamp) {
        IDriverHos lastHos = getHosAlgUpdateManager().getHosAlgorithm().getLastHos();
        // only close an open, auto-assigned driving event that started before the timestamp
        if (lastHos.getEventType() == EventType.Driving && lastHos.getRecordOrigin() == RecordOrigin.Auto && lastHos.getEventTime().isBefore(autoDrivingEndTimestamp) && lastHos.getAutoEventEndTimestamp() == null) {
            lastHos.setEventDateTime(autoDrivingEndTimestamp);

            lastHos.setRestState(RestState.DIRTY);

            if (this.driverHistoryDbHelper.update2(lastHos) > 0) {
                ModelChanges.Builder updateBuilder = new ModelChanges.Builder();
                updateBuilder.addUpdated(lastHos);
                getHosAlgUpdateManager().onHistoryChanged(updateBuilder.build());
                this.syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, this.userSession);
            }
        }

    }

    /**
     * Marks the record as inactive (changed).
     * @param oldHistory the record to deactivate
     */
    public void markInactive(IDriverHistory oldHistory) {
        oldHistory.setSynced(true);
        oldHistory.setSyncedAt(DateTime.now());
        oldHistory.setRecordStatus(RecordStatus.InactiveChanged);
        oldHistory.setRestState(RestState.DIRTY);
        // Here the sync request comes before the change notification; both run only when update2
        // changed a row.
        if(this.driverHistoryDbHelper.update2(oldHistory) != 0){
            this.syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, this.userSession);
            ModelChanges.Builder updateBuilder = new ModelChanges.Builder();
            updateBuilder.addUpdated(oldHistory);
            getHosAlgUpdateManager().onHistoryChanged(updateBuilder.build());
            DateTime eventTime = oldHistory.getEventTime();
            // The daily at the record's event time has its end time cleared and is saved again; a
            // daily without a date is skipped, and getDailyAt must not return null.
            IDriverDaily daily = getHosAlgUpdateManager().getHosAlgorithm().getDailyAt(eventTime);
            if(daily.getDate() != null){
                daily.setEndTime(null);
                driverDailyUtil.saveDaily(userSession, daily);
            }
        }
    }

    /**
     * Re-activates an inactive record.
     * @param oldHistory the record to activate
     */
    public void markActive(IDriverHistory oldHistory) {
        oldHistory.setSynced(true);
        oldHistory.setSyncedAt(DateTime.now());
        oldHistory.setRecordStatus(RecordStatus.Active);
        oldHistory.setRestState(RestState.DIRTY);
        // Same steps as markInactive except that the status becomes Active.
        if(this.driverHistoryDbHelper.update2(oldHistory) != 0){
            this.syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, this.userSession);
            ModelChanges.Builder updateBuilder = new ModelChanges.Builder();
            updateBuilder.addUpdated(oldHistory);
            getHosAlgUpdateManager().onHistoryChanged(updateBuilder.build());
            DateTime eventTime = oldHistory.getEventTime();
            IDriverDaily daily = getHosAlgUpdateManager().getHosAlgorithm().getDailyAt(eventTime);
            if(daily.getDate() != null){
                daily.setEndTime(null);
                driverDailyUtil.saveDaily(userSession, daily);
            }
        }
    }

    /**
     * Looks the entry up by creation id in the algorithm; an unknown id does nothing. The entry's
     * created time is set to now and it is marked synced and DIRTY. After a successful update the
     * change is reported, a sync is requested and asset link rows for its id and owner id are
     * deleted.
     */
    public void closeHos(long creationTime) {
        IDriverHos oldHos = getHosAlgUpdateManager().getHosAlgorithm().getHosById(creationTime);
        if(oldHos != null) {
            DateTime currentTime = DateTime.now();
            oldHos.setCreatedAt(currentTime);
            oldHos.setSynced(true);
            oldHos.setSyncedAt(currentTime);
            oldHos.setRestState(RestState.DIRTY);
            if (driverHistoryDbHelper.update2(oldHos) > 0) {
                syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, this.userSession);
                ModelChanges.Builder updateBuilder = new ModelChanges.Builder();
                updateBuilder.addUpdated(oldHos);
                getHosAlgUpdateManager().onHistoryChanged(updateBuilder.build());
                deleteHistoryRows(oldHos.getCreatedMillis(), oldHos.getOwnerId());
            }
        }
    }

    /**
     * Closes each entry whose event time falls within one day from the rollover daily's end time.
     * Joda Interval includes its start and excludes its end. With an end time of 00:00, an event
     * at that 00:00 is closed and one at the next day's 00:00 is not. Matches are collected first
     * and closed after the scan, so closeHos never runs while the algorithm's list is being
     * iterated.
     */
    public void updateDayHistories( IDriverDaily rollOverDaily ) {
        DateTime startTime = rollOverDaily.getEndTime();
        DateTime endTime = startTime.plusDays(1);
        Interval dailyInterval = new Interval(startTime, endTime);
        Iterable<IDriverHos> hosList = getHosAlgUpdateManager().getHosAlgorithm().getHosList();
        Collection<IDriverHos> dayHosList = new ArrayList<>();
        for (IDriverHos hos : hosList) {
            if (dailyInterval.contains(hos.getEventTime())) {
                dayHosList.add(hos);
            }
        }
        for (IDriverHos hos : dayHosList) {
            closeHos(hos.getCreatedMillis());
        }
    }

    /**
     * Applies a requested history change.
     */
    public void processRequest(IDriverHistory requestedHistory) {
        IUserPreferenceUtil userPreferenceUtil;
        //Clear overlapping event before settling in new timestamp
        if(getUserPreferenceUtil().isSyncEnabled()){
            clearOverlappingEvents(requestedHistory, EventType.PersonalUse);
        }
        // Personal use clearing depends on isSyncEnabled and yard move clearing on isAutoSync;
        // both run before the routing below.
        if( getUserPreferenceUtil().isAutoSync()){
            clearOverlappingEvents(requestedHistory, EventType.YardMoves);
        }
        // The primary session's getRefreshMillis value is the tag compared with the request's
        // sequence id. An equal value sends the request to assignUnidentifiedDriver. Any other
        // value, including no primary session or no preferences, sends it to activateHistory.
        // Example: tag 500 with sequence id 500 reassigns the record, while sequence id 501
        // activates it.
        IUserSession primarySession = applicationState.getPrimarySession();
        Long sessionTag = null;
        if (primarySession != null && (userPreferenceUtil = primarySession.getPreferenceUtil()) != null) {
            sessionTag = userPreferenceUtil.getRefreshMillis();
        }
        long sequenceId = requestedHistory.getSequenceId();
        // sessionTag is unboxed for the comparison, which the null check before it guards.
        if (sessionTag != null && sessionTag == sequenceId){
            assignUnidentifiedDriver(requestedHistory);
        }else{
            activateHistory(requestedHistory);
        }
    }

    /**
     * Records a clear event one millisecond before the requested time, so the cleared period ends
     * just before the new event. Example: a request at 10:00:00.000 after personal use from 08:00
     * records a ClearPersonalUseEvent at 09:59:59.999. Any type other than PersonalUse produces a
     * ClearYardMovesEvent. The sticky VbusDataEvent supplies the vehicle data and must already be
     * posted, since its result is used without a null check.
     */
    private final void clearOverlappingEvents(IDriverHistory requestedHistory, EventType clearEventType) {
        DateTime clearEventTimestamp;
        EventType currentEventType = requestedHistory.getEventType();
        HosHistoryUtils.Companion instance = HosHistoryUtils.instance;
        IDriverHos lastHistoryItem = instance.getLastHosOfType(this.userSession.getHosAlgorithm(), clearEventType);
            //do not clear if the requested event is itself of the cleared type
        if (lastHistoryItem != null && currentEventType != clearEventType
                //do not clear if the requested event does not start after the last event of that type
                && requestedHistory.getEventTime().isAfter(lastHistoryItem.getEventTime())) {
            clearEventTimestamp = requestedHistory.getEventTime().minus(1L);
            VbusDataEvent vbusEvent = EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
            VbusData vbusData = vbusEvent.getVbusData();
            if(clearEventType == EventType.PersonalUse){
                ClearPersonalUseEvent clearLog = new ClearPersonalUseEvent(this.userSession, vbusData, clearEventTimestamp);
                clearLog.recordEvent();
            }else{
                ClearYardMovesEvent clearLog = new ClearYardMovesEvent(this.userSession, vbusData, clearEventTimestamp);
                clearLog.recordEvent();
            }

        }
    }

    /**
     * Accepts the requested change when the primary session's algorithm has entries for its uuid,
     * otherwise rejects it.
     * @param requestedHistory the record carrying the requested change
     */
    public void handleChangeRequest(IDriverHistory requestedHistory){
        IUserSession primarySession = applicationState.getPrimarySession();
        IHosAlgorithm algorithm = null;
        if (primarySession != null) {
            algorithm = primarySession.getHosAlgorithm();
        }
        // A missing primary session or algorithm leaves this false, so the request is rejected.
        boolean isApproved = false;
        if (algorithm != null) {
            UUID driverUuid = requestedHistory.getUuid();
            if (!algorithm.getHosForDriver(driverUuid).isEmpty()){
                isApproved = true;
            }
        }
        if(isApproved) {
            acceptChange(primarySession, requestedHistory);
        }else{
            rejectChange(requestedHistory);
        }
    }

    // Method to reject a change request
    private void rejectChange(IDriverHistory requestedHistory){
        // Only the status, synced time and rest state change; notification and sync follow only
        // when update2 changes a row.
        requestedHistory.setRecordStatus(RecordStatus.InactiveChangeRejected);
        requestedHistory.setSyncedAt(DateTime.now());
        requestedHistory.setRestState(RestState.DIRTY);

        if(this.driverHistoryDbHelper.update2(requestedHistory) > 0) {
            this.syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, this.userSession);
            ModelChanges.Builder updateBuilder = new ModelChanges.Builder();
            updateBuilder.addUpdated(requestedHistory);
            getHosAlgUpdateManager().onHistoryChanged(updateBuilder.build());
        }
    }

    // Method to accept a change request
    private void acceptChange(IUserSession userSession, IDriverHistory requestedHistory){
        // Operation 0 updates the stored original, found by the request's createdMillis, and
        // copies the requested driver name onto it. Operation 1 inserts the request as a new
        // Active row, with its id, sync time, driver name and updated millis reset. The new row
        // takes its record sequence and note from the given session's preferences. After the
        // batch, the original is reported as deleted when the insert returned a Uri. A failed
        // batch is only logged.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        DateTime currentTime = DateTime.now();

        IDriverHistory origHistory = (IDriverHistory) this.driverHistoryDbHelper.getById(requestedHistory.getCreatedMillis());
        origHistory.setDriverName(requestedHistory.getDriverName());
        origHistory.setRecordStatus(RecordStatus.InactiveChangeRejected);
        origHistory.setRestState(RestState.DIRTY);
        origHistory.setSyncedAt(currentTime);
        this.driverHistoryDbHelper.addUpdateOperation(operations, origHistory);

        // Reset so the insert creates a fresh row; it is set again from results[1] after the
        // batch.
        requestedHistory.setCreatedMillis(0L);
        requestedHistory.setSyncTime(new DateTime(0L));
        requestedHistory.setDriverName("");
        requestedHistory.setRecordStatus(RecordStatus.Active);
        requestedHistory.setRestState(RestState.DIRTY);
        requestedHistory.setUpdatedMillis(0L);

        IUserPreferenceUtil preferences = userSession.getPreferenceUtil();
        requestedHistory.setRecordSequence(preferences.getRefreshMillis());
        requestedHistory.setRecordNote(preferences.getServerUrl());

        requestedHistory.setUpdatedAt(currentTime);

        requestedHistory.setSyncedAt((DateTime) null);
        this.driverHistoryDbHelper.addInsertOperation(operations, requestedHistory);

        try {
            ContentProviderResult[] results = this.context.getContentResolver().applyBatch(VtContract.AUTHORITY, operations);
            long newHistoryId = Long.parseLong(results[1].uri.getLastPathSegment());
            requestedHistory.setCreatedMillis(newHistoryId);
            ModelChanges.Builder updateBuilder = new ModelChanges.Builder();

            if (results[1].uri != null) {
                updateBuilder.addDeleted(origHistory);
            }

            getHosAlgUpdateManager().onHistoryChanged(updateBuilder.build());
            //Request sync of local session
            this.syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, this.userSession);
            //Request sync of target session
            this.syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, userSession);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "DriverHistoryUpdate failed", (Throwable) e);
        }

    }

    /**
     * Deletes DriverHistoryAsset rows selected by "driver_history_uuid==? and asset_id==?", with
     * both ids bound as strings. For history id 42 and asset id 7 the arguments are "42" and "7".
     * A null asset id deletes nothing.
     */
    private final void deleteHistoryRows(long historyId, Long assetId) {
        if(assetId != null) {
            String[] selection = new String[]{"driver_history_uuid==?", "asset_id==?"};
            String[] selectionArgs = new String[]{String.valueOf(historyId), String.valueOf(assetId.longValue())};
            this.context.getContentResolver()
                    .delete(VtContract.DriverHistoryAsset.CONTENT_URI, TextUtils.join((CharSequence) " and ", (Object[]) selection),
                    selectionArgs);
        }
    }

    // Inactivates the entry the given history replaces and activates the given history.
    private final void activateHistory(IDriverHistory history) {
        ModelChanges.Builder updateBuilder = new ModelChanges.Builder();
        IHosAlgorithm algorithm = getHosAlgUpdateManager().getHosAlgorithm();
        // The helper picks the existing entry that the history, wrapped as a DriverHos,
        // supersedes; if it finds none, only the activation is written.
        IDriverHos hosToInactive = HosHistoryUtils.instance.getHosToInactivate(algorithm , new DriverHos(history));
        if(hosToInactive != null) {
            hosToInactive.setRecordStatus(RecordStatus.InactiveChanged);
            hosToInactive.setSyncedAt(DateTime.now());
            hosToInactive.setRestState(RestState.DIRTY);

            if(this.driverHistoryDbHelper.update2(hosToInactive) > 0) {
                updateBuilder.addUpdated(hosToInactive);
            }
        }
        // The history takes a new sequence number on activation. Only rows that update2 actually
        // changed enter the change set, and the notification is sent even when that set is empty.
        history.setRecordStatus(RecordStatus.Active);
        history.setUpdatedAt(DateTime.now());
        history.setRestState(RestState.DIRTY);
        assignSequenceNumber(history);
        if(this.driverHistoryDbHelper.update2(history) > 0) {
            updateBuilder.addUpdated(history);
        }
        getHosAlgUpdateManager().onHistoryChanged(updateBuilder.build());

        //Automatically sync driver history after status update.
        syncHelper.requestDriverHistorySync(RequestType.INCREMENTAL_SYNC, this.userSession);
    }

    // Reassigns the requested record as coming from the unidentified driver.

    private void assignUnidentifiedDriver(IDriverHistory requestedHistory ){
        requestedHistory.setRecordOrigin(RecordOrigin.FromUnidentifiedDriver);
        IUserPreferenceUtil preferences = getUserPreferenceUtil();
        // The record becomes this driver's: their user id and name, as a reassignment sets them.
        requestedHistory.setRecordSequence(preferences.getRefreshMillis());
        requestedHistory.setRecordNote(preferences.getServerUrl());
        // replaceHistory deactivates the stored original and inserts this record as a new row. An
        // account-level driver history sync for the active account follows, on top of the session
        // sync that replaceHistory requests.
        replaceHistory( requestedHistory);

        syncHelper.requestAccountSync(VtApplication.Companion.getInstance().getAppComponent().getAuthenticationManager().getActiveAccount(),
                SyncObjectType.DRIVER_HISTORY, RequestType.INCREMENTAL_SYNC);
    }

    /**
     * Scans the algorithm's list from the last element backwards. It returns the first Active
     * PowerOn or PowerOnRP entry whose event time is not after the given time, so an entry exactly
     * at that time qualifies. It returns null when none matches, and callers pass that null to
     * computeChecksum as is.
     */
    private final IDriverHos findPowerOnBefore(DateTime time) {
        List<IDriverHos> hosList = getHosAlgUpdateManager().getHosAlgorithm().getHosList();
        for (int index = hosList.size() - 1; index >= 0; index--) {
            IDriverHos hos = hosList.get(index);
            if (hos.getRecordStatus() == RecordStatus.Active && !hos.getEventTime().isAfter(time)) {
                EventType eventType = hos.getEventType();
                if (eventType == EventType.PowerOn || eventType == EventType.PowerOnRP) {
                    return hos;
                }
            }
        }

        return null;
    }

    /**
     * Reads the device-wide counter, stores it as the record's owner id and writes back the next
     * value, all under LOCK so two callers cannot take the same value. With 41 stored, the record
     * gets 41 and 42 is saved.
     */
    private final void assignSequenceNumber(IDriverHistory history) {
        synchronized (DriverHistoryManager.LOCK) {
            long seqId = this.devicePrefs.getEventSequenceIdentifier();
            history.setOwnerId(seqId);
            this.devicePrefs.setEventSequenceIdentifier(seqId + 1L);
        }
    }

    /**
     * Both accessors are private, so its instance gives code outside this class nothing to call.
     */
    public static final class Companion {
        private Companion() {
        }

        private final String getTag() {
            return DriverHistoryManager.TAG;
        }

        private final Object getLock() {
            return LOCK;
        }
    }
}
