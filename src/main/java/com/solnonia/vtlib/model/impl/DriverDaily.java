/*
 * Holds one driver's log record for a single day: device and carrier strings, US and Canadian
 * cycles, cargo type, duty-time totals, trailer and vehicle lists, exception flags and a free-form
 * string map, with Gson names fixed by SerializedName. Interface accessors and the column setters
 * at the bottom all read or write these private fields, and a getter and setter sharing a name
 * often touch different fields, so check the field before changing a caller. A few values are
 * derived: getEndTime and isComplete combine logDate with startTimeOfDay, resolveLimits pairs a
 * cycle with the cargo, and getNotes falls back to the used-trailer list. Equality, hashing and
 * compareTo work on the stored state, and compareTo needs a log date to be set.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.hos.presets.DriveLimits;
import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IFields;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.util.AssetRepository;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.ReadablePartial;

public final class DriverDaily extends Model implements IDriverDaily, IFields, Serializable {
    private String androidOsVersion;
    private String androidSoftwareVersion;
    @SerializedName("attachedTrailers")
    private List<String> attachedTrailerNames;
    @SerializedName("caOffDutyDeferral")
    private DateTime canOffDutyDeferral;
    /**
     * Defaults to PROPERTY so resolveLimits always has a cargo to pass to the limits lookup.
     */
    private Cargo cargo = Cargo.PROPERTY;
    private String carrier;
    private String carrierUsDotNumber;
    @SerializedName("certified")
    private boolean isCertified;
    private DateTime certifyTimestamp;
    private String coDriverName;
    @SerializedName("cycleCa")
    private Cycle cycleCan = Cycle.Can70hr7daysSouth;
    private Cycle cycleUsa = Cycle.US70hr8days;
    private String driverEmail;
    private String driverName;
    private String driverPhone;
    /**
     * Starts empty rather than null, and setExceptions rejects null, so getExceptions never hands
     * out null.
     */
    private EnumSet<HosException> exceptions = EnumSet.noneOf(HosException.class);
    private String exceptionRemarks;
    /**
     * Final and owned by this record: setFields and putField copy entries in but never swap the
     * map, so views handed out earlier stay attached to it.
     */
    private final HashMap<String, String> fields = new HashMap();
    @SerializedName("timeZone")
    private DateTimeZone homeOfficeTimeZone;
    private String homeTerminalAddress;
    private String iosOsVersion;
    private String iosSoftwareVersion;
    private LocalDate logDate;
    @SerializedName("manualLog")
    private boolean isManualLog;
    private String mainOfficeAddress;
    private String pdfToken;
    private String shippingDocsManifestNo = "";
    private String shippingDocsShipperCommodity = "";
    /**
     * Midnight by default, so until it is changed getEndTime yields the start of logDate and the
     * clock test in isComplete passes all day.
     */
    private LocalTime startTimeOfDay = LocalTime.MIDNIGHT;
    @SerializedName("trailerId")
    private List<String> listOfTrailersUsed = (List) new ArrayList();
    @SerializedName("vehicleId")
    private List<String> listOfVehiclesUsed = (List) new ArrayList();
    private Duration totalDrivingHours;
    private Duration totalOffDutyHours;
    private Duration totalOnDutyNDHours;
    private Duration totalSleeperHours;
    private Duration totalWaitingAtWellSiteHours;
    private boolean useGpsOdometer;
    @SerializedName("userId")
    private long userServerId;
    @SerializedName("username")
    private String userName = "";

    @Override
    public IDriverDaily setEndLocation(String s) {
        // Writes the carrier field by way of the fluent setCarrier and returns this same record.
        return (IDriverDaily) setCarrier(s);
    }

    @Override
    public int compareTo(Object o) {
        // Casts without a check, so passing anything that is not an IDriverDaily throws
        // ClassCastException.
        return compareByLogDate((IDriverDaily) o);
    }

    public int compareByLogDate(IDriverDaily iDriverDaily) {
        Intrinsics.checkParameterIsNotNull(iDriverDaily, "other");
        LocalDate localDate = this.logDate;
        // A record with no log date cannot be ordered: this branch throws NullPointerException
        // before any comparison.
        if (localDate == null) {
            Intrinsics.throwNpe();
        }

        // Orders by calendar day only, so two records on the same day compare as 0 whatever their
        // other fields hold.
        return localDate.compareTo((ReadablePartial) iDriverDaily.getLocalDate());
    }

    @Override
    public String getLabel() {
        return this.androidOsVersion;
    }

    @Override
    public void setTrailer(String trailer) {
        // Stores into androidOsVersion, the same field getLabel reads.
        this.androidOsVersion = trailer;
    }

    @Override
    public String getTrailer() {
        return this.androidSoftwareVersion;
    }

    @Override
    public void setStartLocation(String startLocation) {
        // Stores into androidSoftwareVersion, which getTrailer returns.
        this.androidSoftwareVersion = startLocation;
    }

    @Override
    public List<String> getNotes() {
        List<String> list = this.attachedTrailerNames;
        if (list != null) {
            // The stored list itself is returned, so a caller's edits change this record.
            return list;
        }
        // Without explicit trailer names, fall back to the used trailers minus the "no trailer" placeholder
        Iterable<String> currentTrailerList = getLegacyNotes();
        Collection arrayList = new ArrayList();
        for (Object next : currentTrailerList) {
            String trailerName = (String) next;
            // The placeholder is fetched for each element, and its description is the value
            // filtered out.
            IAsset trailerNone = AssetRepository.Companion.getTrailerNone();
            Intrinsics.checkExpressionValueIsNotNull(trailerNone, "EquipmentUtil.TRAILER_NONE");

            // The comparison ignores case: if the placeholder's description is d, the used list
            // ["A12", d] with d in upper case gives ["A12"]. The result is a new list on each
            // call.
            if (!StringsKt.equals(trailerName, trailerNone.getDescription(), true)) {
                arrayList.add(next);
            }
        }
        return (List) arrayList;
    }

    @Override
    public void setNotes(List<String> trailerNames) {
        Intrinsics.checkParameterIsNotNull(trailerNames, "trailerNames");
        // Keeps the caller's list by reference; once set, getNotes stops filtering the
        // used-trailer list.
        this.attachedTrailerNames = trailerNames;
    }

    @Override
    public DateTime getDate() {
        return this.canOffDutyDeferral;
    }

    @Override
    public void setEndTime(DateTime endTime) {
        // Writes canOffDutyDeferral, the value getDate returns.
        this.canOffDutyDeferral = endTime;
    }

    @Override
    public Cargo getCargo() {
        return this.cargo;
    }

    @Override
    public void setCargo(Cargo cargo) {
        Intrinsics.checkParameterIsNotNull(cargo, "cargo");
        this.cargo = cargo;
    }

    @Override
    public String getSignatureName() {
        return this.carrier;
    }

    /**
     * Returns this so the call can be chained, which setEndLocation relies on.
     */
    public DriverDaily setCarrier(String carrier) {
        this.carrier = carrier;
        return this;
    }

    @Override
    public String getCarrierName() {
        return this.carrierUsDotNumber;
    }

    @Override
    public void setVehicleId(String vehicleId) {
        // Writes carrierUsDotNumber, which getCarrierName reads.
        this.carrierUsDotNumber = vehicleId;
    }

    @Override
    public boolean isOffDuty() {
        // Reports the certified flag stored by setCertified.
        return this.isCertified;
    }

    @Override
    public void setCertified(boolean certified) {
        this.isCertified = certified;
    }

    @Override
    public DateTime getStartDateTime() {
        return this.certifyTimestamp;
    }

    @Override
    public void setStartDateTime(DateTime startDateTime) {
        // Writes certifyTimestamp, which getStartDateTime returns.
        this.certifyTimestamp = startDateTime;
    }

    @Override
    public String getOriginator() {
        return this.coDriverName;
    }

    @Override
    public void setSignature(String signature) {
        // Writes coDriverName, read back through getOriginator.
        this.coDriverName = signature;
    }

    @Override
    public void setCycle(Cycle cycle) {
        Intrinsics.checkParameterIsNotNull(cycle, "cycle");
        // Routing depends on the country the rules map gives for the cycle: USA goes to the US
        // cycle field, and any other answer, null included, goes to the Canadian field.
        if (Intrinsics.areEqual(HosExceptionRules.INSTANCE.getCountryForCycle(cycle), Country.USA)) {
            setRestartCycle(cycle);
        } else {
            setHomeCycle(cycle);
        }
    }

    @Override
    public Cycle resolveCycle(Country country) {
        Intrinsics.checkParameterIsNotNull(country, "country");

        // Only USA and Canada have a branch; any other constant throws
        // NoWhenBranchMatchedException.
        switch (country) {
            case USA:
                return this.cycleUsa;
            case Canada:
                return this.cycleCan;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public Cycle getCycle() {
        // Returns the Canadian cycle, the same field setHomeCycle writes.
        return this.cycleCan;
    }

    @Override
    public void setHomeCycle(Cycle cycle) {
        Intrinsics.checkParameterIsNotNull(cycle, "cycleCan");
        this.cycleCan = cycle;
    }

    @Override
    public Cycle getHomeCycle() {
        // Returns the US cycle, the field setRestartCycle writes, not the one setHomeCycle writes.
        return this.cycleUsa;
    }

    @Override
    public void setRestartCycle(Cycle cycle) {
        Intrinsics.checkParameterIsNotNull(cycle, "cycleUsa");
        this.cycleUsa = cycle;
    }

    @Override
    public IDriveLimits resolveLimits(Country country) {
        Intrinsics.checkParameterIsNotNull(country, "country");
        // Unlike resolveCycle this never throws for an unlisted country: anything other than USA
        // uses the Canadian cycle. For Canada with default state it looks up the Can70hr7daysSouth
        // cycle with PROPERTY cargo.
        return DriveLimits.Companion.lookup(Intrinsics.areEqual(country, Country.USA) ? this.cycleUsa : this.cycleCan, this.cargo);
    }

    @Override
    public String getDriverName() {
        // Returns driverEmail, the field setCarrierName writes.
        return this.driverEmail;
    }

    @Override
    public void setCarrierName(String carrierName) {
        this.driverEmail = carrierName;
    }

    @Override
    public String getRuleSet() {
        // Returns driverName, the field setRemark writes; getRemark reads it too.
        return this.driverName;
    }

    @Override
    public void setRemark(String remark) {
        this.driverName = remark;
    }

    @Override
    public String getPlace() {
        // Returns driverPhone, written by setCoDriver.
        return this.driverPhone;
    }

    @Override
    public void setCoDriver(String coDriver) {
        this.driverPhone = coDriver;
    }

    @Override
    public EnumSet<HosException> getExceptions() {
        EnumSet<HosException> exceptions = this.exceptions;
        Intrinsics.checkExpressionValueIsNotNull(exceptions, "exceptions");

        // Hands out the live set, so adding or removing flags on the result changes this record
        // and its hash.
        return exceptions;
    }

    @Override
    public void setExceptions(EnumSet<HosException> exceptions) {
        Intrinsics.checkParameterIsNotNull(exceptions, "exceptions");
        // Stores the caller's set itself; later edits to that set show up here.
        this.exceptions = exceptions;
    }

    @Override
    public String getCoDriver() {
        // Returns exceptionRemarks, written by setOriginator.
        return this.exceptionRemarks;
    }

    @Override
    public void setOriginator(String originator) {
        this.exceptionRemarks = originator;
    }

    public IFields setFields(Map<String, String> fields) {
        // Without this identity check, clear would empty the source map before putAll could copy
        // it, leaving no entries.
        if (this.fields == fields) {
            return (IFields) this;
        }
        this.fields.clear();
        // A null argument leaves the map empty, so setFields(null) works as a reset.
        if (fields != null) {
            this.fields.putAll(fields);
        }
        return (IFields) this;
    }

    @Override
    public Map<String, String> getFields() {
        // A read-only view over the live map: later putField or setFields calls show through it,
        // and writes through it throw UnsupportedOperationException.
        Map unmodifiableMap = Collections.unmodifiableMap(this.fields);
        Intrinsics.checkExpressionValueIsNotNull(unmodifiableMap, "Collections.unmodifiableMap(fields)");
        return unmodifiableMap;
    }

    @Override
    public IFields putField(String name, String value) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(value, "value");
        // Replaces any value already stored under the same name.
        this.fields.put(name, value);
        return (IFields) this;
    }

    @Override
    public DateTimeZone getTimeZone() {
        return this.homeOfficeTimeZone;
    }

    @Override
    public void setTimeZone(DateTimeZone timeZone) {
        // Writes homeOfficeTimeZone; the date and time methods here use the default zone, not this
        // one.
        this.homeOfficeTimeZone = timeZone;
    }

    @Override
    public String getLabelText() {
        // Returns homeTerminalAddress, written by setLocation.
        return this.homeTerminalAddress;
    }

    @Override
    public void setLocation(String location) {
        this.homeTerminalAddress = location;
    }

    @Override
    public String getCarrier() {
        // Returns iosOsVersion, written by setIosOsVersion.
        return this.iosOsVersion;
    }

    public void setIosOsVersion(String iosOsVersion) {
        this.iosOsVersion = iosOsVersion;
    }

    @Override
    public String getRestartLocation() {
        // Returns iosSoftwareVersion, written by setIosSoftwareVersion.
        return this.iosSoftwareVersion;
    }

    public void setIosSoftwareVersion(String iosSoftwareVersion) {
        this.iosSoftwareVersion = iosSoftwareVersion;
    }

    @Override
    public LocalDate getLocalDate() {
        // May be null until setLogDate runs; compareByLogDate and getEndTime then throw
        // NullPointerException.
        return this.logDate;
    }

    public void setLogDate(LocalDate logDate) {
        this.logDate = logDate;
    }

    @Override
    public String getRestartCycle() {
        // Returns mainOfficeAddress, which setDriverName writes.
        return this.mainOfficeAddress;
    }

    @Override
    public void setDriverName(String driverName) {
        this.mainOfficeAddress = driverName;
    }

    @Override
    public boolean isEditable() {
        // Reports the manual-log flag set by setManualLog.
        return this.isManualLog;
    }

    public void setManualLog(boolean manualLog) {
        this.isManualLog = manualLog;
    }

    @Override
    public List<String> getLegacyNotes() {
        // Returns the stored list itself, unfiltered; getNotes removes the placeholder entries
        // from it.
        return this.listOfTrailersUsed;
    }

    @Override
    public void setLegacyNotes(List<String> listOfTrailersUsed) {
        Intrinsics.checkParameterIsNotNull(listOfTrailersUsed, "listOfTrailersUsed");
        // Stores the caller's list by reference.
        this.listOfTrailersUsed = listOfTrailersUsed;
    }

    @Override
    public List<String> getRemarkList() {
        // The vehicle list; getRemarks and getNote read its first element.
        return this.listOfVehiclesUsed;
    }

    @Override
    public void setRemarkList(List<String> list) {
        Intrinsics.checkParameterIsNotNull(list, "listOfVehiclesUsed");
        this.listOfVehiclesUsed = list;
    }

    @Override
    public boolean isCertified() {
        // Reports useGpsOdometer, the flag setComplete and setUseGpsOdometer write.
        return this.useGpsOdometer;
    }

    @Override
    public void setComplete(boolean useGpsOdometer) {
        this.useGpsOdometer = useGpsOdometer;
    }

    @Override
    public String getStartLocation() {
        // Returns pdfToken, which setRuleSet writes.
        return this.pdfToken;
    }

    @Override
    public void setRuleSet(String ruleSetOrCAProfile) {
        this.pdfToken = ruleSetOrCAProfile;
    }

    @Override
    public String getEndLocation() {
        // Returns shippingDocsShipperCommodity, written by setLabelText; empty string by default.
        return this.shippingDocsShipperCommodity;
    }

    @Override
    public void setLabelText(String shippingDocs) {
        Intrinsics.checkParameterIsNotNull(shippingDocs, "shippingDocsShipperCommodity");
        this.shippingDocsShipperCommodity = shippingDocs;
    }

    @Override
    public String getVehicleId() {
        // Returns shippingDocsManifestNo, written by setPlace; empty string by default.
        return this.shippingDocsManifestNo;
    }

    @Override
    public void setPlace(String shippingDocsManifest) {
        Intrinsics.checkParameterIsNotNull(shippingDocsManifest, "shippingDocsManifest");
        this.shippingDocsManifestNo = shippingDocsManifest;
    }

    @Override
    public LocalTime getStartTime() {
        LocalTime localTime = this.startTimeOfDay;
        Intrinsics.checkExpressionValueIsNotNull(localTime, "startTimeOfDay");

        return localTime;
    }

    @Override
    public void setStartTime(LocalTime startOfDayLocal) {
        Intrinsics.checkParameterIsNotNull(startOfDayLocal, "startTimeOfDay");
        // Null is rejected, which keeps getEndTime and isComplete from failing on a missing start
        // time.
        this.startTimeOfDay = startOfDayLocal;
    }

    @Override
    public DateTime getEndTime() {
        LocalTime startTimeOfDay = this.startTimeOfDay;
        Intrinsics.checkExpressionValueIsNotNull(startTimeOfDay, "startTimeOfDay");
        // Milliseconds since midnight: a 06:30 start gives 23,400,000.
        int millis = startTimeOfDay.getMillisOfDay();
        LocalDate logDate = getLocalDate();
        if (logDate == null) {
            Intrinsics.throwNpe();
        }
        // Day start in the JVM default zone plus the offset, so log day D with a 06:30 start
        // yields D at 06:30.
        DateTime plusMillis = logDate.toDateTimeAtStartOfDay().plusMillis(millis);
        Intrinsics.checkExpressionValueIsNotNull(plusMillis, "getLogDate()!!.toDateTim…fDay().plusMillis(millis)");
        return plusMillis;
    }

    @Override
    public Duration getDriveTime() {
        // Returns the driving total; null until setDriveTime or setTotalDrivingHours runs.
        return this.totalDrivingHours;
    }

    @Override
    public void setDriveTime(Duration driveTime) {
        this.totalDrivingHours = driveTime;
    }

    @Override
    public Duration getDutyTime() {
        // Returns totalOnDutyNDHours, written by setDutyTime.
        return this.totalOnDutyNDHours;
    }

    @Override
    public void setDutyTime(Duration onDutyTime) {
        this.totalOnDutyNDHours = onDutyTime;
    }

    @Override
    public Duration getSleeperTime() {
        // Returns the sleeper total written by setSleeperTime.
        return this.totalSleeperHours;
    }

    @Override
    public void setSleeperTime(Duration sleeperTime) {
        this.totalSleeperHours = sleeperTime;
    }

    @Override
    public Duration getRestBreakTime() {
        // Returns totalWaitingAtWellSiteHours, written by setRestBreakTime and
        // setTotalWaitingWellSite.
        return this.totalWaitingAtWellSiteHours;
    }

    @Override
    public void setRestBreakTime(Duration restBreakTime) {
        this.totalWaitingAtWellSiteHours = restBreakTime;
    }

    @Override
    public Duration getOffDutyTime() {
        // Returns the off-duty total written by setOffDutyTime.
        return this.totalOffDutyHours;
    }

    @Override
    public void setOffDutyTime(Duration offDutyTime) {
        this.totalOffDutyHours = offDutyTime;
    }

    @Override
    public String getRemarks() {
        // The first vehicle when the list has entries, otherwise an empty string: ["V7","V9"]
        // gives "V7".
        return (this.listOfVehiclesUsed.isEmpty() ^ true) ? this.listOfVehiclesUsed.get(0) : "";
    }

    @Override
    public long getOdometer() {
        // Returns userServerId, the value serialized as userId.
        return this.userServerId;
    }

    public void setUserServerId(long userId) {
        this.userServerId = userId;
    }

    @Override
    public String getSignature() {
        // Returns userName, the value serialized as username.
        return this.userName;
    }

    public void setUserName(String userName) {
        Intrinsics.checkParameterIsNotNull(userName, "userName");
        this.userName = userName;
    }

    @Override
    public boolean isComplete() {
        // True only on the log day itself, from the start time on, using the default zone: with a
        // 06:00 start, today's record gives false at 05:59 and true at 06:00; any other day gives
        // false.
        return LocalDate.now().isEqual((ReadablePartial) this.logDate) && !LocalTime.now().isBefore((ReadablePartial) getStartTime());
    }

    @Override
    public int hashCode() {
        // Seeds 17 and 31 with the same fields equals compares, so equal records hash alike; a new
        // field must be added to both methods.
        return new HashCodeBuilder(17, 31).append(this.androidOsVersion).append(this.androidSoftwareVersion).append(this.attachedTrailerNames).append(this.canOffDutyDeferral).append(this.carrier).append(this.carrierUsDotNumber).append(this.isCertified).append(this.certifyTimestamp).append(this.coDriverName).append(this.cycleCan).append(this.cycleUsa).append(this.cargo).append(this.driverEmail).append(this.driverName).append(this.driverPhone).append(this.exceptions).append(this.exceptionRemarks).append(this.fields).append(this.homeOfficeTimeZone).append(this.homeTerminalAddress).append(this.iosOsVersion).append(this.iosSoftwareVersion).append(this.logDate).append(this.isManualLog).append(this.mainOfficeAddress).append(this.useGpsOdometer).append(this.pdfToken).append(this.shippingDocsManifestNo).append(this.shippingDocsShipperCommodity).append(this.startTimeOfDay).append(this.listOfTrailersUsed).append(this.listOfVehiclesUsed).append(this.totalDrivingHours).append(this.totalOffDutyHours).append(this.totalOnDutyNDHours).append(this.totalSleeperHours).append(this.totalWaitingAtWellSiteHours).append(this.userServerId).append(this.userName).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Also returns false for null, since null is never an instance of the class.
        if (!(obj instanceof DriverDaily)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        DriverDaily driverDaily = (DriverDaily) obj;

        // The fields map is appended separately below; the builder stays false once any pair
        // differs.
        EqualsBuilder equalsBuilder = new EqualsBuilder().append(this.androidOsVersion, driverDaily.androidOsVersion).append(this.androidSoftwareVersion, driverDaily.androidSoftwareVersion).append(this.attachedTrailerNames, driverDaily.attachedTrailerNames).append(this.canOffDutyDeferral, driverDaily.canOffDutyDeferral).append(this.carrier, driverDaily.carrier).append(this.carrierUsDotNumber, driverDaily.carrierUsDotNumber).append(this.isCertified, driverDaily.isCertified).append(this.certifyTimestamp, driverDaily.certifyTimestamp).append(this.coDriverName, driverDaily.coDriverName).append(this.cycleCan, driverDaily.cycleCan).append(this.cycleUsa, driverDaily.cycleUsa).append(this.cargo, driverDaily.cargo).append(this.driverEmail, driverDaily.driverEmail).append(this.driverName, driverDaily.driverName).append(this.driverPhone, driverDaily.driverPhone).append(this.exceptions, driverDaily.exceptions).append(this.exceptionRemarks, driverDaily.exceptionRemarks).append(this.homeOfficeTimeZone, driverDaily.homeOfficeTimeZone).append(this.homeTerminalAddress, driverDaily.homeTerminalAddress).append(this.iosOsVersion, driverDaily.iosOsVersion).append(this.iosSoftwareVersion, driverDaily.iosSoftwareVersion).append(this.logDate, driverDaily.logDate).append(this.mainOfficeAddress, driverDaily.mainOfficeAddress).append(this.isManualLog, driverDaily.isManualLog).append(this.pdfToken, driverDaily.pdfToken).append(this.shippingDocsManifestNo, driverDaily.shippingDocsManifestNo).append(this.shippingDocsShipperCommodity, driverDaily.shippingDocsShipperCommodity).append(this.startTimeOfDay, driverDaily.startTimeOfDay).append(this.listOfTrailersUsed, driverDaily.listOfTrailersUsed).append(this.listOfVehiclesUsed, driverDaily.listOfVehiclesUsed).append(this.totalDrivingHours, driverDaily.totalDrivingHours).append(this.totalOffDutyHours, driverDaily.totalOffDutyHours).append(this.totalOnDutyNDHours, driverDaily.totalOnDutyNDHours).append(this.totalSleeperHours, driverDaily.totalSleeperHours).append(this.totalWaitingAtWellSiteHours, driverDaily.totalWaitingAtWellSiteHours).append(this.useGpsOdometer, driverDaily.useGpsOdometer).append(this.userServerId, driverDaily.userServerId).append(this.userName, driverDaily.userName);
        Intrinsics.checkExpressionValueIsNotNull(equalsBuilder, "EqualsBuilder()\n        …end(userName, d.userName)");

        // True only if every pair, the string map included, matched.
        if (equalsBuilder.append(this.fields, driverDaily.fields).isEquals()) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean isEqualTo(Object obj) {
        Intrinsics.checkParameterIsNotNull(obj, "o");
        return !equals(obj);
    }

    // The column setters that the table adapter (DriverDailyAdapter) calls, on the setters above.

    public void setAndroidOsVersion(String value) {
        // Forwards to setTrailer, which writes androidOsVersion.
        setTrailer(value);
    }

    public void setAndroidSoftwareVersion(String value) {
        // Forwards to setStartLocation, which writes androidSoftwareVersion.
        setStartLocation(value);
    }

    public void setAttachedTrailers(List<String> value) {
        // Null is rejected by setNotes; a non-null list turns off the fallback in getNotes.
        setNotes(value);
    }

    public void setCanOffDutyDeferral(DateTime value) {
        setEndTime(value);
    }

    /**
     * Writes the Canadian cycle directly, without the country routing setCycle does.
     */
    public void setCanadaCycle(Cycle value) {
        setHomeCycle(value);
    }

    public void setCarrierUsDotNum(String value) {
        // Forwards to setVehicleId, which writes carrierUsDotNumber.
        setVehicleId(value);
    }

    public void setCertifyTimestamp(DateTime value) {
        setStartDateTime(value);
    }

    public void setCoDriverName(String value) {
        // Forwards to setSignature, which writes coDriverName, not the coDriverNames list.
        setSignature(value);
    }

    public void setDriverEmail(String value) {
        // Forwards to setCarrierName, which writes driverEmail.
        setCarrierName(value);
    }

    public void setDriverPhone(String value) {
        // Forwards to setCoDriver, which writes driverPhone.
        setCoDriver(value);
    }

    public void setExceptionRemarks(String value) {
        // Forwards to setOriginator, which writes exceptionRemarks.
        setOriginator(value);
    }

    public void setHomeTerminalAddress(String value) {
        setLocation(value);
    }

    public void setMainOfficeAddress(String value) {
        // Forwards to setDriverName, which writes mainOfficeAddress.
        setDriverName(value);
    }

    public void setPdfToken(String value) {
        // Forwards to setRuleSet, which writes pdfToken.
        setRuleSet(value);
    }

    public void setShippingDocsManifestNo(String value) {
        // Null is rejected by setPlace, keeping the manifest number non-null.
        setPlace(value);
    }

    public void setStartTimeOfDay(LocalTime value) {
        // Null is rejected by setStartTime.
        setStartTime(value);
    }

    public void setTotalDrivingHours(Duration value) {
        setDriveTime(value);
    }

    public void setTotalOnDutyNdHours(Duration value) {
        // Forwards to setDutyTime, which writes totalOnDutyNDHours.
        setDutyTime(value);
    }

    public void setTotalOffDutyHours(Duration value) {
        setOffDutyTime(value);
    }

    public void setTotalSleeperHours(Duration value) {
        setSleeperTime(value);
    }

    public void setTotalWaitingWellSite(Duration value) {
        // Forwards to setRestBreakTime, which writes totalWaitingAtWellSiteHours.
        setRestBreakTime(value);
    }

    public void setTrailers(List<String> value) {
        // Replaces the used-trailer list that getNotes filters when no attached names are set.
        setLegacyNotes(value);
    }

    public void setTrucks(List<String> value) {
        // Replaces the vehicle list whose first entry getRemarks and getNote return.
        setRemarkList(value);
    }

    public void setUsaCycle(Cycle value) {
        // Writes the US cycle directly, skipping the country check in setCycle.
        setRestartCycle(value);
    }

    public void setUseGpsOdometer(boolean value) {
        // Forwards to setComplete, which writes useGpsOdometer, the flag isCertified reports.
        setComplete(value);
    }

    public long getUserServerId() {
        return userServerId;
    }

    public String getUserName() {
        return userName;
    }

    /** The co-driver names, kept apart from the single co-driver string. */
    private List<String> coDriverNames = new ArrayList<>();

    @Override
    public List<String> getCoDriverNames() {
        // Returns the stored list itself; it is independent of coDriverName.
        return coDriverNames;
    }

    @Override
    public void setCoDriverNames(List<String> coDriverNames) {
        // Keeps the caller's list by reference, and null is accepted here.
        this.coDriverNames = coDriverNames;
    }

    /** The day's note: its remark (getRemarks). */
    @Override
    public String getNote() {
        // Yields the first vehicle entry or an empty string, not driverName.
        return getRemarks();
    }

    /** Reads what setRemark writes. */
    public String getRemark() {
        // Same field getRuleSet returns.
        return driverName;
    }

    /** Reads what setLocation writes. */
    public String getLocation() {
        // Same field getLabelText returns.
        return homeTerminalAddress;
    }
}
