/*
 * Records one check-in and check-out pair for a work order, keyed by workOrderId and the user's
 * email. Both times default to epoch 0 until they are set, and every setter returns this so that
 * calls can be chained.
 */
package com.solnonia.vtlib.model.impl;

import java.io.Serializable;

import org.joda.time.DateTime;

public class WorkOrderCheckInOut extends Model implements Serializable {

    /**
     * Epoch 0 here follows the same "unset" convention as WorkOrder's time fields.
     */
    private DateTime checkInTime = new DateTime(0);
    private DateTime checkOutTime = new DateTime(0);
    /**
     * Refers to a work order only by id; no WorkOrder object is held here.
     */
    private long workOrderId;
    private String userEmail;

    public DateTime getCheckInTime() {
        return checkInTime;
    }

    public WorkOrderCheckInOut setCheckInTime(DateTime checkInTime) {
        this.checkInTime = checkInTime;
        return this;
    }

    public DateTime getCheckOutTime() {
        return checkOutTime;
    }

    public WorkOrderCheckInOut setCheckOutTime(DateTime checkOutTime) {
        this.checkOutTime = checkOutTime;
        return this;
    }

    public long getWorkOrderId() {
        return workOrderId;
    }

    public WorkOrderCheckInOut setWorkOrderId(long workOrderId) {
        this.workOrderId = workOrderId;
        return this;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public WorkOrderCheckInOut setUserEmail(String userEmail) {
        this.userEmail = userEmail;
        return this;
    }
}
