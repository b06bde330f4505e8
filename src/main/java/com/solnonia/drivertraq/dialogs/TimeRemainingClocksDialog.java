/*
 * Shows hours-of-service clocks as four arcs and refreshes them every second through onTimerTick,
 * which re-reads the HOS algorithm on each tick. In locked mode the dialog cannot be cancelled,
 * shows the IFTA off-road and toll-road checkboxes, and gets an OK button only in debug mode or
 * with the simulator device. The two checkboxes exclude each other. A tap never changes a box
 * directly: it opens a confirmation, and on confirm the matching road event is recorded, the user
 * preference is flipped, and the box is set from the stored value. With more than one session, a
 * neutral button opens driver switching.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.circularprogressbar.ArcProgress;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.event2.OffRoad;
import com.solnonia.vtlib.event2.OnRoad;
import com.solnonia.vtlib.event2.TollRoadEnd;
import com.solnonia.vtlib.event2.TollRoadStart;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.CountdownDialogFragment;
import com.solnonia.vtlib.util.HosHistoryUtils;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimeRemainingClocksDialog extends CountdownDialogFragment {

    public static final String TAG_LOCKED_TIME_REMAINING_CLOCKS_DIALOG = "LockedTimeRemainingClocks";
    public static final String TAG_TIME_REMAINING_CLOCKS_DIALOG = "TimeRemainingClocks";

    private ArcProgress cycleAP;
    private ArcProgress driveAP;
    private ArcProgress breakAP;
    private ArcProgress shiftAP;
    private AppPreferences devicePrefs;
    private CheckBox cbOffRoad;
    private CheckBox cbTollRoad;
    private boolean isTollRoad;
    private boolean isBreakRequired;
    private boolean isOffRoad;

    /**
     * Locked dialogs are also made non-cancelable here, so back press and outside taps cannot
     * close them.
     */
    public static TimeRemainingClocksDialog newInstance(boolean isLock) {
        Bundle args = new Bundle();
        args.putBoolean("is_lock", isLock);
        TimeRemainingClocksDialog dialog = new TimeRemainingClocksDialog();
        dialog.setArguments(args);
        if (isLock) {
            dialog.setCancelable(false);
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so devicePrefs is ready for the lock check there.
        devicePrefs = getAppComponent().getDevicePrefs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_time_remaining_clocks, null);
        boolean isLock = getArguments().getBoolean("is_lock");
        // Starting checkbox state comes from the stored user preferences, not from saved instance
        // state.
        isOffRoad = getUserPreferenceUtil().isOffRoad();
        isTollRoad = getUserPreferenceUtil().isTollRoad();

        driveAP = (ArcProgress) v.findViewById(R.id.drive_arcprogress);
        breakAP = (ArcProgress) v.findViewById(R.id.break_arcprogress);
        shiftAP = (ArcProgress) v.findViewById(R.id.shift_arcprogress);
        cycleAP = (ArcProgress) v.findViewById(R.id.cycle_arcprogress);
        LinearLayout llIftaFieldsWrapper = (LinearLayout) v.findViewById(R.id.iftaFieldsWrapper);
        cbOffRoad = (CheckBox) v.findViewById(R.id.cbOffRoad);
        cbTollRoad = (CheckBox) v.findViewById(R.id.cbTollRoad);

        // The daily for the current moment decides which arcs are visible; that visibility is not
        // re-evaluated on later ticks.
        IDriverDaily daily = getHosAlgorithm().getDailyAt(DateTime.now());

        // Also gates updateBreakClock on every tick, so a hidden break arc is never given progress
        // values.
        isBreakRequired = HosExceptionRules.INSTANCE.isDriveLimitAvailable(getHosAlgorithm().getCountry(), daily);
        breakAP.setVisibility(isBreakRequired ? View.VISIBLE : View.GONE);

        boolean showCycleAP = HosExceptionRules.INSTANCE.isNotAlbertaInCanada(getHosAlgorithm().getCountry(), daily);
        cycleAP.setVisibility(showCycleAP ? View.VISIBLE : View.GONE);

        // One-second interval drives onTimerTick.
        setUiUpdateInterval(Duration.standardSeconds(1));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Requires a sticky VbusDataEvent already posted on the default bus; its device name is
        // compared with the simulator label below.
        VbusData data = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();
        if (getAppState().getUserSessions().size() > 1) {
            // The click listener is null here and is replaced in onStart.
            builder.setNeutralButton(getString(R.string.lsw_access_codriver_logs_button_text), null);
        }

        // A locked dialog can only be closed in debug mode or with the simulator device
        if (!isLock ||
                devicePrefs.isDebugMode() ||
                EldDeviceType2.Simulator.getLabel().equals(data.getDeviceName())) {

            // With a null listener the AlertDialog simply dismisses on OK.
            builder.setPositiveButton(R.string.ok, null);
        }

        llIftaFieldsWrapper.setVisibility(isLock ? View.VISIBLE : View.GONE);

        cbOffRoad.setChecked(isOffRoad);
        // A box starts disabled when the other one is on, so both can never be on together.
        cbOffRoad.setEnabled(!isTollRoad);
        cbOffRoad.setOnClickListener(view -> {
            // Revert the toggle; the state changes only after confirmation
            boolean isChecked = cbOffRoad.isChecked();
            cbOffRoad.setChecked(!isChecked);
            showOffRoadConfirmation();
        });

        cbTollRoad.setChecked(isTollRoad);
        // Initial enabling is done by hand because the checked-change listeners are attached only
        // afterwards.
        cbTollRoad.setEnabled(!isOffRoad);
        cbTollRoad.setOnClickListener(view -> {
            boolean isChecked = cbTollRoad.isChecked();
            cbTollRoad.setChecked(!isChecked);
            showTollRoadConfirmation();
        });

        // These listeners keep the exclusion in step for every programmatic setChecked. A tap
        // toggles the box and then reverts it, so the other box is disabled and re-enabled, and
        // ends unchanged.
        cbTollRoad.setOnCheckedChangeListener((buttonView, isChecked) -> cbOffRoad.setEnabled(!isChecked));

        cbOffRoad.setOnCheckedChangeListener((buttonView, isChecked) -> cbTollRoad.setEnabled(!isChecked));

        builder.setTitle(getString(R.string.main_hos_time_remaining));

        AlertDialog dialog = builder.create();

        dialog.setView(v, 0, 0, 0, 0);

        return dialog;
    }

    /**
     * Wording follows the current state: while off road, the dialog offers going back on road.
     */
    private void showOffRoadConfirmation() {
        String title = isOffRoad ? getString(R.string.on_road) : getString(R.string.scd_off_road);
        String message = isOffRoad ? getString(R.string.on_road_confirmation_message) :
                getString(R.string.off_road_confirmation_message);
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(title, message, null);

        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onPositiveClicked(DialogFragment dialog) {
                // Records OnRoad or OffRoad stamped with the current time and the latest sticky
                // vehicle data before flipping the preference.
                VbusData data = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();
                if (isOffRoad) {
                    new OnRoad(getUserSession(), data, DateTime.now()).recordEvent();
                } else {
                    new OffRoad(getUserSession(), data, DateTime.now()).recordEvent();
                }

                getUserPreferenceUtil().setOffRoad(!isOffRoad);
                // Re-reading the preference keeps the field equal to what was actually stored.
                isOffRoad = getUserPreferenceUtil().isOffRoad();
                // This setChecked fires the checked-change listener, which updates whether the
                // toll-road box is enabled.
                cbOffRoad.setChecked(isOffRoad);
            }

            @Override
            public void onNegativeClicked(DialogFragment dialog) {
            }

            @Override
            public void onNeutralClicked(DialogFragment dialog) {
            }
        });
        confirmDialog.show(getFragmentManager(), "OffOnRoadConfirmation");
    }

    private void showTollRoadConfirmation() {
        String title = getString(R.string.toll_road);
        String message = isTollRoad ? getString(R.string.end_toll_road_confirmation_message) :
                getString(R.string.start_toll_road_confirmation_message);
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(title, message, null);

        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onPositiveClicked(DialogFragment dialog) {
                VbusData data = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();
                // Same pattern as off road: while on a toll road it ends it, otherwise it starts
                // one.
                if (isTollRoad) {
                    new TollRoadEnd(getUserSession(), data, DateTime.now()).recordEvent();
                } else {
                    new TollRoadStart(getUserSession(), data, DateTime.now()).recordEvent();
                }

                getUserPreferenceUtil().setTollRoad(!isTollRoad);
                isTollRoad = getUserPreferenceUtil().isTollRoad();
                cbTollRoad.setChecked(isTollRoad);
            }

            @Override
            public void onNegativeClicked(DialogFragment dialog) {
            }

            @Override
            public void onNeutralClicked(DialogFragment dialog) {
            }
        });
        confirmDialog.show(getFragmentManager(), "TollRoadConfirmation");
    }


    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // onStart runs after the dialog is created, so its buttons exist. Replacing the
            // neutral button's click listener keeps this dialog open while ChooseDriverDialog,
            // with make-driver hidden, appears on top.
            Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            button.setOnClickListener(v -> ChooseDriverDialog.newInstance(true).show(getFragmentManager(), "SwitchDriver"));
        }

    }

    @Override
    public void onTimerTick() {
        super.onTimerTick();

        DateTime now = DateTime.now();
        IDriverDaily daily = getHosAlgorithm().getDailyAt(now);
        TriSpan cycleSpan = getHosAlgorithm().getDriveSpan(now, daily);
        // cycleAP shows getDriveSpan's limit and time left as returned, with no cap.
        updateArcProgress(cycleAP, cycleSpan.limit, cycleSpan.left, "", false);

        // Each clock can never show more than the clocks that bound it
        TriSpan shiftSpan = getHosAlgorithm().getCycleSpan(now, daily);
        // shiftAP takes the smaller of each value: with 3 h left on cycleSpan and 5 h on
        // shiftSpan, the arc shows 3 h.
        updateArcProgress(shiftAP, TimeUtils.INSTANCE.minDuration(cycleSpan.limit, shiftSpan.limit),
                TimeUtils.INSTANCE.minDuration(cycleSpan.left, shiftSpan.left),
                "",
                false);

        TriSpan driveSpan = getHosAlgorithm().getOnDutySpan(now, daily);

        // driveAP is capped by all three spans, so it never shows more than either arc drawn
        // above.
        updateArcProgress(driveAP, TimeUtils.INSTANCE.minDuration(cycleSpan.limit, shiftSpan.limit, driveSpan.limit),
                TimeUtils.INSTANCE.minDuration(cycleSpan.left, shiftSpan.left, driveSpan.left),
                "",
                false);

        // Break arc state is 0 in off duty, sleeper or waiting at site, and 1 otherwise; it is set
        // on every tick even when the arc is hidden.
        EventType eventType = getHosAlgorithm().getLastHos().getEventType();
        if (eventType == EventType.OffDuty || eventType == EventType.Sleeper || eventType == EventType.WaitingAtSite) {
            breakAP.setState(0);
        } else {
            breakAP.setState(1);
        }
        if (isBreakRequired) {
            updateBreakClock(now);
        }

    }

    /**
     * When a rest break is required, the arc counts down the off-duty span. Otherwise it counts
     * the drive window until a break is due, each with its own sub-text format. Both clamp
     * negative time left to zero, so 10 minutes overdue shows as 0.
     */
    private void updateBreakClock(DateTime time) {

        if (HosHistoryUtils.instance.isRestBreakRequired(getHosAlgorithm(), getHosAlgorithm().getLastHos())) {
            TriSpan breakSpan = getHosAlgorithm().getOffDutySpan(time);

            String subTextFormat = getResources().getString(R.string.apc_break_time_left_bottom_sub_text);

            updateArcProgress(breakAP, breakSpan.limit, TimeUtils.INSTANCE.maxDuration(breakSpan.left, Duration.ZERO), subTextFormat, false);

        } else {
            TriSpan diverSpan = getHosAlgorithm().getDriveWindow(time);

            String subTextFormat = getResources().getString(R.string.apc_break_time_till_bottom_sub_text);

            updateArcProgress(breakAP, diverSpan.limit, TimeUtils.INSTANCE.maxDuration(diverSpan.left, Duration.ZERO), subTextFormat, false);

        }


    }
}
