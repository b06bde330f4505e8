/*
 * Records an automatic malfunction or diagnostic event. recordEvent builds and inserts a
 * malfunction row with a random history UUID, requests an incremental sync and shows a
 * notification. For malfunction types it also shows a popup and opens an out-of-service dialog;
 * otherwise it stores a preference flag. Finally it announces the event and calls
 * super.recordEvent. The history row reuses the malfunction's vehicle, begin time and UUID, which
 * links the two records; because eldMalfunction is set only inside recordEvent,
 * createHistoryBuilder depends on running after that point.
 */
package com.solnonia.vtlib.events.malfunction;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.activities.DeviceOutOfServiceActivityDialog;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.compliance_tests.MalfunctionNotifier;
import com.solnonia.vtlib.event.EventRecorder;
import com.solnonia.vtlib.events.EventTypeHolder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public final class MalfunctionEvent extends EventRecorder {
    /**
     * Null until recordEvent builds it.
     */
    private EldMalfunction eldMalfunction;
    private final EventType eventType;
    private final Function0<Unit> callback;
    private final String note;

    @Override
    public EventType getEventType() {
        return this.eventType;
    }

    public MalfunctionEvent(IUserSession userSession, VbusData vbusData, EventType eventType, String note, DateTime eventTime) {
        super(userSession, vbusData, eventTime);

        this.eventType = eventType;
        this.note = note;
        // Opens the out-of-service dialog when invoked. recordEvent posts it only when the event
        // type is a malfunction.
        this.callback = new Function0<Unit>() {

            public final void startDialog() {
                Intent intent = new Intent(getAppContext(), DeviceOutOfServiceActivityDialog.class);
                // Android needs this flag to start an activity from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);
            }

            @Override
            public Unit invoke() {
                startDialog();
                return Unit.INSTANCE;
            }
        };
    }

    public MalfunctionEvent(IUserSession userSession, VbusData vbusData, EventType eventType, DateTime eventTime) {
        // The empty note also becomes the malfunction's description.
        this(userSession, vbusData, eventType, "", eventTime);
    }

    @Override
    protected void applyComplianceTests(IDriverHistory h) {
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        // Record origin is Auto here, while the clear event uses Driver.
        return withMalfunctionFields(super.createHistoryBuilder(eventType)).withNote(this.note).withRecordOrigin(RecordOrigin.Auto);
    }

    private DriverHistory.Builder withMalfunctionFields(DriverHistory.Builder builder) {
        // Event time and UUID come from the stored malfunction, not from the constructor's
        // eventTime.
        return builder.withVehicleAssetId(Long.valueOf(this.eldMalfunction.getVehicleAssetId())).withEventTime(this.eldMalfunction.getBeginTimestamp()).withUuid(this.eldMalfunction.getDriverHistoryUUID());
    }

    @Override
    public IDriverHistory recordEvent() {
        this.eldMalfunction = buildMalfunction(getEventType()).build();
        // A new row is inserted; clearing it later goes through update2 instead.
        getEldMalfunctionDbHelper().insert2(this.eldMalfunction);
        VtApplication.Companion.getInstance().getAppComponent().getSyncHelper().requestSync(RequestType.INCREMENTAL_SYNC, getUserSession());
        boolean malfunctionIndicator = getEventType().isMalfunction();
        
        MalfunctionNotifier malfunctionNotifier = new MalfunctionNotifier();
        DeviceSessionHelper.Companion companion = DeviceSessionHelper.companion;
        Context context = getAppContext();
        String resourceName = getEventType().getDescriptionKey();
        String description = getEventType().getDescription();
        // The notification appears for both outcomes of isMalfunction. The resource key and the
        // built-in description are passed together.
        malfunctionNotifier.showNotification(this.eldMalfunction.getVehicleAssetId(), companion.getStringResourceByName(context, resourceName, description), malfunctionIndicator);
        if (malfunctionIndicator) {
             Function0<Unit> callback;
            malfunctionNotifier.showPopupDialog(getAppContext(), getEventType());
            // Posting to the main looper runs the dialog start on the UI thread, whatever thread
            // recordEvent runs on.
            Handler handler = new Handler(Looper.getMainLooper());
            callback = this.callback;
            handler.post(callback != null ? new FunctionRunnable(callback) : null);
        } else {
            // No dialog on this branch; only the preference flag is stored.
            malfunctionNotifier.storePreference(getUserPreferenceUtil(), true);
        }
        EventBus.getDefault().post(new EventTypeHolder(getEventType()));
        getIntegrationPointsPublisher().sendEldMalfunctionUpdate(this.eldMalfunction);
        return super.recordEvent();
    }

    private EldMalfunction.Builder buildMalfunction(EventType type) {
        // The user server id must be set, because longValue() on a null Long throws.
        Long db_userId = getUserPreferenceUtil().getUserServerId();
        // The device's vehicle, which the event rows and the compliance tests name: the
        // unidentified driver's session has no vehicle of its own.
        Long vehicleAssetId = getDevicePrefs().getVehicleAssetId();
        // The begin time is the current clock, not the eventTime given to the constructor, and the
        // history row later takes this begin time.
        return new EldMalfunction.Builder()
                .setBeginTimestamp(DateTime.now())
                .setDescription(this.note)
                .setDriverHistoryUuid(UUID.randomUUID())
                .setEventType(type)
                .setVehicleAssetId(vehicleAssetId != null ? vehicleAssetId : getUserPreferenceUtil().getVehicleAssetId())
                .setUserServerId(db_userId.longValue())
                .setRestState(RestState.DIRTY);
    }
}
