/*
 * Base class for compliance checks that decide whether to log a malfunction event. A caller
 * invokes recordIfNeeded. It first asks shouldRecord, which requires ELD regulation, a stored
 * vehicle asset id and a connected bus, with subclasses adding their own conditions. It then reads
 * the latest vehicle bus data from the sticky VbusDataEvent and passes it to the subclass's
 * matches. On a match it builds a MalfunctionEvent with the test's event type, the getDescription
 * text and the current time, and records it.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.Context;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.events.malfunction.MalfunctionEvent;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public abstract class ComplianceTest {
    private final Context context;
    private final SessionManager applicationState;
    private final IUserSession userSession;
    private final EventType malfunctionType;
    private final MalfunctionTable malfunctionDbHelper;
    private final AppPreferences devicePrefs;

    protected final IUserSession getUserSession() {
        return this.userSession;
    }

    protected final MalfunctionTable getMalfunctionDbHelper() {
        return this.malfunctionDbHelper;
    }

    protected final AppPreferences getDevicePrefs() {
        return this.devicePrefs;
    }

    protected final Context getContext() {
        return this.context;
    }

    protected final IUserPreferenceUtil getUserPreferenceUtil() {
        return this.userSession.getPreferenceUtil();
    }

    /**
     * Returns the vehicle asset id stored in device preferences. A null value means no vehicle is
     * set, and shouldRecord then declines to record.
     */
    protected final Long getSavedTimestamp() {
        return this.devicePrefs.getVehicleAssetId();
    }

    // Falls back to ELD when there is no asset or it has no regulation mode
    protected final RegulationMode getRegulationMode() {
        IAsset deviceAsset = this.applicationState.getAsset();
        RegulationMode regulationMode = deviceAsset != null ? deviceAsset.getRegulationMode() : null;
        if (regulationMode != null) {
            return regulationMode;
        } else {
            return RegulationMode.ELD;
        }
    }

    /**
     * Text stored with the recorded event, which subclasses override. recordIfNeeded reads it only
     * after matches returns true, so an override may use state that matches has just filled in.
     */
    protected String getDescription() {
        return "";
    }

    protected final VbusData getVbusData() {
        // Reads the most recent VbusDataEvent posted as sticky on the default EventBus. It is only
        // reached after shouldRecord has checked the bus connection.
        Object event = EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
        VbusData vbusData = ((VbusDataEvent) event).getVbusData();
        return vbusData;
    }

    private final boolean isBusConnected() {
        // The connection state comes from the last sticky ConnectionStatusEvent, so one is
        // expected to have been posted before shouldRecord runs.
        ConnectionStatusEvent event = EventBus.getDefault().getStickyEvent(ConnectionStatusEvent.class);
        return event.getConnectionStatus().isConnected();
    }

    protected final boolean isEngineRunning() {
        return this.applicationState.isPoweredOn();
    }

    /**
     * Returns true only when an event was built and recorded. False covers both a skipped check
     * and data that did not match.
     */
    public boolean recordIfNeeded() {
        boolean recorded = false;
        if (this.shouldRecord()) {
            VbusData vbusData = this.getVbusData();
            if (this.matches(vbusData)) {
                MalfunctionEvent evt = new MalfunctionEvent(this.userSession, vbusData, this.malfunctionType, this.getDescription(), DateTime.now());
                evt.recordEvent();
                recorded = true;
            }
        }

        return recorded;
    }

    protected boolean shouldRecord() {
        // The conditions short-circuit left to right, so with a non-ELD mode or no asset id the
        // bus status is never read. Subclasses rely on this ordering when they unbox
        // getSavedTimestamp() after super.shouldRecord().
        return this.getRegulationMode() == RegulationMode.ELD && this.getSavedTimestamp() != null && this.isBusConnected();
    }

    protected abstract boolean matches(VbusData vbusData);

    public ComplianceTest(IUserSession userSession, EventType malfunctionType, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs) {
        super();
        this.userSession = userSession;
        this.malfunctionType = malfunctionType;
        this.malfunctionDbHelper = eldMalfunctionDbHelper;
        this.devicePrefs = devicePrefs;
        // The application context and SessionManager are fetched from the application's component
        // here rather than being passed to the constructor.
        AppComponent appComponent = VtApplication.Companion.getInstance().getAppComponent();
        Context applicationContext = appComponent.getContext();
        this.context = applicationContext;
        SessionManager sessionManager = appComponent.getAppConfig();
        this.applicationState = sessionManager;
    }
}
