/*
 * Records a DiagMissing malfunction when required fields of one driver history record are empty.
 * The constructor builds a list of checks against that history. Date-time and UserName checks are
 * always added, and a location check is added only if a minute has passed since the session's last
 * sync. Engine hours, odometer and VIN checks are added only when the device preferences list them
 * as required vars. matches runs the checks, ignoring the bus data, and collects the labels of
 * failing ones, which getDescription joins into the event text.
 */
package com.solnonia.vtlib.compliance_tests;

import android.text.TextUtils;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.connection.VehicleDataField;

import java.util.ArrayList;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class MissingFieldsTest extends ComplianceTest {
    /**
     * Filled once in the constructor, and every entry reads the history captured there.
     */
    private final ArrayList<MissingFieldsTest.Check> checks = new ArrayList();
    /**
     * matches appends labels here in check order, and getDescription joins them.
     */
    private final ArrayList<String> missingFields = new ArrayList();

    @Override
    protected String getDescription() {
        // Example: with the DateTime and Location checks failing, the text is "Missing: DateTime,
        // Location".
        return "Missing: " + TextUtils.join((CharSequence) ", ", (Iterable) this.missingFields);
    }

    @Override
    protected boolean shouldRecord() {
        // Recording also needs the engine running, a driver who is not exempt, and no open MalRecord
        // malfunction for this vehicle.
        return super.shouldRecord() && this.isEngineRunning() && !this.getUserPreferenceUtil().isGpsOn() && !this.getMalfunctionDbHelper().hasOpenByType(this.getSavedTimestamp().longValue(), EventType.MalRecord);
    }

    @Override
    protected boolean matches(VbusData vbusData) {
        boolean missingFound = false;

        // All checks run even after one fails, so every missing label is collected. A
        // LocationCheck hit also updates the session's last sync as a side effect.
        for (Check check : this.checks) {
            if (check.isMissing()) {
                missingFound = true;
                this.missingFields.add(check.getLabel());
            }
        }

        return missingFound;
    }

    public MissingFieldsTest(IDriverHistory history, IUserSession userSession, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs) {
        super(userSession, EventType.DiagMissing, eldMalfunctionDbHelper, devicePrefs);
        this.checks.add(new MissingFieldsTest.DateTimeCheck(history));
        this.checks.add(new MissingFieldsTest.UserNameCheck(history));
        // The location is checked at most once a minute
        DateTime nextLocationCheck = userSession.getLastSync().plusMinutes(1);
        if (nextLocationCheck.isBeforeNow()) {
            this.checks.add(new MissingFieldsTest.LocationCheck(history, this.getSavedTimestamp(), eldMalfunctionDbHelper, userSession));
        }

        // The required vars decide which vehicle-derived fields are checked. With none of them
        // listed, only the DateTime and UserName checks run, plus the location check if one was
        // added.
        Set<VehicleDataField> requiredVars = devicePrefs.getRequiredVars();
        if (VehicleDataField.Companion.containsEngineHours(requiredVars)) {
            this.checks.add(new MissingFieldsTest.EngineHoursCheck(history));
        }

        if (VehicleDataField.Companion.containsOdometer(requiredVars)) {
            this.checks.add(new MissingFieldsTest.OdometerCheck(history));
        }

        if (VehicleDataField.Companion.containsVin(requiredVars)) {
            this.checks.add(new MissingFieldsTest.VinCheck(history));
        }

    }

    private abstract static class Check {
        public abstract boolean isMissing();

        public abstract String getLabel();
    }

    private static final class VinCheck extends Check {
        private final IDriverHistory history;

        @Override
        public boolean isMissing() {
            // Reads the history's vehicle name, and TextUtils.isEmpty treats both null and an
            // empty string as missing.
            return TextUtils.isEmpty(this.history.getVehicleName());
        }

        @Override
        public String getLabel() {
            return "Vin";
        }

        public VinCheck(IDriverHistory history) {
            super();

            this.history = history;
        }
    }

    private static final class OdometerCheck extends Check {
        private final IDriverHistory history;

        // Records entered by the driver or by an edit request are not checked
        @Override
        public boolean isMissing() {
            // For records of any other origin, an accuracy of exactly 0.0 counts as missing
            // odometer data.
            return this.history.getRecordOrigin() != RecordOrigin.Driver &&
                    this.history.getRecordOrigin() != RecordOrigin.EditRequest &&
                    this.history.getAccuracy() == 0.0D;
        }

        @Override
        public String getLabel() {
            return "Odometer";
        }

        public OdometerCheck(IDriverHistory history) {
            super();

            this.history = history;
        }
    }

    private static final class EngineHoursCheck extends Check {
        private final IDriverHistory history;

        // Records entered by the driver or by an edit request are not checked
        @Override
        public boolean isMissing() {
            // A null engine duration and a zero duration are both treated as missing.
            return this.history.getRecordOrigin() != RecordOrigin.Driver &&
                    this.history.getRecordOrigin() != RecordOrigin.EditRequest &&
                    (this.history.getDuration() == null ||
                            this.history.getDuration().isEqual(Duration.ZERO));
        }

        @Override
        public String getLabel() {
            return "EngineHours";
        }

        public EngineHoursCheck(IDriverHistory history) {
            super();

            this.history = history;
        }
    }

    private static final class UserNameCheck extends Check {
        private final IDriverHistory history;

        @Override
        public boolean isMissing() {
            // Reads the history's location code, and null or empty counts as missing.
            return TextUtils.isEmpty(this.history.getLocationCode());
        }

        @Override
        public String getLabel() {
            return "UserName";
        }

        public UserNameCheck(IDriverHistory history) {
            super();

            this.history = history;
        }
    }

    private static final class LocationCheck extends Check {
        private final IDriverHistory history;
        private final Long malfunctionTimestamp;
        private final MalfunctionTable eldMalfunctionDbHelper;
        private final IUserSession userSession;

        // Missing only when no position malfunction is open; a hit is remembered in the session
        @Override
        public boolean isMissing() {
            // The open-MalPos lookup comes first and short-circuits. While a position malfunction
            // is open, the carrier field is not read and the check passes.
            boolean missing = !this.eldMalfunctionDbHelper.hasOpenByType(this.malfunctionTimestamp.longValue(), EventType.MalPos) && TextUtils.isEmpty(this.history.getCarrier());
            if (missing) {
                DateTime now = DateTime.now();
                // Setting last sync to now means a MissingFieldsTest built within the next minute
                // leaves out the location check.
                this.userSession.setLastSync(now);
            }

            return missing;
        }

        @Override
        public String getLabel() {
            return "Location";
        }

        public LocationCheck(IDriverHistory history, Long malfunctionTimestamp, MalfunctionTable eldMalfunctionDbHelper, IUserSession userSession) {
            super();

            this.history = history;
            this.malfunctionTimestamp = malfunctionTimestamp;
            this.eldMalfunctionDbHelper = eldMalfunctionDbHelper;
            this.userSession = userSession;
        }
    }

    private static final class DateTimeCheck extends Check {
        private final IDriverHistory history;

        @Override
        public boolean isMissing() {
            // An updatedAt of zero epoch millis is treated the same as having no timestamp.
            return this.history.getUpdatedAt() == null || this.history.getUpdatedAt().getMillis() == 0L;
        }

        @Override
        public String getLabel() {
            return "DateTime";
        }

        public DateTimeCheck(IDriverHistory history) {
            super();

            this.history = history;
        }
    }
}
