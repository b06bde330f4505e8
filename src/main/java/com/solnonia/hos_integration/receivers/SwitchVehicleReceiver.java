/*
 * Switches the vehicle on the current daily log to one named by the intent, looked up first by
 * vehicle name and otherwise by asset id. Before changing anything, it refuses with code 92 while
 * driving, when the current daily reports off duty, or when a vbus device has been started and a
 * different vehicle is current. An unknown or absent vehicle gets code 91. An accepted switch adds
 * the vehicle to the daily's remark list and saves it, updates preferences and sync only for a
 * complete daily, resets the sticky vbus data, fetches the new asset's status and records a note.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.drivertraq.certify.VehiclesUsedUtil;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.event2.NoteEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DailyLogManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

class SwitchVehicleReceiver extends AbstractReceiver {
    private final SessionManager appState;
    private final AssetStatusSync assetStatusUtil;
    private final AppPreferences devicePrefs;
    private final DailyLogManager driverDailyUtil;
    private final AssetRepository equipmentUtil;
    private final SyncRequestManager syncHelper;

    SwitchVehicleReceiver(
            Context context,
            SessionManager appState,
            AssetStatusSync assetStatusUtil,
            AppPreferences devicePrefs,
            DailyLogManager driverDailyUtil,
            AssetRepository equipmentUtil,
            Intent intent,
            SyncRequestManager syncHelper
    ) {
        super(context, intent);
        this.appState = appState;
        this.assetStatusUtil = assetStatusUtil;
        this.devicePrefs = devicePrefs;
        this.driverDailyUtil = driverDailyUtil;
        this.equipmentUtil = equipmentUtil;
        this.syncHelper = syncHelper;
    }

    public void handle() {
        String vehicleName = getIntent().getStringExtra("HOS_SV_VEHICLE_NAME");

        if (vehicleName != null) {
            // The name extra takes priority; the id extra is read only when no name was given.
            switchVehicle(equipmentUtil.getAssetByNameAndType(vehicleName, AssetType.Vehicle));
        } else if (getIntent().hasExtra("HOS_SV_VEHICLE_ID")) {
            long vehicleAssetId = getIntent().getLongExtra("HOS_SV_VEHICLE_ID", -1);
            switchVehicle(equipmentUtil.getAssetById(vehicleAssetId));
        } else {
            sendFailure(91, "No vehicle to switch");
        }
    }

    private void switchVehicle(IAsset newVehicle) {
        // Checks run in this order, so an unknown vehicle reports 91 even while driving, and a
        // driving state reports 92 before the daily is read.
        if (newVehicle == null) {
            sendFailure(91, "Unknown vehicle to switch");
        } else if (isVehicleSwitchBlocked()) {
            sendFailure(92, "Currently driving. Unable to switch vehicle");
        } else {
            IDriverDaily currentDaily = getHosAlgorithm().getDailyAt(DateTime.now());
            if (currentDaily.isOffDuty()) {
                sendFailure(92, "Daily Log was already certified. Unable to switch vehicle");
            } else {
                IAsset currentVehicle = equipmentUtil.getVehicleAsset(currentDaily);

                // Vehicles are compared by created time here; with no current vehicle on the
                // daily, a started vbus does not block the switch.
                if (devicePrefs.isVbusPreviouslyStarted() && currentVehicle != null && currentVehicle.getCreatedMillis() != newVehicle.getCreatedMillis()) {
                    sendFailure(92, "Currently connected to vbus device. Unable to switch vehicle");
                } else {
                    // Success is reported even when the requested vehicle is already current,
                    // because applyVehicleSwitch then changes nothing.
                    applyVehicleSwitch(currentDaily, currentVehicle, newVehicle);
                    sendSuccess();
                }
            }
        }
    }

    private void applyVehicleSwitch(IDriverDaily currentDaily, IAsset currentVehicle,
                                    IAsset newVehicle) {

        // Uses equals rather than the created-time comparison in switchVehicle; when
        // currentVehicle is null, any new vehicle counts as a change.
        if (!newVehicle.equals(currentVehicle)) {

            List<String> vehiclesUsed = currentDaily.getRemarkList();

            // The new description is added to the daily's remark list with addFirstUnique, and the
            // daily is saved before any preference or asset state changes.
            vehiclesUsed = VehiclesUsedUtil.addFirstUnique(vehiclesUsed, newVehicle.getDescription());

            currentDaily.setRemarkList(vehiclesUsed);
            driverDailyUtil.saveDaily(getUserSession(), currentDaily);

            // Only a complete daily makes the new vehicle the preferred asset, syncs the sessions,
            // refreshes the active asset and requests a preference sync; otherwise only the
            // daily's list changes.
            if (currentDaily.isComplete()) {
                getUserPreferenceUtil().setVehicleAssetId(newVehicle.getCreatedMillis());
                equipmentUtil.syncSessions(getUserSession());
                appState.updateActiveAsset();
                syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, getUserSession());
            }

            // Replaces any sticky vbus data from the previous vehicle with an empty VbusData
            // before the new asset's status is fetched.
            EventBus.getDefault().postSticky(new VbusDataEvent(new VbusData()));
            assetStatusUtil.fetchAssetStatus(getUserSession().getAccount(), newVehicle.getCreatedMillis());

            // Record a note indicating that the driver selected a new vehicle.
            String oldVehicleDesc = currentVehicle == null ? "" : currentVehicle.getDescription();
            String newVehicleDesc = newVehicle.getDescription();
            // With no previous vehicle the text reads "Switched vehicle  to vehicle T12", with an
            // empty description and a double space.
            String logText = "Switched vehicle " + oldVehicleDesc + " to vehicle " + newVehicleDesc;
            // Reads the latest sticky VbusDataEvent, which the post above makes present, and
            // attaches its data to the note.
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();
            NoteEvent noteEvent = new NoteEvent(getUserSession(), vbusData, logText, DateTime.now());
            noteEvent.recordEvent();
        }
    }

    /**
     * Either condition blocks the switch: the last HOS event being Driving, or the app state
     * holding a driving session.
     */
    private boolean isVehicleSwitchBlocked() {
        return getHosAlgorithm().getLastHos().getEventType() == EventType.Driving
                || VtApplication.Companion.getAppState(getContext()).getDrivingSession() != null;
    }
}
