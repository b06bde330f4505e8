/*
 * Handles an ELD login request that names a vehicle. It validates the name, refuses when a device
 * connection already exists, switches the session to the vehicle when it differs from the current
 * one, and then asks VbusConnectionController to connect. Failures use code 3 for a null or
 * unknown vehicle and 4 when already connected; this class itself sends no success reply.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.drivertraq.certify.VehiclesUsedUtil;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.dialogs.device.VbusConnectionController;
import com.solnonia.vtlib.event2.NoteEvent;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DailyLogManager;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

class EldLoginReceiver extends AbstractReceiver {

    private final SessionManager appState;
    private final DailyLogManager driverDailyUtil;
    private final AssetRepository equipmentUtil;
    private final SyncRequestManager syncHelper;

    EldLoginReceiver(
            Context context,
            Intent intent,
            SessionManager appState,
            DailyLogManager driverDailyUtil,
            AssetRepository assetUtil,
            SyncRequestManager syncHelper
    ) {
        super(context, intent);
        this.appState = appState;
        this.driverDailyUtil = driverDailyUtil;
        this.equipmentUtil = assetUtil;
        this.syncHelper = syncHelper;
    }

    public void handle() {
        String vehicleName = getIntent().getStringExtra("ELD_VEHICLE_NAME");
        // Defaults to showing the progress dialog when the extra is absent.
        boolean showProgressDialog = getIntent().getBooleanExtra("ELD_SHOW_VBUS_PROGRESS_DIALOG", true);

        if (vehicleName == null) {
            sendFailure(3, "vehicle name is null");
        } else {
            // The lookup is restricted to Vehicle assets, so equipment of another type with the
            // same name counts as unknown.
            IAsset asset = equipmentUtil.getAssetByNameAndType(vehicleName, AssetType.Vehicle);
            if (asset == null) {
                sendFailure(3, "Unknown vehicle name");
            } else {
                // Requires a ConnectionStatusEvent already posted as sticky; a null one would
                // throw here.
                ConnectionStatusEvent connectionStatusEvent = EventBus.getDefault().getStickyEvent(ConnectionStatusEvent.class);
                if (connectionStatusEvent.getConnectionStatus().isConnected()) {
                    sendFailure(4, "ELD already logged in");
                } else {
                    IAsset previousAsset = equipmentUtil.getCoDriverAsset(getUserSession());

                    // Assets are compared by createdMillis. The switch is skipped when the named
                    // vehicle already matches, but the connect below still runs.
                    if (previousAsset == null || !(asset.getCreatedMillis() == previousAsset.getCreatedMillis())) {
                        // The HOS algorithm maps now to its log date, so the daily that gets the
                        // remark is the algorithm's current day.
                        LocalDate today = getHosAlgorithm().getLocalDate(DateTime.now());
                        IDriverDaily todayDaily = getHosAlgorithm().getDailyForDate(today);
                        switchVehicle(asset, previousAsset, todayDaily);
                    }

                    VbusConnectionController.getInstance().connectDevice(getContext(), asset, showProgressDialog);
                }
            }
        }
    }


    /**
     * The new vehicle id is stored before the preference sync, daily refresh, session sync and
     * active asset update run.
     */
    private void switchVehicle(IAsset asset, IAsset previousAsset, IDriverDaily todayDaily) {
        // The new vehicle's description is added to today's remark list through VehiclesUsedUtil.
        todayDaily.setRemarkList(VehiclesUsedUtil.addFirstUnique(todayDaily.getRemarkList(), asset.getDescription()));
        // With no previous asset, a new vehicle described as B gives the note "Switched vehicle
        // to vehicle B", with two spaces.
        String previousEquipmentDescription = previousAsset == null ? "" : previousAsset.getDescription();

        getUserPreferenceUtil().setVehicleAssetId(asset.getCreatedMillis());
        syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, getUserSession());
        driverDailyUtil.refreshDaily(getUserSession());
        equipmentUtil.syncSessions(getUserSession());
        appState.updateActiveAsset();

        String vehicleNameNote =
                "Switched vehicle " + previousEquipmentDescription + " to vehicle " + asset.getDescription();

        // Replaces the sticky vehicle data with an empty VbusData, and the note is recorded with
        // another empty VbusData.
        EventBus.getDefault().postSticky(new VbusDataEvent(new VbusData()));
        new NoteEvent(getUserSession(), new VbusData(), vehicleNameNote, DateTime.now()).recordEvent();
    }
}
