/*
 * Carries the values of one driver report, which are set through the nested Builder's chained
 * with* calls and copied into final fields by build(). No field is checked or defaulted: anything
 * not set stays null, and exempt stays false. Lists and sets keep the same references the builder
 * received, and the getters hand those references out unchanged. ReportWriter sorts the HOS event
 * and history lists in place and numbers users and assets in set iteration order, so it reads and
 * changes exactly what the caller supplied.
 */
package com.solnonia.report;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUser;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Contains the values in a Driver Report.
 */
public class DriverReport {

    /**
     * Written on the fourth header line; the second header line instead takes its names from the
     * user whose updated-millis value matches the first asset id found among the events.
     */
    private final String firstName;
    private final String lastName;
    private final String licenseNumber;
    private final String licenseState;
    private final DateTime reportDate;
    private final String carrierName;
    private final String eldIdentifier;
    private final String eldSerialNumber;
    /**
     * ReportWriter derives the file name's serial and checksum from this code, so it must be
     * non-null when getFileName is called.
     */
    private final String eldVersionCode;
    private final String displayName;
    private final String vehicleName;
    private final String homeTerminal;
    private final String mainOffice;
    private final String fileComment;
    /**
     * Iteration order fixes the 1-based CMV numbers that ReportWriter writes and later reads back
     * by position, so the set must not change between rendering steps.
     */
    private final Set<IAsset> assets;
    private final Set<IUser> users;
    /**
     * A primitive, so it is false when withExempt is never called.
     */
    private final boolean exempt;
    private final String dataDiagnostic;
    private final String vehicleId;
    private final String tripId;
    private final String eldSync;
    /**
     * Must be set before rendering; it is printed with the pattern HHmmss.
     */
    private final LocalTime timeOfDay;
    private final List<IDriverHos> driverHosEvents;
    /**
     * Shifts every timestamp in the output and gives the whole-hour offset written in the header.
     */
    private final DateTimeZone timeZone;
    /**
     * Joined with spaces in the header after dropping entries equal to "None"; it must be non-null
     * when the report is rendered.
     */
    private final List<String> carrierList;
    /**
     * Sorted in place by ReportWriter's constructor, newest update first.
     */
    private final List<IDriverHistory> driverHistories;

