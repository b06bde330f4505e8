/*
 * Builds, saves and follows up one driver-history record for a subclass-chosen event type, using
 * the vehicle-bus data, session and event time given at construction. The constructor pulls shared
 * helpers from the application component and fixes the regulation mode, so recordEvent (or any of
 * its four aliases) applies the mode that held when the recorder was created. recordEvent builds
 * the record through createHistoryBuilder, saves it, then runs the compliance test, the
 * asynchronous pre-trip DVIR check, publishing, asset-status update and cycle-reset handling in
 * that order. resolveVin and VinDefaults supply the VIN placed on each record.
 */
package com.solnonia.vtlib.event;

import android.content.Context;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.ifta.IftaResult;
import com.solnonia.ifta.IftaStateLocator;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.compliance_tests.MissingFieldsTest;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.event2.NoteEvent;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetStatusTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.gps.AddressResolver;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.VinValidator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.ReadableInstant;

public abstract class EventRecorder {

    public static final VinDefaults Companion = new VinDefaults();

    /**
     * Fallback VIN, reached only through VinDefaults.getDefaultVin when neither the bus VIN nor
     * the asset serial passes validation.
     */
    private static String UNKNOWN_VIN = "unknown_vin";
    private final HosAccountProperties accountPropertyUtil;
    private final DriverHistoryService eldEventActions;
    private final AssetRepository equipmentUtil;
    private final AssetStatusTable assetStatusDbHelper;
    /**
     * True only when the app-config asset existed and was active at construction;
     * createHistoryBuilder then tags odometer readings as GPS instead of ECU.
     */
    private final boolean useGpsOdometer;
    private final IUserSession userSession;
    /**
     * Read once in the constructor, so a later change to the selected asset does not alter which
     * events this instance records.
     */
    private final RegulationMode regulationMode;
    private final VbusData vbusData;
    private final SessionManager appState;
    private final MalfunctionTable eldMalfunctionDbHelper;
    private final DvirManager dvirUtil;
    private final IntegrationPointsPublisher integrationPointsPublisher;
    private final Context appContext;
    private final AppPreferences devicePrefs;
    /**
     * Stamped on every record this instance builds, so repeated recordEvent calls share one event
     * time.
     */
    private final DateTime eventTime;

    /**
     * Collects the getRefreshMillis value from each other session's preferences, in iteration
     * order; createHistoryBuilder stores the list as the co-driver user ids. No other sessions
     * gives an empty list.
     */
    private List<Long> getDriverIds() {
        Iterable<IUserSession> otherUserStates = userSession.getOtherSessions();
        List<Long> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(otherUserStates, 10));

        for (IUserSession userState : otherUserStates) {
            long driverDeviceId = userState.getPreferenceUtil().getRefreshMillis();
            list.add(driverDeviceId);
        }

