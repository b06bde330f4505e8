/*
 * Base dialog that refreshes a countdown on a fixed interval and colors an arc progress by the
 * time remaining. A Handler bound to this fragment posts a delayed message; handleMessage calls
 * onTimerTick and reposts it. Ticks therefore repeat until onPause, onCancel or onDismiss clears
 * the queue. onActivityCreated and onResume start them. Subclasses override onTimerTick and call
 * updateArcProgress, which takes a color from ColorSetList at the index of the first matching
 * entry in PercentageStepList or TimeStepList.
 */
package com.solnonia.vtlib.util;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.solnonia.format.TimeUtils;
import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.circularprogressbar.ArcProgress;

import org.joda.time.Duration;
import org.joda.time.ReadablePeriod;

public class CountdownDialogFragment extends SessionDialogFragment implements Handler.Callback {
    /**
     * Defaults to 60 seconds; setUiUpdateInterval replaces it and reschedules at once.
     */
    private Duration timerIntervalUIUpdate = Duration.standardSeconds(60L);
    private final Handler handler = new Handler(this);
    /**
     * Never assigned, so the message id is 0.
     */
    private int TIMER_ID_UI_UPDATE;
    private final int disabledStateColor = R.color.time_remaining_material_stopped;

    private final ColorSetList mColorSet = new ColorSetList();
    private final PercentageStepList mPercentageStepSet = new PercentageStepList();
    private final TimeStepList mTimeStepSet = new TimeStepList();

    public void onTimerTick() {}

    protected final void updateArcProgress(ArcProgress arcProgressClock, Duration timeMax, Duration timeLeft, String bottomSubText, boolean showCountdownInPercent) {
        int valueMax = (int)timeMax.getStandardSeconds();
        int valueLeft = (int)timeLeft.getStandardSeconds();
        int colorState = this.disabledStateColor;
        int i;

        // Color bands apply only when the arc's state is 1. Any other state keeps
        // disabledStateColor.
        if (arcProgressClock.getState() == 1) {
            if (showCountdownInPercent) {
                // This reduces to left/max*100. Example: max 3600 and left 600 give 100 -
                // 3000/3600*100 ≈ 16.7, which is at most 25, so index 0 (red) is used. Left 2700
                // gives 75, which first fits under 100, so green is used.
                float percentage = 100.0F - (1.0F * valueMax - valueLeft) / valueMax * 100;
                i = 0;

                for(int size = mPercentageStepSet.size(); i < size; ++i) {
                    if (Float.compare(percentage, ((Number)mPercentageStepSet.get(i)).floatValue()) <= 0) {
                        colorState = ((Number)mColorSet.get(i)).intValue();
                        break;
                    }
                }
            } else {
                i = 0;

                for(int size = mTimeStepSet.size(); i < size; ++i) {
                    // Example: 2 hours left is not under 1 hour but is under 3 hours, so index 1
                    // (amber) is used. Any time of 1000 days or more matches no step and keeps the
                    // disabled color.
                    if (timeLeft.isShorterThan(mTimeStepSet.get(i))) {
                        colorState = ((Number)mColorSet.get(i)).intValue();
                        break;
                    }
                }
            }
        }

        // When time is zero or negative, progress stays at the maximum, so the arc shows full.
        int progress = valueMax;
        if (timeLeft.isLongerThan(Duration.ZERO)) {
            progress = valueLeft;
        }

        int color = ContextCompat.getColor(this.getAppContext(), colorState);
        arcProgressClock.setMax(valueMax);
        arcProgressClock.setProgress(progress);
        arcProgressClock.setFinishedStrokeColor(color);
        arcProgressClock.setValueText(TimeUtils.instance.formatHoursMinutesSeconds(timeLeft, false));
        arcProgressClock.setBottomSubtext(bottomSubText);
        arcProgressClock.setSuffixDisplay(false);
        // The text color follows the band only in state 0. In state 1 colorState is the band
        // color, but the text is not recolored.
        if (arcProgressClock.getState() == 0) {
            arcProgressClock.setTextColor(ContextCompat.getColor(this.getAppContext(), colorState));
        }

        // Override display to seconds if time remaining less than 1 minute.
        if (timeLeft.isShorterThan(Duration.standardMinutes(1L))
                && timeLeft.isLongerThan(Duration.ZERO)) {
            // Under one minute only the seconds are shown, padded to two digits with an "s"
            // suffix: 45 seconds shows as "45" with "s". Zero and negative times keep the
            // hours-minutes-seconds text set above.
            String time = new org.joda.time.format.PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendSeconds().toFormatter().print((ReadablePeriod)timeLeft.toPeriod());
            arcProgressClock.setValueText(time);
            arcProgressClock.setSuffixDisplay(true);
            arcProgressClock.setSuffixText("s");
        }
    }

    protected final void setUiUpdateInterval(Duration timerInterval) {
        this.timerIntervalUIUpdate = timerInterval;
        this.scheduleUiUpdate();
    }

    private void scheduleUiUpdate() {
        // Removing the pending message first stops repeated calls, such as onActivityCreated
        // followed by onResume, from stacking parallel tick chains.
        this.handler.removeMessages(this.TIMER_ID_UI_UPDATE);
        Handler uiHandler = this.handler;
        int messageId = this.TIMER_ID_UI_UPDATE;
        uiHandler.sendEmptyMessageDelayed(messageId, this.timerIntervalUIUpdate.getMillis());
    }

    private void cancelUiUpdate() {
        // A null token removes every pending callback and message on this handler, not only the
        // tick message.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An immediate tick draws the dialog before the first delayed message arrives.
        this.onTimerTick();
        this.scheduleUiUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.scheduleUiUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.cancelUiUpdate();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.cancelUiUpdate();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.cancelUiUpdate();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == this.TIMER_ID_UI_UPDATE) {
            this.onTimerTick();
            this.handler.sendEmptyMessageDelayed(this.TIMER_ID_UI_UPDATE, this.timerIntervalUIUpdate.getMillis());
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
