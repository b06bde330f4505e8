/*
 * Mutable model of a driver vehicle inspection report, filled in through fluent setters that each
 * return this so that calls can be chained. Gson maps the account and user server ids to the JSON
 * keys accountId and userId. The signature media is read from either signature or
 * signatureMediaId. A new report starts in the NOT_STARTED status, and isCertified is true only
 * for CERTIFIED. getDate and setCertifyDate are extra names that read the start time and write the
 * end time.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Dvir extends Model {
    private static final String TAG = Dvir.class.getSimpleName();

    @SerializedName("accountId")
    private long accountServerId;

    private String generalComments;
    private String certifyMessage;
    private DvirCondition equipmentCondition;
    /**
     * Expose with both directions set to false keeps the form list out of JSON only when Gson is
     * built to honour Expose; otherwise Gson handles this field like any other.
     */
    @Expose(serialize = false, deserialize = false)
    private List<DvirForm> dvirForms = new ArrayList<>();
    private DateTime endTime;
    private InspectionType inspectionType;
    private InspectorType inspectorType;
    /**
     * A primitive field, so it reads 0.0 until it is set.
     */
    private double odometerKm;
    private DateTime startTime;
    /**
     * Either JSON key fills this field when reading; writing uses the key signature.
     */
    @SerializedName(value = "signature", alternate = "signatureMediaId")
    private Media signature;
    private String location;
    /**
     * New reports begin as NOT_STARTED rather than null, so getStatus has a value before any
     * setter runs.
     */
    private DvirStatus status = DvirStatus.NOT_STARTED;
    @SerializedName("userId")
    private long userServerId;

    public long getAccountServerId() {
        return accountServerId;
    }

    public Dvir setAccountServerId(long accountServerId) {
        this.accountServerId = accountServerId;
        return this;
    }

    public String getGeneralComments() {
        return generalComments;
    }

    public Dvir setGeneralComments(String generalComments) {
        this.generalComments = generalComments;
        return this;
    }

    public String getCertifyMessage() {
        return certifyMessage;
    }

    public Dvir setCertifyMessage(String certifyMessage) {
        this.certifyMessage = certifyMessage;
        return this;
    }

    public DvirCondition getEquipmentCondition() {
        return equipmentCondition;
    }

    public Dvir setEquipmentCondition(DvirCondition equipmentCondition) {
        this.equipmentCondition = equipmentCondition;
        return this;
    }

    public List<DvirForm> getDvirForms() {
        // Returns the live list, not a copy, so a caller that changes it changes this report.
        return dvirForms;
    }

    public Dvir setDvirForms(List<DvirForm> dvirForms) {
        this.dvirForms = dvirForms;
        return this;
    }

    public Dvir addDvirForm(DvirForm dvirForm) {
        this.dvirForms.add(dvirForm);
        return this;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public Dvir setEndTime(DateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    public Dvir setInspectionType(InspectionType inspectionType) {
        this.inspectionType = inspectionType;
        return this;
    }

    public InspectorType getInspectorType() {
        return inspectorType;
    }

    public Dvir setInspectorType(InspectorType inspectorType) {
        this.inspectorType = inspectorType;
        return this;
    }

    public double getOdometerKm() {
        return odometerKm;
    }

    public Dvir setOdometerKm(double odometerKm) {
        this.odometerKm = odometerKm;
        return this;
    }

    public Media getSignature() {
        return signature;
    }

    public Dvir setSignature(Media signature) {
        this.signature = signature;
        return this;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public Dvir setStartTime(DateTime startTime) {
        this.startTime = startTime;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public Dvir setLocation(String location) {
        this.location = location;
        return this;
    }

    public DvirStatus getStatus() {
        return status;
    }

    public Dvir setStatus(DvirStatus status) {
        this.status = status;
        return this;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public Dvir setUserServerId(long userServerId) {
        this.userServerId = userServerId;
        return this;
    }

    public boolean isCertified() {
        // Reference comparison is enough for enum constants; any other status, including null
        // after setStatus(null), gives false.
        return this.status == DvirStatus.CERTIFIED;
    }

    /*
     * The names the DVIR screens and the point cache use for the members above.
     */

    /** The day the inspection belongs to: its start time. */
    public DateTime getDate() {
        // Returns null while no start time has been set.
        return getStartTime();
    }

    /** Certifying sets the end time, and uncertifying clears it. */
    public Dvir setCertifyDate(DateTime certifyDate) {
        // Returns this through setEndTime, so it chains like the other setters.
        return setEndTime(certifyDate);
    }
}
