/*
 * Records check-ins and check-outs of work orders and keeps each order's worked time, start, stop
 * and completion times. checkIn inserts a check-in row, stamps the start once, starts the tracking
 * service and saves the order. checkOut closes the latest row, adds its span to the total and
 * stops the service, so it expects an earlier checkIn. closeIfOpen and checkOutActive build on
 * checkOut. Every order change goes through saveOrder, and the remaining methods are lookups,
 * several of them aliases.
 */
package com.solnonia.hvat.workorder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.vividsolutions.jts.geom.Point;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.WorkOrderCheckInOut;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.WorkOrderCheckInOutProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.services.VtService;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class WorkOrderCheckInManager {

    private final Context context;
    private final WorkOrderProvider workOrderDao;
    private final WorkOrderCheckInOutProvider checkInOutDao;
    private final ZoneAdapter zoneDao;
    private final JobSiteTable jobSiteDao;

    public WorkOrderCheckInManager(
            Context context,
            WorkOrderProvider workOrderDao,
            WorkOrderCheckInOutProvider checkInOutDao,
            ZoneAdapter zoneDao,
            JobSiteTable jobSiteDao
    ) {
        // Keeps the application context instead of the given one, so the manager does not hold a
        // screen's context while it starts services and queries content.
        this.context = context.getApplicationContext();
        this.workOrderDao = workOrderDao;
        this.checkInOutDao = checkInOutDao;
        this.zoneDao = zoneDao;
        this.jobSiteDao = jobSiteDao;
    }

    public void checkIn(WorkOrder workOrder, IUserPreferenceUtil userPrefs) {
        WorkOrderCheckInOut checkInOut = new WorkOrderCheckInOut();
        checkInOut.setCheckInTime(DateTime.now());
        checkInOut.setWorkOrderId(workOrder.getId());
        checkInOut.setUserEmail(userPrefs.getServerUrl());
        checkInOutDao.insert(checkInOut);

        // Zero millis counts as not yet started, so only the first check-in sets the start time
        // and later check-ins keep it. getActualStartTime must not return null.
        if (workOrder.getActualStartTime().getMillis() == 0) {
            workOrder.setActualStartTime(DateTime.now());
        }

        startTrackingService();
        saveOrder(workOrder);
    }

    public void checkOut(WorkOrder workOrder) {

        // Precondition: the order has at least one check-in row, and the latest one is taken as
        // the open one.
        WorkOrderCheckInOut checkInOut = getLatestCheckInOut(workOrder);
        checkInOut.setCheckOutTime(DateTime.now());
        checkInOutDao.update(checkInOut);

        // Only this session's span is added. With 1 h recorded and a check-in 45 minutes ago, the
        // total becomes 1 h 45 min.
        Duration totalTimeWorked = workOrder.getTotalTimeWorked().plus(new Duration(checkInOut.getCheckInTime(), checkInOut.getCheckOutTime()));
        workOrder.setActualStopTime(checkInOut.getCheckOutTime());
        workOrder.setTotalTimeWorked(totalTimeWorked);
        saveOrder(workOrder);
        stopTrackingService();
    }

    public void closeIfOpen(WorkOrder workOrder) {
        // An order with no open check-in gets its completion time without a second stop of
        // tracking or a change to its worked time.
        if (isCheckedIn(workOrder)) {
            checkOut(workOrder);
        }
        workOrder.setCompletedTime(DateTime.now());
        saveOrder(workOrder);
    }

    public WorkOrder getActiveWorkOrder() {
        // No row from loadAuthority means no active order, so null is returned.
        WorkOrderCheckInOut checkInOut = checkInOutDao.loadAuthority();
        return checkInOut == null ? null : workOrderDao.getById(checkInOut.getWorkOrderId());
    }

    public WorkOrder getWorkOrderForUser(IUserPreferenceUtil userPrefs) {
        List<WorkOrder> orders = workOrderDao.findPendingByUser(userPrefs.getRefreshMillis());
        if (orders.isEmpty()) {
            return null;
        }

        return orders.get(0);
    }

    public boolean isCheckedIn(WorkOrder workOrder) {
        // Any non-null result of findOpenByWorkOrder counts as checked in.
        return checkInOutDao.findOpenByWorkOrder(workOrder) != null;
    }

    public WorkOrderCheckInOut getLatestCheckInOut(WorkOrder workOrder) {
        // The last element is taken as the latest, so the result depends on the order in which
        // findAllByWorkOrder returns rows.
        List<WorkOrderCheckInOut> checkInOuts = checkInOutDao.findAllByWorkOrder(workOrder);
        if (checkInOuts.size() > 0) {
            return checkInOuts.get(checkInOuts.size() - 1);
        } else {
            return null;
        }
    }

    public Duration getElapsedTime(WorkOrder workOrder) {
        WorkOrderCheckInOut checkInOut = checkInOutDao.findOpenByWorkOrder(workOrder);
        Duration timeWorked = workOrder.getTotalTimeWorked();
        // While checked in, the open span up to now is added. For example, 2 h stored plus a
        // check-in 30 minutes ago gives 2 h 30 min.
        return checkInOut != null ? timeWorked.plus(new Duration(checkInOut.getCheckInTime(), DateTime.now())) : timeWorked;
    }

    // Returns -1 when the job site or the current position is unknown.
    public float distanceToJobSite(WorkOrder workOrder, Fact uncertainFact) {

        JobSite jobSite = (JobSite) jobSiteDao.getById(workOrder.getJobSiteId());
        Point currentLocation = (Point) uncertainFact.getPosition();

        if (jobSite == null || currentLocation == null) {
            return -1f;
        }

        float[] result = new float[1];
        // JTS points hold longitude as X and latitude as Y, hence getY first. The distance in
        // metres lands in result[0].
        Location.distanceBetween(
                currentLocation.getY(), currentLocation.getX(),
                jobSite.getLatitude(), jobSite.getLongitude(),
                result
        );

        return result[0];
    }

    public Zone findZoneByServerId(WorkOrder workOrder, String key) {
        String serverIdStr = workOrder.getField(key);
        try {
            // A null or non-numeric field throws NumberFormatException and gives null. The parsed
            // value is formatted again for the query, so a field of "0042" is matched as SERVER_ID
            // "42".
            long serverId = Long.parseLong(serverIdStr);
            // The cursor is closed once parseZone returns; no zone with that id gives null.
            try (Cursor cursor = context.getContentResolver().query(VtContract.Zone2.CONTENT_URI, null, "SERVER_ID=?", new String[]{String.valueOf(serverId)}, null)) {
                return cursor.moveToFirst() ? zoneDao.parseZone(cursor) : null;
            }
        } catch (NumberFormatException e) {
            Log.e(WorkOrderCheckInManager.class.getSimpleName(), "Invalid plant id.", e);
            return null;
        }

    }

    public void checkOutActive() {
        WorkOrder workOrder = getActiveWorkOrder();
        if (workOrder != null) {
            checkOut(workOrder);
        }
    }

    // The same operations under the names the check-in screen and the Command Alkon states use.

    public Duration getTimeWorked(WorkOrder workOrder) {
        return getElapsedTime(workOrder);
    }

    public WorkOrder getCheckedInWorkOrder() {
        return getActiveWorkOrder();
    }

    /**
     * The start of the latest check-in of the work order, or null when it was never checked in.
     */
    public DateTime getCheckInTime(WorkOrder workOrder) {
        WorkOrderCheckInOut checkInOut = getLatestCheckInOut(workOrder);
        return checkInOut == null ? null : checkInOut.getCheckInTime();
    }

    public void close(WorkOrder workOrder) {
        closeIfOpen(workOrder);
    }

    /**
     * Unlike the no-argument getActiveWorkOrder, which follows the check-in records, this returns
     * the user's first pending order.
     */
    public WorkOrder getActiveWorkOrder(IUserPreferenceUtil userPrefs) {
        return getWorkOrderForUser(userPrefs);
    }

    public WorkOrder getCurrentWorkOrder(IUserPreferenceUtil userPrefs) {
        return getWorkOrderForUser(userPrefs);
    }

    public Zone getZone(WorkOrder workOrder, String key) {
        return findZoneByServerId(workOrder, key);
    }

    public float getDistance(WorkOrder workOrder, Fact uncertainFact) {
        return distanceToJobSite(workOrder, uncertainFact);
    }

    private void saveOrder(WorkOrder workOrder) {
        // The dirty state is set before update, so the stored row carries it.
        workOrder.setRestState(RestState.DIRTY);
        workOrderDao.update(workOrder);
    }

    private void startTrackingService() {
        // The override extra is true here and false in stopTrackingService. Both send their intent
        // through startForegroundService rather than stopping the service directly.
        Intent intent = new Intent(context, VtService.class).putExtra(VtService.Companion.getOverrideKey(), true);
        ContextCompat.startForegroundService(context, intent);
    }

    private void stopTrackingService() {
        Intent intent = new Intent(context, VtService.class).putExtra(VtService.Companion.getOverrideKey(), false);
        ContextCompat.startForegroundService(context, intent);
    }

}
