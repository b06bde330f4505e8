/*
 * A driver's daily log: totals per duty status, the log day's date, zone and start hour, carrier,
 * vehicle, trailer and location text, notes, co-drivers, certification, signature, cycle and HOS
 * exceptions. resolveCycle and resolveLimits pick the cycle and the IDriveLimits for a country,
 * which the HOS rules then read. The default members give the names the driver screens and HOS
 * calculation use, each forwarding to one abstract member; some alias pairs read through one
 * member and write through another, as each one's comment records.
 */
package com.solnonia.model;

import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Raw Comparable: compareTo takes a plain Object, so the implementation alone decides the order
 * and which arguments it accepts.
 */
public interface IDriverDaily extends IFields, IModel, Serializable, Comparable  {


    boolean isOffDuty();

    String getLabel();

    LocalDate getLocalDate();

    DateTime getDate();

    String getDriverName();

    void setDriverName(String driverName);

    long getOdometer();

    boolean isEditable();

    DateTimeZone getTimeZone();

    DateTime getEndTime();

    Duration getDutyTime();

    Duration getSleeperTime();

    Duration getDriveTime();

    Duration getOffDutyTime();

    String getCarrier();

    String getCarrierName();

    String getRuleSet();

    Cargo getCargo();

    String getVehicleId();

    String getStartLocation();

    String getEndLocation();

    String getRestartLocation();

    String getTrailer();

    void setTrailer(String trailerId);

    String getCoDriver();

    void setCoDriver(String coDriver);

    String getNote();

    void setNotes(List<String> notes);

    String getLabelText();

    void setLabelText(String labelText);

    String getPlace();

    void setPlace(String place);

    String getOriginator();

    Cycle getCycle();

    Cycle getHomeCycle();

    /**
     * Returned as a String while setRestartCycle takes a Cycle, so converting between the two
     * forms lies with the implementation.
     */
    String getRestartCycle();

    Duration getRestBreakTime();

    String getSignature();

    String getSignatureName();

    void setDriveTime(Duration driveTime);

    void setDutyTime(Duration dutyTime);

    void setOffDutyTime(Duration offDutyTime);

    void setSleeperTime(Duration sleeperTime);

    void setRestBreakTime(Duration restBreakTime);

    void setStartDateTime(DateTime startDateTime);

    void setEndTime(DateTime endTime);

    /**
     * isCurrentDay reads this same flag, so setting a day complete also makes isCurrentDay return
     * true for it.
     */
    boolean isComplete();

    void setComplete(boolean complete);

    void setCoDriverNames(List<String> coDriverNames);

    /**
     * A list of co-driver names, held apart from the single getCoDriver string that
     * getExceptionRemark reads.
     */
    List<String> getCoDriverNames();

    @Deprecated
    void setLegacyNotes(List<String> legacyNotes);

    @Deprecated
    List<String> getLegacyNotes();

    boolean isCertified();

    void setCertified(boolean certified);

    void setLocation(String location);

    void setVehicleId(String vehicleId);

    void setCarrierName(String carrierName);

    void setCycle(Cycle cycle);

    void setRuleSet(String ruleSet);

    /**
     * An EnumSet, so each HosException is held at most once; getExceptions returns the day's set.
     */
    void setExceptions(EnumSet<HosException>  exceptions);

    void setSignature(String signature);

    void setOriginator(String originator);

    void setCargo(Cargo cargoType);

    /**
     * getAttachedTrailerNames reads this list, and setAttachedTrailerNames writes it through
     * setNotes.
     */
    List<String> getNotes();

    LocalTime getStartTime();

    void setStartTime(LocalTime startTime);

    DateTime getStartDateTime();

    EnumSet<HosException> getExceptions();

    void setHomeCycle(Cycle homeCycle);


    void setRestartCycle(Cycle restartCycle);

    void setStartLocation(String startLocation);

    /**
     * Unlike most setters here it returns the log, which lets setRestartLocation hand back the
     * same result.
     */
    IDriverDaily setEndLocation(String endLocation);

    default IDriverDaily setRestartLocation(String location) { return setEndLocation(location); }

    void setTimeZone(DateTimeZone timeZone);


    /**
     * The cycle for the given country; getCycle(Country) is another name for this call.
     */
    Cycle resolveCycle(Country country);


    /**
     * The limit set for the given country; getDriveLimits, getHosLimits and getDailyLimits each
     * forward here, so all three return whatever this returns.
     */
    IDriveLimits resolveLimits(Country country);

    // The names the driver screens use for the members above.

    default LocalDate getLogDate() {
        return getLocalDate();
    }

    default IDriveLimits getDriveLimits(Country country) {
        return resolveLimits(country);
    }

    default Cycle getCycle(Country country) {
        return resolveCycle(country);
    }

    /** Start of the log day (getEndTime holds the day's start at its start hour). */
    default DateTime toStartOfDay() {
        return getEndTime();
    }

    /** Shipping document (manifest) number of the day, kept as getVehicleId/setPlace. */
    default String getShippingDocsManifest() {
        return getVehicleId();
    }

    default void setShippingDocsManifest(String manifest) {
        setPlace(manifest);
    }

    /** Shipper and commodity of the day, kept as getEndLocation/setLabelText. */
    default String getShippingDocsShipperCommodity() {
        return getEndLocation();
    }

    default void setShippingDocsShipperCommodity(String shipperCommodity) {
        setLabelText(shipperCommodity);
    }

    /** Names of the trailers attached on the day, kept as getNotes/setNotes. */
    default List<String> getAttachedTrailerNames() {
        return getNotes();
    }

    default void setAttachedTrailerNames(List<String> trailerNames) {
        setNotes(trailerNames);
    }

    /** The remark that goes with the day's HOS exceptions, kept as getCoDriver/setOriginator. */
    default String getExceptionRemark() {
        return getCoDriver();
    }

    default void setExceptionRemark(String remark) {
        setOriginator(remark);
    }

    /** The hour the log day starts at (getStartTime/setStartTime). */
    default LocalTime getStartHourOfDay() {
        return getStartTime();
    }

    default void setStartHourOfDay(LocalTime startHour) {
        setStartTime(startHour);
    }

    /** The carrier's US DOT number, kept as getCarrierName/setVehicleId. */
    default String getCarrierDotNumber() {
        return getCarrierName();
    }

    default void setCarrierDotNumber(String dotNumber) {
        setVehicleId(dotNumber);
    }

    /** The carrier's name; getSignatureName reads it back. */
    IDriverDaily setCarrier(String carrier);

    /** Whether this is today's log (isComplete). */
    default boolean isCurrentDay() {
        return isComplete();
    }

    /*
     * Members DriverDaily implements and its callers use, and the names the HOS calculation uses
     * for members above.
     */

    void setRemark(String remark);

    String getRemarks();

    List<String> getRemarkList();

    void setRemarkList(List<String> remarkList);

    default IDriveLimits getHosLimits(Country country) { return resolveLimits(country); }

    default IDriveLimits getDailyLimits(Country country) { return resolveLimits(country); }

    /**
     * Reads the log's start date-time, so setStartDateTime also changes what callers see as the
     * sign date.
     */
    default DateTime getSignDate() { return getStartDateTime(); }

    /**
     * Same value as getStartHourOfDay; both read getStartTime.
     */
    default LocalTime getStartTimeOfDay() { return getStartTime(); }
}
