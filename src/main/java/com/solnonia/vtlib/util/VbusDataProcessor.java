/*
 * Takes vehicle bus location updates, finds the IFTA region for each new coordinate and, when the
 * state or country differs from the last region seen, applies the change to each logged-in
 * session. For each session it may record a border-crossing event, align the country preference
 * and the cycle, show a rules warning, recalculate or save the daily log, and request a preference
 * sync. The last coordinates and region are kept between calls; the first region found is only
 * cached.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.Intent;

import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.ifta.IftaResult;
import com.solnonia.ifta.IftaStateLocator;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.vtlib.activities.SwitchRulesWarningDialogActivity;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.event2.CrossedStateLine;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

public final class VbusDataProcessor {
    /**
     * Both start at 0.0, so a first update at exactly 0,0 is ignored as a repeat.
     */
    private double lastLatitude;
    private double lastLongitude;
    /**
     * Null until a region is first located; that first region is stored without counting as a
     * change.
     */
    private IftaResult lastRegion;

    private final Context context;
    private final SessionManager appState;
    private final HosAccountProperties accountPropertyUtil;
    private final DailyLogManager driverDailyUtil;
    private final SyncRequestManager syncHelper;

    public VbusDataProcessor(Context context, SessionManager appState, HosAccountProperties acctPropUtil, DailyLogManager driverDailyUtil, SyncRequestManager syncHelper) {
        this.context = context;
        this.appState = appState;
        this.accountPropertyUtil = acctPropUtil;
        this.driverDailyUtil = driverDailyUtil;
        this.syncHelper = syncHelper;
    }

    public final void onVbusLocation(VbusData vbusData, double latitude, double longitude) {
        // Exact double comparison, so only an identical fix is skipped.
        if (lastLatitude == latitude && lastLongitude == longitude) {
            return;
        }

        IftaResult iftaRegion = IftaStateLocator.locate(latitude, longitude);

        // An unlocated point returns before the coordinates are stored. The previous region
        // therefore stays the baseline, and the same point is looked up again next time.
        if (iftaRegion == null)
            return;

        if (lastRegion != null && ( //Observing the first detected region from currently connected VBus, so we just cache it and return.
                !Objects.equals(iftaRegion.getState(), ((IftaResult) lastRegion).getState()) || !Objects.equals(iftaRegion.getCountry(), ((IftaResult) lastRegion).getCountry()))) {
            processRegionChange(vbusData, iftaRegion, (IftaResult) lastRegion);
        }

        lastLatitude = latitude;
        lastLongitude = longitude;

        lastRegion = iftaRegion;
    }

    private void processRegionChange(VbusData vbusData, IftaResult newRegion, IftaResult oldRegion) {
        Set<IUserSession> loggedInSet = this.appState.getLoggedInSessions();
        // One instant is used for every session's daily lookup. The border-crossing event time is
        // taken separately for each session.
        DateTime instant = DateTime.now();
        Iterator<IUserSession> iterator = loggedInSet.iterator();

        while (iterator.hasNext()) {
            IUserSession session = (IUserSession) iterator.next();
            IHosAlgorithm algorithm = session.getHosAlgorithm();
            IDriverDaily daily = algorithm.getDailyAt(instant);
            IUserPreferenceUtil preferenceUtil = session.getPreferenceUtil();
            // The account-level flag is checked again for each session; when it is set, no
            // crossing event is recorded for any session.
            if (!this.accountPropertyUtil.isBorderCrossingRemarksHidden()) {
                DateTime eventTime = DateTime.now();
                new CrossedStateLine(session, vbusData, eventTime, newRegion, oldRegion).record();
            }

            // The country must be synced first, because syncCycle reads the country preference
            // that this call may have just changed.
            boolean countrySwitched = this.syncCountryPreference(preferenceUtil, newRegion);
            boolean cycleSwitched = this.syncCycle(preferenceUtil, daily, newRegion);
            // The warning is launched once for each valid session whose cycle changed.
            if (session.isValid() && cycleSwitched) {
                this.launchSwitchRulesWarning();
            }

            // A country change recalculates from now and skips the explicit daily save. The daily
            // is saved only when the cycle changed without a country change.
            if (countrySwitched) {
                IHosAlgUpdateManager updateManager = session.getHosAlgUpdateManager();
                DateTime now = DateTime.now();
                updateManager.recalculateFrom(now);
            } else if (cycleSwitched) {
                this.driverDailyUtil.saveDaily(session, daily);
            }

            if (countrySwitched || cycleSwitched) {
                SyncRequestManager syncRequestManager = this.syncHelper;
                RequestType requestType = RequestType.INCREMENTAL_SYNC;
                syncRequestManager.requestUserPreferenceSync(requestType, session);
            }
        }

    }

    /**
     * Only Canada and USA are handled. Example: preference USA with a region in Canada sets Canada
     * and returns true. A preference that already matches, or any other country, returns false and
     * nothing changes.
     */
    private boolean syncCountryPreference(IUserPreferenceUtil pref, IftaResult region) {
        boolean switched = true;
        if (Objects.equals(region.getCountry(), Country.Canada)
                && !Objects.equals(pref.getCountry(), Country.Canada)) {
            pref.setCountry(Country.Canada);
        } else if (Objects.equals(region.getCountry(), Country.USA) && !Objects.equals(pref.getCountry(), Country.USA)) {
            pref.setCountry(Country.USA);
        } else {
            switched = false;
        }

        return switched;
    }

    /**
     * With a Canada preference, a region cycle that differs from the secondary cycle sets the
     * daily's home cycle to the secondary cycle. With a USA preference, the current cycle is
     * normalized, and if it differs from the region cycle it becomes the secondary cycle and the
     * daily's restart cycle. The method returns true at the first mismatch and false otherwise,
     * including for other countries.
     */
    private boolean syncCycle(IUserPreferenceUtil pref, IDriverDaily daily, IftaResult region) {
        boolean switched = true;
        Cycle targetCycle = daily.resolveCycle(region.getCountry());
        if (Objects.equals(pref.getCountry(), Country.Canada)) {
            Cycle secondaryCycle = pref.getSecondaryCycle();
            if (!Objects.equals(targetCycle, secondaryCycle)) {
                daily.setHomeCycle(secondaryCycle);
                return switched;
            }
        }

        if (Objects.equals(pref.getCountry(), Country.USA)) {
            Cycle normalizedCycle = HosExceptionRules.INSTANCE.normalizeCycle(pref.getCurrentCycle());
            if (!Objects.equals(targetCycle, normalizedCycle)) {
                pref.setSecondaryCycle(normalizedCycle);
                daily.setRestartCycle(normalizedCycle);
                return switched;
            }
        }

        return false;
    }

    private void launchSwitchRulesWarning() {
        Intent i = new Intent(this.context, SwitchRulesWarningDialogActivity.class);
        // NEW_TASK lets a non-activity context start the activity. CLEAR_TOP brings back an
        // instance already on the stack and closes the activities above it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(i);
    }

}
