/*
 * Models the delivery cycle as an enum where each constant names its successor, whether the truck
 * is stationary and whether it may advance automatically. Starting from OSV the order runs DLI,
 * ISV, LDS, TJB, AJB, POU, WSH, TPL, IYD and then back to LDS, so after login the load loop
 * repeats. resolve asks getViolation for a human-readable reason not to move on, and a null reason
 * lets advance persist the successor through CommandAlkonPreferences. Violation messages are
 * formatted with the label of the state being entered, taken from getNext.
 */
package com.solnonia.hvat.commandalkon.state;

import android.content.Context;
import android.database.Cursor;

import com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences;
import com.vividsolutions.jts.geom.Point;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.services.location.GeoUtils;
import com.solnonia.vtlib.sync2.RequestType;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public enum CommandAlkonState {
    DLI("Driver Log In") {
        @Override
        public CommandAlkonState getNext() {
            return ISV;
        }

        @Override
        public boolean isStationary() {
            return true;
        }

        @Override
        public boolean requiresValidation() {
            return true;
        }

        // Passes only when a valid GPS fix lies inside at least one zone read from the content
        // provider. With no zones, no fact or an invalid fix, the loop is skipped and the
        // incorrect-plant message comes back, formatted with the ISV label.
        @Override
        public String getViolation(IUserSession userSession) {
            Context context = VtApplication.instance;

            Fact fact = VtApplication.instance.getAppComponent().getDeviceUtil().getFact();
            Cursor cursor = context.getContentResolver().query(VtContract.Zone2.CONTENT_URI, null, null, null, null);
            List<Zone> zoneList = VtApplication.instance.getAppComponent().getSessionDao().readListAndClose(cursor);

            // The current position has to lie within one of the known zones
            if (fact != null && !fact.isInvalidGps()) {
                // The cast assumes the fact's position is a JTS Point; its X and Y are handed to
                // containsPoint in that order.
                Point latLng = (Point) fact.getPosition();

                for (Zone z : zoneList) {
                    if (GeoUtils.containsPoint(latLng.getX(), latLng.getY(), z)) {
                        return null;
                    }
                }
            }

            return String.format(context.getString(R.string.error_incorrect_plant), getNext().getLabel());
        }
    },
    ISV("In Service") {
        @Override
        public CommandAlkonState getNext() {
            return LDS;
        }

        @Override
        public boolean isStationary() {
            return true;
        }

        @Override
        public boolean requiresValidation() {
            return false;
        }

        // Requires an active work order, but since requiresValidation is false here, resolve never
        // calls this method and ISV does not advance automatically.
        @Override
        public String getViolation(IUserSession userSession) {
            WorkOrder activeWO = VtApplication.instance.getAppComponent().getWorkOrderUtil().getActiveWorkOrder(userSession.getPreferenceUtil());

            if (activeWO == null) {
                return String.format(VtApplication.instance.getString(R.string.error_active_ticket_required), getNext().getLabel());
            }
            return null;
        }
    },
    LDS("Loading") {
        @Override
        public CommandAlkonState getNext() {
            return TJB;
        }

        @Override
        public boolean isStationary() {
            return false;
        }

        @Override
        public boolean requiresValidation() {
            return true;
        }

        // Checks in order an active work order, a valid GPS fix and then a fromPlant zone on that
        // order; the first failure decides which message is returned, each formatted with the TJB
        // label.
        @Override
        public String getViolation(IUserSession userSession) {
            IUserPreferenceUtil userPreferenceUtil = userSession.getPreferenceUtil();

            WorkOrder activeWO = VtApplication.instance.getAppComponent().getWorkOrderUtil().getActiveWorkOrder(userPreferenceUtil);
            Fact fact = VtApplication.instance.getAppComponent().getDeviceUtil().getFact();

            String ERROR_LOCATION_CURRENTLY_UNKNOWN = VtApplication.instance.getString(R.string.error_location_currently_unknown);
            String ERROR_NO_UNKNOWN_PLANT = VtApplication.instance.getString(R.string.error_unknown_plant_for_work_order);
            String ERROR_ACTIVE_TICKET = VtApplication.instance.getString(R.string.error_active_ticket_required);

            if (activeWO == null) {
                return String.format(ERROR_ACTIVE_TICKET, getNext().getLabel());
            }

            if (fact == null || fact.isInvalidGps()) {
                return String.format(ERROR_LOCATION_CURRENTLY_UNKNOWN, getNext().getLabel());
            } else {
                Zone fromPlant = VtApplication.instance.getAppComponent().getWorkOrderUtil().getZone(activeWO, "fromPlant");
                if (fromPlant == null) {
                    return String.format(ERROR_NO_UNKNOWN_PLANT, getNext().getLabel());
                }

                Point latLng = (Point) fact.getPosition();
                if (GeoUtils.containsPoint(latLng.getX(), latLng.getY(), fromPlant)) {
                    return String.format(ERROR_LOCATION_CURRENTLY_UNKNOWN, getNext().getLabel());
                }

                return null;
            }
        }
    },
    TJB("To Job") {
        @Override
        public CommandAlkonState getNext() {
            return AJB;
        }

        @Override
        public boolean isStationary() {
            return false;
        }

        @Override
        public boolean requiresValidation() {
            return true;
        }

        // Needs an active work order and a valid fix, then compares the distance to the work order
        // against 1000 metres. For example 1500 m gives the distance message with 1000 and the AJB
        // label, while 800 m or exactly 1000 m returns null and lets the truck move to AJB.
        @Override
        public String getViolation(IUserSession userSession) {
            IUserPreferenceUtil userPreferenceUtil = userSession.getPreferenceUtil();

            WorkOrder activeWO = VtApplication.instance.getAppComponent().getWorkOrderUtil().getActiveWorkOrder(userPreferenceUtil);
            Fact fact = VtApplication.instance.getAppComponent().getDeviceUtil().getFact();

            String ERROR_LOCATION_CURRENTLY_UNKNOWN = VtApplication.instance.getString(R.string.error_location_currently_unknown);
            String ERROR_ACTIVE_TICKET = VtApplication.instance.getString(R.string.error_active_ticket_required);
            String ERROR_DISTANCE_FROM_WORK_ORDER = VtApplication.instance.getString(R.string.error_current_location_at_work_order_distance);
            final int WORK_ORDER_FRIENDLY_DISTANCE_METERS = 1000;

            if (activeWO == null) {
                return String.format(ERROR_ACTIVE_TICKET, getNext().getLabel());
            }

            if (fact == null || fact.isInvalidGps()) {
                return String.format(ERROR_LOCATION_CURRENTLY_UNKNOWN, getNext().getLabel());
            } else {
                float distanceFromWorkOrder = VtApplication.instance.getAppComponent().getWorkOrderUtil().getDistance(activeWO, fact);
                if (distanceFromWorkOrder > WORK_ORDER_FRIENDLY_DISTANCE_METERS) {
                    // The format string takes the threshold first and the next state's label
                    // second.
                    return String.format(ERROR_DISTANCE_FROM_WORK_ORDER, WORK_ORDER_FRIENDLY_DISTANCE_METERS, getNext().getLabel());
                }

                return null;
            }
        }
    },
    /**
     * Neither AJB nor POU validates, so resolve returns them unchanged and the service moves past
     * them only when given an explicit target state.
     */
    AJB("On Job") {
        @Override
        public CommandAlkonState getNext() {
            return POU;
        }

        @Override
        public boolean isStationary() {
            return false;
        }

        @Override
        public boolean requiresValidation() {
            return false;
        }
    },
    POU("Pour") {
        @Override
        public CommandAlkonState getNext() {
            return WSH;
        }

        @Override
        public boolean isStationary() {
            return false;
        }

        @Override
        public boolean requiresValidation() {
            return false;
        }
    },
    WSH("Wash") {
        @Override
        public CommandAlkonState getNext() {
            return TPL;
        }

        @Override
        public boolean isStationary() {
            return false;
        }

        @Override
        public boolean requiresValidation() {
            return true;
        }

        // The reverse of the TJB check: the truck must be at least 1200 metres from the work
        // order. At 500 m the left-distance message comes back with 1200 and the TPL label; at
        // 1200 m or more null is returned.
        @Override
        public String getViolation(IUserSession userSession) {
            final String ERROR_CURRENT_LOCATION_LEFT_WORK_ORDER_DISTANCE = VtApplication.instance.getString(R.string.error_current_location_left_work_order_distance);
            final String ERROR_LOCATION_CURRENTLY_UNKNOWN = VtApplication.instance.getString(R.string.error_location_currently_unknown);
            final String ERROR_ACTIVE_TICKET = VtApplication.instance.getString(R.string.error_active_ticket_required);

            final int LEFT_WORK_ORDER_FRIENDLY_DISTANCE_METERS = 1200;

            IUserPreferenceUtil userPreferenceUtil = userSession.getPreferenceUtil();

            WorkOrder activeWO = VtApplication.instance.getAppComponent().getWorkOrderUtil().getActiveWorkOrder(userPreferenceUtil);
            Fact fact = VtApplication.instance.getAppComponent().getDeviceUtil().getFact();

            if (activeWO == null) {
                return String.format(ERROR_ACTIVE_TICKET, getNext().getLabel());
            }

            if (fact == null || fact.isInvalidGps()) {
                return String.format(ERROR_LOCATION_CURRENTLY_UNKNOWN, getNext().getLabel());
            } else {
                float distanceFromWorkOrder = VtApplication.instance.getAppComponent().getWorkOrderUtil().getDistance(activeWO, fact);
                // A negative distance fails the lower bound and is treated as no violation.
                if (distanceFromWorkOrder >= 0 && distanceFromWorkOrder < LEFT_WORK_ORDER_FRIENDLY_DISTANCE_METERS) {
                    return String.format(ERROR_CURRENT_LOCATION_LEFT_WORK_ORDER_DISTANCE, LEFT_WORK_ORDER_FRIENDLY_DISTANCE_METERS, getNext().getLabel());
                }

                return null;
            }
        }
    },
    TPL("To Plant") {
        @Override
        public CommandAlkonState getNext() {
            return IYD;
        }

        @Override
        public boolean isStationary() {
            return false;
        }

        @Override
        public boolean requiresValidation() {
            return true;
        }

        // Passes only when the valid fix lies inside the work order's toPlant zone, which the
        // local named fromPlant holds. A missing order, fix or zone each yields its own message
        // with the IYD label.
        @Override
        public String getViolation(IUserSession userSession) {
            final String errorUnknownPlantForWorkOrder = VtApplication.instance.getString(R.string.error_unknown_plant_for_work_order);
            final String errorLocationCurrentlyUnknown = VtApplication.instance.getString(R.string.error_location_currently_unknown);
            final String errorCurrentLocationNotWithinGeofence = VtApplication.instance.getString(R.string.error_current_location_not_within_geofence);

            IUserPreferenceUtil userPreferenceUtil = userSession.getPreferenceUtil();

            WorkOrder activeWO = VtApplication.instance.getAppComponent().getWorkOrderUtil().getActiveWorkOrder(userPreferenceUtil);
            Fact fact = VtApplication.instance.getAppComponent().getDeviceUtil().getFact();

            if (activeWO == null) {
                return String.format(VtApplication.instance.getString(R.string.error_active_ticket_required), getNext().getLabel());
            }

            if (fact == null || fact.isInvalidGps()) {
                return String.format(errorLocationCurrentlyUnknown, getNext().getLabel());
            } else {
                Zone fromPlant = VtApplication.instance.getAppComponent().getWorkOrderUtil().getZone(activeWO, "toPlant");
                if (fromPlant == null) {
                    return String.format(errorUnknownPlantForWorkOrder, getNext().getLabel());
                }

                Point latLng = (Point) fact.getPosition();
                if (!GeoUtils.containsPoint(latLng.getX(), latLng.getY(), fromPlant)) {
                    return String.format(errorCurrentLocationNotWithinGeofence, getNext().getLabel());
                }

                return null;
            }
        }

        // Before the base advance persists IYD, closes out the active work order: stop and sync
        // times are stamped, total time worked is the span from the recorded start to that stop,
        // and the order is marked DIRTY, saved through the provider and queued for an incremental
        // sync. With no active work order the state still advances.
        @Override
        public CommandAlkonState advance(IUserSession userSession) {
            IUserPreferenceUtil userPrefUtil = userSession.getPreferenceUtil();
            AppComponent appComponent = VtApplication.instance.getAppComponent();
            WorkOrder workOrder = appComponent.getWorkOrderUtil().getActiveWorkOrder(userPrefUtil);
            // Close the active work order and sync it before moving on
            if (workOrder != null) {
                workOrder.setActualStopTime(DateTime.now());
                // Stop and sync times come from two separate now() calls, so they can differ by a
                // few milliseconds.
                workOrder.setSyncTime(DateTime.now());
                // Reads back the stop time just set, so the duration ends exactly there; a start
                // of 08:00 and a stop of 09:30 give 90 minutes.
                Duration duration = new Duration(workOrder.getActualStartTime(), workOrder.getActualStopTime());
                workOrder.setTotalTimeWorked(duration);
                workOrder.setRestState(RestState.DIRTY);

                appComponent.getWorkOrderProvider().update(workOrder);
                appComponent.getSyncHelper().requestWorkOrderSync(RequestType.INCREMENTAL_SYNC, userSession);
            }

            return super.advance(userSession);
        }
    },
    IYD("At Plant") {
        @Override
        public CommandAlkonState getNext() {
            // Loops back to LDS rather than DLI, so each later load repeats LDS through IYD.
            return LDS;
        }

        @Override
        public boolean isStationary() {
            return true;
        }

        @Override
        public boolean requiresValidation() {
            return false;
        }

        // As with ISV, resolve never reaches this check because requiresValidation is false.
        @Override
        public String getViolation(IUserSession userSession) {
            WorkOrder activeWO = VtApplication.instance.getAppComponent().getWorkOrderUtil().getActiveWorkOrder(userSession.getPreferenceUtil());

            if (activeWO == null) {
                return String.format(VtApplication.instance.getString(R.string.error_active_ticket_required), getNext().getLabel());
            }
            return null;
        }
    },
    /**
     * OSV is the default stored state; it never validates, so resolve keeps it and reaching DLI
     * needs an explicit target.
     */
    OSV("Out of Service") {
        @Override
        public CommandAlkonState getNext() {
            return DLI;
        }

        @Override
        public boolean isStationary() {
            return true;
        }

        @Override
        public boolean requiresValidation() {
            return false;
        }
    };


    /**
     * Display label, used to fill violation messages for the state being entered.
     */
    private String label;

    CommandAlkonState(String label) {
        this.label = label;
    }

    public abstract CommandAlkonState getNext();

    public String getLabel() {
        return label;
    }

    /**
     * Fixed per state: true for DLI, ISV, IYD and OSV, false for the rest.
     */
    public abstract boolean isStationary();

    /**
     * Writes the successor to preferences before returning it and performs no validation itself;
     * TPL overrides this to close its work order first.
     */
    public CommandAlkonState advance(IUserSession userSession) {
        CommandAlkonState next = getNext();
        persistState(userSession, next);
        return next;
    }

    /**
     * Default for states without a check: no violation.
     */
    public String getViolation(IUserSession userSession) {
        return null;
    }

    public abstract boolean requiresValidation();

    // Advances only when this state is validated automatically and no violation is found
    public CommandAlkonState resolve(IUserSession userSession) {
        if (requiresValidation()) {
            String violation = getViolation(userSession);
            // A non-null violation string is discarded here and the state is simply kept; TJB at
            // 1500 m from its work order stays TJB.
            if (violation == null) {
                return advance(userSession);
            }
        }

        return this;
    }

    /**
     * Uses the application instance as the context for the preferences singleton.
     */
    private void persistState(IUserSession userSession, CommandAlkonState nextState) {
        CommandAlkonPreferences.getInstance(VtApplication.instance).setCurrentState(nextState);
    }
}
