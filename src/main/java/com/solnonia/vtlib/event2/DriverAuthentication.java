/*
 * Records a driver's authenticate or unauthenticate note along with the events tied to it.
 * recordEvent first runs a step chosen by the action: co-driver notes for each session on
 * authenticate, or closing the driver's shift on unauthenticate when the notify flag is set. It
 * then records its own note, whose history entry also carries the current vehicle's asset id and
 * VIN.
 */
package com.solnonia.vtlib.event2;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.event.manual.ClearYardMovesEvent;
import com.solnonia.vtlib.event.manual.OffDutyEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.UserPermissions;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public final class DriverAuthentication extends NoteEvent {
    @NotNull
    private final AuthenticationAction action;
    private final DailyLogManager driverDailyUtil;
    private final UserPermissions userUtils;
    private final DriverHistoryTable driverHistoryDbHelper;
    /**
     * Read only for unauthenticate; when false, recordEvent records just the note without the
     * off-duty steps.
     */
    private boolean notifyOnUnauthenticate;
    public enum AuthenticationAction {
        DRIVER_AUTHENTICATE("Authenticate"),
        DRIVER_UNAUTHENTICATE("Unauthenticate");
        @NotNull
        private final String note;
        @NotNull
        public final String getNote() {
            return this.note;
        }
        AuthenticationAction(@NotNull String note) {
            Intrinsics.checkParameterIsNotNull(note, "note");
            this.note = note;
        }
    }
    @Override
    @NotNull
    protected DriverHistory.Builder createHistoryBuilder(@NotNull EventType eventType) {
        Intrinsics.checkParameterIsNotNull(eventType, "eventType");
        // The asset is looked up by the vehicle id in user preferences; when none is found, the
        // asset id is null and the VIN is empty, so the note is still recorded without vehicle
        // details.
        IAsset asset = getEquipmentUtil().getAssetById(getUserPreferenceUtil().getVehicleId());
        Long assetId = (asset != null) ? asset.getCreatedMillis() : null;
        String vin;
        if (asset == null) {
            vin = "";
        } else {
            vin = asset.getSerial();
        }
        DriverHistory.Builder builder = super.createHistoryBuilder(eventType).withVehicleAssetId(assetId).withVin(vin);
        return builder;
    }

    @Override
    public IDriverHistory recordEvent() {
        // The side events are recorded before super.recordEvent, so their history entries are
        // written ahead of the authentication note itself.
        if (Intrinsics.areEqual(action, AuthenticationAction.DRIVER_AUTHENTICATE)) {
            getDriverIds();
        } else if (Intrinsics.areEqual(action, AuthenticationAction.DRIVER_UNAUTHENTICATE) && notifyOnUnauthenticate) {
            getDriverNames();
        }
        return super.recordEvent();
    }
    private final void getDriverIds() {
        com.solnonia.vtlib.app.SessionManager app = VtApplication.companion.getSessionManager(getAppContext());
        Set<IUserSession> allSessions = app.getUserSessions();

        // With a single session there is no co-driver, so nothing is recorded; otherwise each
        // session gets its own NoteEvent, stamped with the time it is created.
        if (allSessions.size() >= 2) {
            for (IUserSession us : allSessions) {
                String note;
                // A valid session names the other drivers from the whole set; an invalid one gets
                // the name of the user whose server id is in the preferences.
                if (us.isValid()) {
                    note = "Co-Driver(s): " + driverDailyUtil.getOtherDriverNames(us, allSessions);
                } else {
                    long userId = getUserPreferenceUtil().getUserServerId();
                    note = "Co-driver logged in: " + userUtils.getUserName(userId);
                }
                VbusData vbusData = getVbusData();
                DateTime time = DateTime.now();
                Intrinsics.checkExpressionValueIsNotNull(time, "DateTime.now()");
                NoteEvent noteEvent = new NoteEvent(us, vbusData, note, time);
                noteEvent.recordEvent();
            }
        }
    }
    private final void getDriverNames() {
        DateTime now = DateTime.now();

        IDriverHos driverHos;
        // A valid session asks the live HOS algorithm; otherwise the state is rebuilt from the
        // latest active stored history, and a null result there fails the not-null check with an
        // exception.
        if (getUserSession().isValid()) {
            driverHos = getHosAlgorithm().getCurrentHos();
        } else {
            IDriverHistory latestHistory = driverHistoryDbHelper.findLatestActive(getUserPreferenceUtil().getUserServerId());
            Intrinsics.checkExpressionValueIsNotNull(latestHistory,"driverHistoryDbHelper.ge\u2026y(userPrefs.userServerId)");
            driverHos = new DriverHos(latestHistory);
        }
        // An active shift gets its yard moves cleared before going off duty; without one, off duty
        // is recorded only when the last history is not already off duty, so two off-duty entries
        // are not stacked.
        if (driverHos.isShiftActive()) {
            new ClearYardMovesEvent(getUserSession(), getVbusData(), now).recordEvent();
            new OffDutyEvent(getUserSession(), getVbusData(), DateTime.now()).recordEvent();
        } else {
            IDriverHistory latestHistory = getHosAlgorithm().getLastHistory();
            if (!Intrinsics.areEqual(latestHistory.getEventType(), EventType.OffDuty)) {
                new OffDutyEvent(getUserSession(), getVbusData(), DateTime.now()).recordEvent();
            }
        }
        getDevicePrefs().setSessionActive(getUserSession(), true);
    }
    public DriverAuthentication(@NotNull IUserSession userSession,
                                @NotNull VbusData vbusData,
                                @NotNull AuthenticationAction action,
                                boolean notifyOnUnauthenticate,
                                @NotNull DailyLogManager driverDailyUtil,
                                @NotNull UserPermissions userUtils,
                                @NotNull DriverHistoryTable driverHistoryDbHelper) {
        // The event time is taken at construction, not when recordEvent runs.
        super(userSession, vbusData, action.getNote(), DateTime.now());
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(action, "action");
        Intrinsics.checkParameterIsNotNull(driverDailyUtil, "driverDailyUtil");
        Intrinsics.checkParameterIsNotNull(userUtils, "userUtils");
        Intrinsics.checkParameterIsNotNull(driverHistoryDbHelper, "driverHistoryDbHelper");
        this.action = action;
        this.driverDailyUtil = driverDailyUtil;
        this.userUtils = userUtils;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        this.notifyOnUnauthenticate = notifyOnUnauthenticate;
    }
}