        return CollectionsKt.toList(list);
    }

    /**
     * Same walk as getDriverIds but takes getServerUrl, so both lists line up index by index for
     * the co-driver usernames.
     */
    private List<String> getDriverNames() {
        Iterable<IUserSession> otherUserStates = userSession.getOtherSessions();
        List<String> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(otherUserStates, 10));

        for (IUserSession userState : otherUserStates) {
            String s = userState.getPreferenceUtil().getServerUrl();
            list.add(s);
        }
        return CollectionsKt.toList(list);
    }

    public EventRecorder(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super();
        this.userSession = userSession;
        this.vbusData = vbusData;
        this.eventTime = eventTime;
        // All shared helpers come from the application singleton's component, so the application
        // instance must exist before any recorder is built.
        AppComponent appComp = VtApplication.Companion.getInstance().getAppComponent();
        this.accountPropertyUtil = appComp.getClock();
        this.appContext = appComp.getContext();
        this.appState = appComp.getAppConfig();
        this.assetStatusDbHelper = appComp.getDvirDao();
        this.devicePrefs = appComp.getPreferencesStore();
        this.dvirUtil = appComp.getLocationUtil();
        this.eldEventActions = (DriverHistoryService) new DriverHistoryManager(this.userSession);
        this.eldMalfunctionDbHelper = appComp.getRouteDao();
        this.equipmentUtil = appComp.getEventBus();
        this.integrationPointsPublisher = appComp.getIntegrationPointsPublisher();
        IAsset selectedVehicle = appComp.getAppConfig().getAsset();
        RegulationMode vehicleMode;
        if (selectedVehicle != null) {

            vehicleMode = selectedVehicle.getRegulationMode();
        } else {
            vehicleMode = null;
        }

        // A missing asset, or an asset with no mode, both fall back to ELD.
        this.regulationMode = vehicleMode != null ? vehicleMode : RegulationMode.ELD;
        this.useGpsOdometer = selectedVehicle != null && selectedVehicle.isActive();
    }

    private static final String getUnknownVin() {
        return UNKNOWN_VIN;
    }

    protected final IUserSession getUserSession() {
        return this.userSession;
    }

    protected final VbusData getVbusData() {
        return this.vbusData;
    }

    protected final Context getAppContext() {
        return this.appContext;
    }

    protected final SessionManager getAppState() {
        return this.appState;
    }

    protected final AppPreferences getDevicePrefs() {
        return this.devicePrefs;
    }

    protected final DriverHistoryService getEldEventActions() {
        return this.eldEventActions;
    }

    protected final MalfunctionTable getEldMalfunctionDbHelper() {
        return this.eldMalfunctionDbHelper;
    }

    protected final AssetRepository getEquipmentUtil() {
        return this.equipmentUtil;
    }

    protected final IntegrationPointsPublisher getIntegrationPointsPublisher() {
        return this.integrationPointsPublisher;
    }

    protected final RegulationMode getRegulationMode() {
        return this.regulationMode;
    }

    /**
     * Read through the session's update manager on each call rather than cached, so callers always
     * get the algorithm currently installed.
     */
    protected final IHosAlgorithm getHosAlgorithm() {
        return this.userSession.getHosAlgUpdateManager().getHosAlgorithm();
    }

    protected final IHosAlgUpdateManager getHosAlgUpdateManager() {
        return this.userSession.getHosAlgUpdateManager();
    }

    protected final IUserPreferenceUtil getUserPreferenceUtil() {
        return this.userSession.getPreferenceUtil();
    }

    /**
     * Gathers vehicle-bus, location, asset and malfunction state into a builder with Active
     * status; subclasses may override to add fields.
     */
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {

        // Missing bus readings become 0.0 instead of failing the record.
        double hours = this.vbusData.getEngineHours() != null ? this.vbusData.getEngineHours() :
                0.0;
        double km = this.vbusData.getOdometerKm() != null ? this.vbusData.getOdometerKm() : 0.0;
        OdometerSource odometerSource = this.useGpsOdometer ? OdometerSource.GPS : OdometerSource.ECU;
        AddressResolver addressResolver = this.appState.getLastLocation();
        String locationName;
        // Only AOBRD mode with street-address display enabled resolves a street address, blocking
        // the calling thread until the first lookup result arrives; all other cases use formatted
        // coordinates.
        if (Intrinsics.areEqual(this.regulationMode, RegulationMode.AOBRD) && this.accountPropertyUtil.isDisplayStreetAddress()) {
            locationName = (String) addressResolver.lookupAddress().blockingFirst();
        } else {
            locationName = addressResolver.getCoordinatesText(this.getUserPreferenceUtil().isSyncEnabled());
        }

        String locator = locationName;
        // The IFTA state may be absent, in which case the builder gets null for it.
        IftaResult iftaResult = IftaStateLocator.locate(addressResolver.getLatitude(), addressResolver.getLongitude());
        // The asset here comes from the device preference id, not from the app config used in the
        // constructor, so the record's VIN and mode follow this asset.
        Long vehicleAssetId = this.devicePrefs.getVehicleAssetId();
        IAsset selectedVehicle = null;
        if (vehicleAssetId != null) {

            selectedVehicle = this.equipmentUtil.getAssetById((vehicleAssetId.longValue()));
        }

        String vin = this.resolveVin(selectedVehicle);
        // Both indicators are false when no vehicle asset id is stored, without querying the
        // malfunction table.
        boolean hasMalfunction = vehicleAssetId != null && this.eldMalfunctionDbHelper.hasOpenMalfunction((vehicleAssetId.longValue()));
        boolean hasDiagnostic = vehicleAssetId != null && this.eldMalfunctionDbHelper.hasOpenDiagnostic(this.getUserPreferenceUtil().getRefreshMillis(), (vehicleAssetId.longValue()));
        // Engine hours become a whole-second duration, truncated: 1.5 hours gives 1.5 × 3600 =
        // 5400 seconds.
        DriverHistory.Builder builder = (new DriverHistory.Builder()).withVehicleAssetId(vehicleAssetId).withCoDriverUserIds(this.getDriverIds()).withCoDriverUsernames(this.getDriverNames()).withDiagnosticIndicator(hasDiagnostic).withDistanceLastGpsKm(addressResolver.getAccuracy()).withEngineHours(Duration.standardSeconds(((long) (hours * (double) (60 * 60))))).withEventType(eventType).withEventTime(this.eventTime).withIftaState(iftaResult != null ? iftaResult.getState() :
                null).withGpsSource(addressResolver.getGpsFix().getSource()).withLatitude(addressResolver.getLatitude()).withLongitude(addressResolver.getLongitude());

        Intrinsics.checkExpressionValueIsNotNull(locator, "locationName");
        builder = builder.withLocation(locator).withMalfunctionIndicator(hasMalfunction).withOdometerKm(km).withOdometerSource(odometerSource).withRecordStatus(RecordStatus.Active);

        RegulationMode regulationMode;
        if (selectedVehicle != null) {

            regulationMode = selectedVehicle.getRegulationMode();
        } else {
            regulationMode = null;
        }

        // The asset's own mode applies here, falling back to the same ELD default the constructor
        // uses. Every call gets a fresh random UUID.
        return builder.withRegulationMode(regulationMode != null ? regulationMode : RegulationMode.ELD).withUserServerId(this.getUserPreferenceUtil().getRefreshMillis()).withUsername(this.getUserPreferenceUtil().getServerUrl()).withUuid(UUID.randomUUID()).withVin(vin);
    }

    protected abstract EventType getEventType();

    /**
     * Records the event; same as recordEvent (null when the regulation mode does not record it).
     */
    public final IDriverHistory record() {
        return recordEvent();
    }

    /** Same as recordEvent, under the name the remark and personal-use screens use. */
    public final IDriverHistory execute() {
        return recordEvent();
    }

    /** Same as recordEvent, under the name the dashboard's break buttons use. */
    public final IDriverHistory save() {
        return recordEvent();
    }

    /** The name the session helpers record an event under; same as recordEvent. */
    public final IDriverHistory process() {
        return recordEvent();
    }

    /**
     * If MissingFieldsTest reports that it appended something, the record is flagged as edited;
     * this runs after the save in recordEvent.
     */
    protected void applyComplianceTests(IDriverHistory h) {
        boolean appended = (new MissingFieldsTest(h, this.userSession, this.eldMalfunctionDbHelper, this.devicePrefs)).recordIfNeeded();
        if (appended) {
            h.setEdited(true);
        }
    }

    public IDriverHistory recordEvent() {
        // Event-type codes that are still recorded under AOBRD; any other code is dropped in that
        // mode.
        List allowedEventTypes = Arrays.asList(new Integer[]{1, 3});
        IDriverHistory h;
        // An AOBRD recorder whose event type code is not 1 or 3 returns null and saves, publishes
        // and updates nothing.
        if (Intrinsics.areEqual(this.regulationMode, RegulationMode.AOBRD) && !allowedEventTypes.contains(getEventType().getType())) {

            h = (IDriverHistory) null;
        } else {
            h = this.createHistoryBuilder(getEventType()).build();
            // The record is saved before the follow-up steps, so the compliance test, the DVIR
            // check and the asset-status update all work on a stored record.
            this.eldEventActions.saveHistory(h);
            this.applyComplianceTests(h);
            if (Intrinsics.areEqual(getEventType(), EventType.Driving)) {

                // Starts asynchronously, so recordEvent returns before the DVIR lookup finishes
                // and any warning note is recorded later.
                this.runPreTripDvirCheck(h);
            }

            EventType eventType = h.getEventType();
            Intrinsics.checkExpressionValueIsNotNull(eventType, "h.eventType");
            // Only records whose type code is 1 are sent to the integration-points publisher.
            if (eventType.getType() == 1) {

                this.integrationPointsPublisher.sendDriverHistoryUpdate(h);
            }

            this.updateAssetStatus(h);
            DriverHos driverHos = new DriverHos(h);
            // When the new record resets the cycle, the history service is told of a driving end
            // at the record's time.
            if (driverHos.isCycleReset()) {

                DriverHistoryService eventActions = this.eldEventActions;
                DateTime time = h.getUpdatedAt();
                Intrinsics.checkExpressionValueIsNotNull(time, "h.eventTime");
                eventActions.onAutoDrivingEnd(time);
            }
        }

        return (IDriverHistory) h;
    }

    /**
     * Chooses the VIN in priority order: a valid bus VIN, then a valid serial on the given asset,
     * then the unknown-VIN default. With an invalid bus VIN and no asset, the result is
     * "unknown_vin".
     */
    private final String resolveVin(IAsset selectedVehicle) {
        String vin;
        if (VinValidator.INSTANCE.isValidVin(this.vbusData.getVin())) {

            vin = this.vbusData.getVin();
        } else if (VinValidator.INSTANCE.isValidVin(selectedVehicle != null ? selectedVehicle.getSerial() :
                null)) {

            // Unreachable in practice, since a valid serial requires a non-null asset.
            if (selectedVehicle == null) {
                Intrinsics.throwNpe();
            }

            vin = selectedVehicle.getSerial();
            Intrinsics.checkExpressionValueIsNotNull(vin, "selectedVehicle!!.vin");
        } else {
            vin = Companion.getDefaultVin();
        }

        return vin;
    }

    /**
     * Runs the DVIR lookup on the IO scheduler and handles its result on the Android main thread,
     * where a Toast can be shown.
     */
    private final void runPreTripDvirCheck(IDriverHistory driverHistory) {
        Observable.fromCallable((Callable) (new Callable() {
            public final boolean hasPreTripDvir() {
                // A record with no owner id is checked against asset id -1.
                Long vehicleAssetId = driverHistory.getOwnerId();
                IDriverDaily driverDaily = getHosAlgorithm().getDailyAt(driverHistory.getUpdatedAt());
                if (vehicleAssetId == null) {
                    vehicleAssetId = -1L;
                }

                // Returns false when DVIR is disabled for the account, so a driving event then
                // always triggers the warning.
                return EventRecorder.this.accountPropertyUtil.isDvirEnabled() && EventRecorder.this.dvirUtil.hasDvirOfType(vehicleAssetId.longValue(), getUserPreferenceUtil().getRefreshMillis(), driverDaily, InspectionType.PRE_TRIP);
            }

            @Override
            public Object call() {
                return (Boolean) hasPreTripDvir();
            }
        })).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer) (new Consumer<Boolean>() {
            @Override
            public final void accept(Boolean hasDvir) {
                // A missing pre-trip DVIR always shows the toast, but a remark is added only when
                // this record is still the latest in the HOS list, so a superseded record gets no
                // note.
                if (!hasDvir) {
                    Toast.makeText(getAppContext(), R.string.warning_perform_pre_trip_dvir, Toast.LENGTH_LONG).show();
                    if (HosHistoryUtils.instance.isLatestInHosList(getHosAlgorithm().getHosList(), driverHistory)) {
                        String remarkNote = EventRecorder.this.getAppContext().getResources().getString(R.string.warning_pre_trip_dvir_not_performed);
                        IUserSession session = getUserSession();
                        VbusData data = getVbusData();
                        Intrinsics.checkExpressionValueIsNotNull(remarkNote, "remarkNote");
                        DateTime time = driverHistory.getUpdatedAt();
                        Intrinsics.checkExpressionValueIsNotNull(time, "driverHistory.eventTime");
                        // The note uses the same session, bus data and time as the driving record,
                        // placing the remark beside it.
                        NoteEvent noteEvent = new NoteEvent(session, data, remarkNote, time);
                        noteEvent.recordEvent();
                    }
                }

            }
        }), (Consumer) (new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable error) {
                // A failed lookup shows no warning and adds no remark.
            }
        }));
    }

    /**
     * Copies time, position, engine hours and odometer from the record into the owning asset's
     * cached status, then writes it to the status table and back to the session manager.
     */
    protected void updateAssetStatus(IDriverHistory h) {
        if (h != null && h.getOwnerId() != null) {
            SessionManager sessionManager = this.appState;
            Long ownerId = h.getOwnerId();
            if (ownerId == null) {
                Intrinsics.throwNpe();
            }

            AssetStatus assetStatus = sessionManager.getAssetStatus(ownerId.longValue());
            // Skipped when the asset has no cached status or the status is newer than the record;
            // an equal time still updates, so an older record never overwrites newer asset data.
            if (assetStatus != null && !assetStatus.getEventTime().isAfter((ReadableInstant) h.getUpdatedAt())) {
                DateTime time = h.getUpdatedAt();
                Intrinsics.checkExpressionValueIsNotNull(time, "h.eventTime");
                assetStatus.setEventTime(time);
                assetStatus.setLatitude(h.getLatitude());
                assetStatus.setLongitude(h.getLongitude());
                Duration engineHours = h.getDuration();
                Intrinsics.checkExpressionValueIsNotNull(engineHours, "h.engineHours");
                assetStatus.setTotalEngineHours(engineHours);
                assetStatus.setTotalOdometerKm(h.getAccuracy());
                this.assetStatusDbHelper.update(assetStatus);
                this.appState.setAssetStatus(assetStatus);
            }
        }

    }

    /**
     * Holder for the VIN default, reached through the single Companion instance.
     */
    public static final class VinDefaults {

        private VinDefaults() {
        }

        private final String getDefaultVin() {
            return getUnknownVin();
        }
    }
}
