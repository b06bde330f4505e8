/*
 * Records the driver's ELD login with an "ELD Connection" note. recordEvent returns null when the
 * AOBRD rule skips the event; otherwise, for an offline session it posts a sticky EventBus message
 * with the event type, and when the intrastate-switch preference is on it runs getDriverIds before
 * the record is written. getDriverIds places the current GPS position in an IFTA state and may
 * open a dialog offering a switch to intrastate rules, based on the HOS algorithm's dailies, reset
 * time and last HOS record.
 */
package com.solnonia.vtlib.event.manual;

import android.content.Intent;

import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.activities.SwitchToIntrastateDialogActivity;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.events.EventTypeWrapper;
import com.solnonia.vtlib.services.gps.AddressResolver;
import com.solnonia.ifta.IftaResult;
import com.solnonia.ifta.IftaStateLocator;
import com.solnonia.enummap.HosExceptionRules;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class LoginEvent extends ManualEvent {

    public LoginEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    public EventType getEventType() {
        return EventType.Login;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        return super.createHistoryBuilder(eventType).withNote("ELD Connection");
    }

    @Override
    public IDriverHistory recordEvent() {

        IDriverHistory historyRecord = null;

        // Under AOBRD only events of type 1 are recorded
        if (RegulationMode.AOBRD.equals(getRegulationMode()) && getEventType().getType() != 1) {
            return null;
        }

        // A sticky post stays on the bus, so a subscriber that registers later still receives the
        // login type.
        if (getUserSession().isOfflineSession()) EventBus.getDefault().postSticky(new EventTypeWrapper(getEventType()));

        // Runs before the login record is written, so any dialog opens first.
        if (getUserPreferenceUtil().isIntrastateSwitchEnabled()) getDriverIds();

        historyRecord = super.recordEvent();

        return historyRecord;
    }
    
    /**
     * Opens SwitchToIntrastateDialogActivity only when the position lies in an IFTA reporting
     * state, the session is valid and offline, no reset falls after the cycle cutoff, the driver
     * has not left that state, and the cycle is US 60/7 or 70/8.
     */
    private void getDriverIds() {
        AddressResolver gpsResolver = getAppState().getGps();
        double lat = gpsResolver.getLatitude();
        double lng = gpsResolver.getLongitude();
        IftaResult iftaResult = IftaStateLocator.locate(lat, lng);
        // A position outside every IFTA state gives null, which is passed to isIftaReportingState
        // as is.
        IftaState stateNow = (iftaResult != null) ? iftaResult.getState() : null;

        boolean isIFTAState = HosExceptionRules.INSTANCE.isIftaReportingState(stateNow);
        boolean shouldShowDialog = isIFTAState && getUserSession().isValid() && getUserSession().isOfflineSession();
        if (shouldShowDialog) {

            IHosAlgorithm hosAlgorithm = getHosAlgorithm();
            // The device clock, not the event time, picks the current daily.
            DateTime now = DateTime.now();
            IDriverDaily currentDaily = hosAlgorithm.getDailyAt(now);
            IDriveLimits driveLimits = currentDaily.resolveLimits(getHosAlgorithm().getCountry());
            int cycleDaysLimit = driveLimits.getCycleDays().getDays();
            IHosAlgorithm hosAlg = getHosAlgorithm();
            // Cutoff day is the current daily's date minus the cycle length; e.g. 8 cycle days
            // back from day 20 gives day 12, whose daily end time is the cutoff.
            LocalDate lastDateToGetTime = currentDaily.getLocalDate().minusDays(cycleDaysLimit);
            DateTime lastResetTime = hosAlg.getDailyForDate(lastDateToGetTime).getEndTime();

            // True when the current HOS reset time is not after the cutoff, meaning no reset
            // within the cycle window.
            boolean neverBeenReset = !getHosAlgorithm().getCurrentHos().getResetTime().isAfter(lastResetTime);
            IDriverHos lastAutoActivityEvent = getHosAlgorithm().getLastHos();
            // A next-reset time equal to the epoch, DateTime(0), is taken as a first login.
            boolean isFirstLogin = lastAutoActivityEvent.getNextReset().isEqual(new DateTime(0));
            // Compares the last HOS record's IFTA state with the current one by reference; a first
            // login counts as never having left the state.
            boolean hasNeverTraveledOutOfState = isFirstLogin || lastAutoActivityEvent.getIftaState() == stateNow;
            // The cycle is resolved with the user-preference country, while the limits above use
            // the HOS algorithm's country.
            boolean isUSRegulations = (currentDaily.resolveCycle(getUserPreferenceUtil().getCountry()) == Cycle.US60hr7days ||
                    currentDaily.resolveCycle(getUserPreferenceUtil().getCountry()) == Cycle.US70hr8days);

            if (neverBeenReset && hasNeverTraveledOutOfState && isUSRegulations) {
                Intent i = new Intent(getAppContext(), SwitchToIntrastateDialogActivity.class);
                // The state is passed as a Serializable extra under the activity's own key.
                i.putExtra(SwitchToIntrastateDialogActivity.Companion.getArgStateKey(), (Serializable) stateNow);
                // NEW_TASK allows starting from the application context; CLEAR_TOP closes
                // activities above an existing instance instead of stacking another.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getAppContext().startActivity(i);
            }
        }
    }
}
