/*
 * Publishes hours-of-service state to other apps as broadcasts. Each send method builds an Intent
 * with its own action string and copies model values into extras with fixed keys; times and
 * durations go out as toString text and enums by name. The intent is then sent through the
 * application context. The methods share only the context, asset repository and preferences
 * captured at construction, so they can be called in any order. sendVbusDataUpdate is the only one
 * that reads the repository, the preferences and the app state's last location.
 */
package com.solnonia.hos_integration.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDriverWarning;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.gps.AddressResolver;
import com.solnonia.vtlib.services.service_violation.ResetWindow;
import com.solnonia.vtlib.util.AssetRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class IntegrationPointsPublisher {

    private final Context appContext;
    private final AssetRepository equipmentUtil;
    private final AppPreferences devicePrefs;

    public IntegrationPointsPublisher(
            Context context,
            AssetRepository equipmentUtil,
            AppPreferences devicePrefs
    ) {
        // The application context is kept instead of the caller's context, so an Activity passed
        // in is not held by this object.
        this.appContext = context.getApplicationContext();
        this.equipmentUtil = equipmentUtil;
        this.devicePrefs = devicePrefs;
    }

    public void sendDriverHistoryUpdate(IDriverHistory dh) {
        Intent intent = new Intent("com.solnonia.intent.action.HOS_DRIVER_HISTORY_UPDATE");

        intent.putExtra("HOS_EXTRA_DH_DISTANCE_LAST_GPS_KM", dh.getDistanceLastGpsKm());
        // Engine hours and event time are sent as text, while distance and odometer are put as
        // their own values, so a receiver must read each key with the matching getter.
        intent.putExtra("HOS_EXTRA_DH_ENGINE_HOURS", dh.getEngineHours().toString());
        intent.putExtra("HOS_EXTRA_DH_EVENT_TYPE", dh.getEventType().name());
        intent.putExtra("HOS_EXTRA_DH_EVENT_TIME", dh.getEventTime().toString());
        intent.putExtra("HOS_EXTRA_DH_NOTES", dh.getNote());
        intent.putExtra("HOS_EXTRA_DH_ODOMETER_KM", dh.getOdometerKm());
        intent.putExtra("HOS_EXTRA_DH_USERNAME", dh.getUsername());
        intent.putExtra("HOS_EXTRA_DH_VIN", dh.getVin());

        appContext.sendBroadcast(intent);
    }

    public void sendDriverStatusUpdate(
            Duration availableUntil70Hour,
            Duration availableUntil11Hour,
            Duration workShiftAvailableUntil,
            Duration cycleLimit,
            Duration driveLimit,
            Duration shiftLimit,
            IDriverDaily selectedDriverDaily,
            ResetWindow resetWindow,
            DateTime dateTime,
            IDriverHos dh,
            IUserSession userSession
    ) {
        // The algorithm supplies both the country for the drive-limit rule check and the drive
        // window used below.
        IHosAlgorithm algorithm = userSession.getHosAlgorithm();

        Intent intent = new Intent("com.solnonia.intent.action.HOS_DRIVER_STATUS_UPDATE");

        intent.putExtra("HOS_EXTRA_DS_USERNAME", userSession.getUser().getUsername());
        intent.putExtra("HOS_EXTRA_DS_EVENT_TIME", dh.getEventTime().toString());
        intent.putExtra("HOS_EXTRA_DS_EVENT_TYPE", dh.getEventType().name());

        // The 70-hour figure fills AVAILABLE_CYCLE, the work-shift figure fills AVAILABLE_SHIFT
        // and the 11-hour figure fills AVAILABLE_DRIVE. Joda durations print in ISO-8601 form,
        // e.g. one hour is PT3600S.
        intent.putExtra("HOS_EXTRA_DS_AVAILABLE_CYCLE", availableUntil70Hour.toString());
        intent.putExtra("HOS_EXTRA_DS_AVAILABLE_SHIFT", workShiftAvailableUntil.toString());
        intent.putExtra("HOS_EXTRA_DS_AVAILABLE_DRIVE", availableUntil11Hour.toString());
        intent.putExtra("HOS_EXTRA_DS_CYCLE_LIMIT", cycleLimit.toString());
        intent.putExtra("HOS_EXTRA_DS_DRIVE_LIMIT", driveLimit.toString());
        intent.putExtra("HOS_EXTRA_DS_SHIFT_LIMIT", shiftLimit.toString());

        // Personal conveyance wins when both flags are set; when neither is set, the subtype key
        // is left out rather than sent empty.
        if (dh.isPersonalConveyance()) {
            intent.putExtra("HOS_EXTRA_DS_EVENT_SUBTYPE", EventType.PersonalUse.name());
        } else if (dh.isWorkActivity()) {
            intent.putExtra("HOS_EXTRA_DS_EVENT_SUBTYPE", EventType.YardMoves.name());
        }

        // Both break keys are sent only when the rules allow a drive limit for this country and
        // daily log; otherwise neither key is present.
        boolean isDriveLimitAvailable = HosExceptionRules.INSTANCE.isDriveLimitAvailable(algorithm.getCountry(), selectedDriverDaily);
        if (isDriveLimitAvailable) {
            TriSpan dwInfo = algorithm.getDriveWindow(dateTime);
            // Comparing with Duration.ZERO keeps the time left to a break from being reported as
            // negative, e.g. an overrun window is sent as PT0S.
            Duration availableUntilBreak = TimeUtils.INSTANCE.maxDuration(dwInfo.left, Duration.ZERO);
            intent.putExtra("HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK", availableUntilBreak.toString());
            intent.putExtra("HOS_EXTRA_DS_BREAK_LIMIT", dwInfo.limit.toString());
        }

        // The reset time and reset duration are sent on every status update, whatever the break
        // check above decided.
        intent.putExtra("HOS_EXTRA_DS_GAIN_TIME_WHEN", resetWindow.getResetTime().toString());
        intent.putExtra("HOS_EXTRA_DS_GAIN_TIME_HOW_MUCH", resetWindow.getResetDuration().toString());

        appContext.sendBroadcast(intent);
    }

    public void sendLoginDetails(IUserSession userSession) {
        Intent intent = new Intent("com.solnonia.intent.action.HOS_LOGIN_DETAILS");

        intent.putExtra("HOS_EXTRA_LD_USERNAME", userSession.getUser().getUsername());
        // Login and logout send the same two extras and differ only by action; the IS_PRIMARY flag
        // carries isOfflineSession().
        intent.putExtra("HOS_EXTRA_LD_IS_PRIMARY", userSession.isOfflineSession());

        appContext.sendBroadcast(intent);
    }

    public void sendLogoutDetails(IUserSession userSession) {
        Intent intent = new Intent("com.solnonia.intent.action.HOS_LOGOUT_DETAILS");

        intent.putExtra("HOS_EXTRA_LD_USERNAME", userSession.getUser().getUsername());
        intent.putExtra("HOS_EXTRA_LD_IS_PRIMARY", userSession.isOfflineSession());

        appContext.sendBroadcast(intent);
    }

    public void sendEldMalfunctionUpdate(EldMalfunction em) {
        Intent intent = new Intent("com.solnonia.intent.action.HOS_ELD_MALFUNCTION_UPDATE");

        // The malfunction code is sent as a string. The description falls back to the event type's
        // text when the malfunction's own description is null or empty.
        intent.putExtra("HOS_EXTRA_EM_EVENT_CODE", String.valueOf(em.getEventType().getMalDiagCode()));
        intent.putExtra("HOS_EXTRA_EM_EVENT_DESCRIPTION",
                TextUtils.isEmpty(em.getDescription()) ? em.getEventType().getDescription() : em.getDescription()
        );
        intent.putExtra("HOS_EXTRA_EM_EVENT_TIME", em.getBeginTimestamp().toString());
        intent.putExtra("HOS_EXTRA_EM_EVENT_TYPE", em.getEventType().name());

        appContext.sendBroadcast(intent);
    }

    public void sendSwitchDriverDetails(IUserSession userSession) {
        Intent intent = new Intent("com.solnonia.intent.action.HOS_SWITCH_DRIVER_DETAILS");

        intent.putExtra("HOS_EXTRA_SD_PRIMARY_DRIVER_USERNAME", userSession.getUser().getUsername());

        // Each other session is reduced to its username, in the order the sessions are returned.
        List<String> otherUsers = StreamSupport
                .stream(userSession.getOtherSessions())
                .map((Function<IUserSession, String>) session -> session.getUser().getUsername())
                .collect(Collectors.toList());

        // The names go out as a plain String array; with no other sessions an empty array is still
        // sent.
        String[] otherOfflineNames = otherUsers.toArray(new String[otherUsers.size()]);
        intent.putExtra("HOS_EXTRA_SD_CO_DRIVERS_USERNAME", otherOfflineNames);

        appContext.sendBroadcast(intent);
    }

    public void sendVbusConnectionChanged(ConnectionStatus connected) {

        // The action carries an extra "_RESULT" suffix, unlike the other actions here, so
        // receivers must register for the suffixed name.
        Intent intent = new Intent("com.solnonia.intent.action.HOS_VBUS_CONNECTION_CHANGED" + "_RESULT");

        intent.putExtra("HOS_EXTRA_VC_STATUS", connected.name());

        appContext.sendBroadcast(intent);
    }

    public void sendVbusDataUpdate(VbusData vbusData, Boolean vehicleIsMoving) {

        Intent intent = new Intent("com.solnonia.intent.action.HOS_VBUS_DATA_UPDATE");

        // The vehicle name comes from the asset whose id is stored in device preferences; if no
        // asset matches, the name extra is put as null.
        Long assetId = devicePrefs.getVehicleAssetId();
        IAsset vehicle = equipmentUtil.getAssetById(assetId);

        // Latitude and longitude come from the last location held in the app state, not from
        // vbusData.
        AddressResolver loc = VtApplication.Companion.getAppState(appContext).getLastLocation();

        intent.putExtra("HOS_EXTRA_VD_VEHICLE_NAME", vehicle != null ? vehicle.getDescription() : null);
        intent.putExtra("HOS_EXTRA_VD_ENGINE_HOURS", vbusData.getEngineHours());
        intent.putExtra("HOS_EXTRA_VD_ENGINE_RPM", vbusData.getEngineRpm());
        intent.putExtra("HOS_EXTRA_VD_IS_MOVING", vehicleIsMoving);
        intent.putExtra("HOS_EXTRA_VD_IS_IGNITION_ON", vbusData.isIgnitionOn());
        intent.putExtra("HOS_EXTRA_VD_ODOMETER_KM", vbusData.getOdometerKm());
        intent.putExtra("HOS_EXTRA_VD_SPEED_KPH", vbusData.getSpeedKph());
        intent.putExtra("HOS_EXTRA_VD_LATITUDE", loc.getLatitude());
        intent.putExtra("HOS_EXTRA_VD_LONGITUDE", loc.getLongitude());

        appContext.sendBroadcast(intent);
    }

    public void sendDriverViolationUpdate(IUserSession userSession, SortedSet<IDriverViolation> violationsToReport) {

        Intent intent = new Intent("com.solnonia.intent.action.HOS_DRIVER_VIOLATION_UPDATE");

        // An empty set still sends the broadcast, but with no extras, so receivers see no
        // violation keys at all.
        if (violationsToReport.size() > 0) {
            ArrayList<String> drivingRuleTypes = new ArrayList<>();
            ArrayList<String> iconLabels = new ArrayList<>();
            ArrayList<String> messages = new ArrayList<>();
            ArrayList<String> timestamps = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();

            // All five lists are filled in one pass, so index i in every list describes the same
            // violation, in the set's sorted order. The description goes to ICON_LABEL, the start
            // text to TITLE and the detail to MESSAGE.
            for (IDriverViolation dv : violationsToReport) {
                iconLabels.add(dv.getDescription());
                drivingRuleTypes.add(dv.getRuleType().getLabel());
                timestamps.add(dv.getOccurredAt().toString());
                titles.add(dv.getStartText());
                messages.add(dv.getDetail());
            }

            // The username here comes from getVtAccount(), while the other methods use getUser().
            intent.putExtra("HOS_EXTRA_DV_USER_NAME", userSession.getVtAccount().getUsername());
            intent.putStringArrayListExtra("HOS_EXTRA_DV_DRIVING_RULE_TYPE", drivingRuleTypes);
            intent.putStringArrayListExtra("HOS_EXTRA_DV_ICON_LABEL", iconLabels);
            intent.putStringArrayListExtra("HOS_EXTRA_DV_MESSAGE", messages);
            intent.putStringArrayListExtra("HOS_EXTRA_DV_TIMESTAMP", timestamps);
            intent.putStringArrayListExtra("HOS_EXTRA_DV_TITLE", titles);
        }

        appContext.sendBroadcast(intent);
    }

    public void sendDriverWarningUpdate(IUserSession userSession, SortedSet<IDriverWarning> warningsToReport) {

        Intent intent = new Intent("com.solnonia.intent.action.HOS_DRIVER_WARNING_UPDATE");

        // The warnings use the same layout as the violations, with four parallel lists and no
        // extras when the set is empty.
        if (warningsToReport.size() > 0) {
            ArrayList<String> drivingRuleTypes = new ArrayList<>();
            ArrayList<String> messages = new ArrayList<>();
            ArrayList<String> timestamps = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();

            for (IDriverWarning warning : warningsToReport) {
                drivingRuleTypes.add(warning.getRuleType().getLabel());
                timestamps.add(warning.getIssuedAt().toString());
                // For warnings the detail goes to TITLE and the message goes to MESSAGE.
                titles.add(warning.getDetail());
                messages.add(warning.getMessage());
            }

            intent.putExtra("HOS_EXTRA_DW_USER_NAME", userSession.getVtAccount().getUsername());
            intent.putStringArrayListExtra("HOS_EXTRA_DW_DRIVING_RULE_TYPE", drivingRuleTypes);
            intent.putStringArrayListExtra("HOS_EXTRA_DW_MESSAGE", messages);
            intent.putStringArrayListExtra("HOS_EXTRA_DW_TIMESTAMP", timestamps);
            intent.putStringArrayListExtra("HOS_EXTRA_DW_TITLE", titles);
        }

        appContext.sendBroadcast(intent);
    }

    public void sendLogsCertified(IDriverDaily driverDaily) {

        Intent intent = new Intent("com.solnonia.intent.action.LOGS_CERTIFIED");

        // Both values are sent as text: the log's local date, and its start date-time under the
        // CERT_TIME key.
        intent.putExtra("HOS_EXTRA_LOG_DATE", driverDaily.getLocalDate().toString());
        intent.putExtra("HOS_EXTRA_LOG_CERT_TIME", driverDaily.getStartDateTime().toString());

        appContext.sendBroadcast(intent);
    }

    public void sendShipmentChanged() {

        Intent intent = new Intent();

        // Setting the action after construction gives the same intent as passing it to the
        // constructor, as the other methods do.
        intent.setAction("com.solnonia.intent.action.SHIPMENT_CHANGED");

        appContext.sendBroadcast(intent);
    }

    public void sendVehicleStartedMoving(DateTime startDateTime, DateTime nextViolationDateTime) {

        Intent intent = new Intent();

        intent.setAction("com.solnonia.intent.action.HOS_VEHICLE_STARTED_MOVING");

        intent.putExtra("HOS_DUTY_BEGIN", startDateTime.toString());
        // The next-violation key is sent only when a time is given, so receivers must check that
        // it is present before reading it.
        if (nextViolationDateTime != null) {
            intent.putExtra("NEXT_VIOLATION_TIME", nextViolationDateTime.toString());
        }

        appContext.sendBroadcast(intent);
    }
}