    /**
     * Copies references only, so later with* calls on the same builder do not affect a report
     * already built.
     */
    private DriverReport(Builder b) {
        firstName = b.firstName;
        lastName = b.lastName;
        licenseNumber = b.licenseNumber;
        licenseState = b.licenseState;
        reportDate = b.reportDate;
        carrierName = b.carrierName;
        carrierList = b.carrierList;
        eldIdentifier = b.eldIdentifier;
        eldSerialNumber = b.eldSerialNumber;
        eldVersionCode = b.eldVersionCode;
        vehicleName = b.vehicleName;
        displayName = b.displayName;
        homeTerminal = b.homeTerminal;
        mainOffice = b.mainOffice;
        fileComment = b.fileComment;
        assets = b.assets;
        users = b.users;
        exempt = b.exempt;
        dataDiagnostic = b.dataDiagnostic;
        vehicleId = b.vehicleId;
        tripId = b.tripId;
        eldSync = b.eldSync;
        timeOfDay = b.timeOfDay;
        timeZone = b.timeZone;
        driverHosEvents = b.driverHosEvents;
        driverHistories = b.driverHistories;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getLicenseState() {
        return licenseState;
    }

    public DateTime getReportDate() {
        return reportDate;
    }

    public String getEldSerialNumber() {
        return eldSerialNumber;
    }

    /**
     * Returns the stored list itself, so changes made through it, including ReportWriter's sort,
     * are seen by every holder of this report.
     */
    public List<IDriverHos> getDriverHosEvents() {
        return driverHosEvents;
    }

    public String getEldIdentifier() {
        return eldIdentifier;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public String getEldVersionCode() {
        return eldVersionCode;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHomeTerminal() {
        return homeTerminal;
    }

    public String getMainOffice() {
        return mainOffice;
    }

    public String getFileComment() {
        return fileComment;
    }

    public Set<IAsset> getAssets() {
        return assets;
    }

    public boolean isExempt() {
        return exempt;
    }

    public String getDataDiagnostic() {
        return dataDiagnostic;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getTripId() {
        return tripId;
    }

    public String getEldSync() {
        return eldSync;
    }

    public LocalTime getTimeOfDay() {
        return timeOfDay;
    }

    public DateTimeZone getTimeZone() {
        return timeZone;
    }

    public List<String> getCarrierList() {
        return carrierList;
    }

    public List<IDriverHistory> getDriverHistories() {
        return driverHistories;
    }

    public Set<IUser> getUsers() {
        return users;
    }

    /**
     * Each with* method stores its argument and returns this builder. Calls therefore chain in any
     * order, and a later call for the same field replaces the earlier value.
     */
    public static class Builder {

        private String firstName;
        private String lastName;
        private String licenseNumber;
        private String licenseState;
        private DateTime reportDate;
        private String eldSerialNumber;
        private List<IDriverHos> driverHosEvents;
        private String eldIdentifier;
        private String carrierName;
        private String displayName;
        private String vehicleName;
        private String eldVersionCode;
        private String homeTerminal;
        private String mainOffice;
        private String fileComment;
        private Set<IAsset> assets;
        private Set<IUser> users;
        private boolean exempt;
        private String dataDiagnostic;
        private String vehicleId;
        private String tripId;
        private String eldSync;
        private LocalTime timeOfDay;
        private DateTimeZone timeZone;
        private List<String> carrierList;
        private List<IDriverHistory> driverHistories;

        public Builder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder withLicenseNumber(String licenseNumber) {
            this.licenseNumber = licenseNumber;
            return this;
        }

        public Builder withLicenseState(String licenseState) {
            this.licenseState = licenseState;
            return this;
        }

        public Builder withReportDate(DateTime reportDate) {
            this.reportDate = reportDate;
            return this;
        }

        public Builder withEldSerialNumber(String eldSerialNumber) {
            this.eldSerialNumber = eldSerialNumber;
            return this;
        }

        /**
         * The list must be mutable, because ReportWriter sorts it in place and Collections.sort
         * throws UnsupportedOperationException on an unmodifiable list.
         */
        public Builder withDriverHosEvents(List<IDriverHos> driveHosEvents) {
            this.driverHosEvents = driveHosEvents;
            return this;
        }

        public Builder withEldIdentifier(String eldIdentifier) {
            this.eldIdentifier = eldIdentifier;
            return this;
        }

        public Builder withCarrierName(String carrierName) {
            this.carrierName = carrierName;
            return this;
        }

        public Builder withEldVersionCode(String eldVersionCode) {
            this.eldVersionCode = eldVersionCode;
            return this;
        }

        public Builder withDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder withVehicleName(String vehicleName) {
            this.vehicleName = vehicleName;
            return this;
        }

        public Builder withHomeTerminal(String homeTerminal) {
            this.homeTerminal = homeTerminal;
            return this;
        }

        public Builder withMainOffice(String mainOffice) {
            this.mainOffice = mainOffice;
            return this;
        }

        public Builder withFileComment(String fileComment) {
            this.fileComment = fileComment;
            return this;
        }

        /**
         * The set is not copied. ReportWriter reads assets by position, so with an empty set a
         * power-up event fails when it looks up asset 1.
         */
        public Builder withAssets(Set<IAsset> assets) {
            this.assets = assets;
            return this;
        }

        /**
         * Takes a Boolean and unboxes it into the primitive field, so passing null throws
         * NullPointerException.
         */
        public Builder withExempt(Boolean exempt) {
            this.exempt = exempt;
            return this;
        }

        public Builder withDataDiagnostic(String dataDiagnostic) {
            this.dataDiagnostic = dataDiagnostic;
            return this;
        }

        public Builder withVehicleId(String vehicleId) {
            this.vehicleId = vehicleId;
            return this;
        }

        public Builder withEldSync(String eldSync) {
            this.eldSync = eldSync;
            return this;
        }

        public Builder withTimeOfDay(LocalTime timeOfDay) {
            this.timeOfDay = timeOfDay;
            return this;
        }

        public Builder withTimeZone(DateTimeZone timeZone) {
            this.timeZone = timeZone;
            return this;
        }

        public Builder withCarrierList(List<String> carrierList) {
            this.carrierList = carrierList;
            return this;
        }

        /**
         * Same rule as withDriverHosEvents: the list is sorted in place when a ReportWriter is
         * created.
         */
        public Builder withDriverHistories(List<IDriverHistory> driverHistories) {
            this.driverHistories = driverHistories;
            return this;
        }

        /**
         * Users are numbered in this set's iteration order, starting at 1.
         */
        public Builder withUsers(Set<IUser> users) {
            this.users = users;
            return this;
        }

        /**
         * Can be called repeatedly; every report built shares this builder's collection
         * references.
         */
        public DriverReport build() {
            return new DriverReport(this);
        }
    }
}
