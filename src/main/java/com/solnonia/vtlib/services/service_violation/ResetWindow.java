/*
 * Decides which reset applies next for a driver at a given instant, using an IHosAlgorithm, and
 * stores its type, time and duration. A shift reset is chosen if it lies after the instant.
 * Otherwise a cycle reset is chosen if it lies after the instant. Otherwise the result is
 * RESET_COMPLETE. All three values are fixed in the constructor and exposed only through getters.
 */
package com.solnonia.vtlib.services.service_violation;

import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.model.IHosAlgorithm;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class ResetWindow {

    private final Duration resetDuration;
    private final DateTime resetTime;
    private final ResetType resetType;

    public enum ResetType {
        RESET_COMPLETE("NA - Reset Complete"),
        SHIFT_RESET("Shift Reset"),
        CYCLE_RESET("Cycle Reset");

        /**
         * label is the human-readable text shown for each reset type.
         */
        private final String label;

        ResetType(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }

        // The name the driver status uses for the label
        public final String getName() {
            return getLabel();
        }
    }

    public ResetWindow(IHosAlgorithm hosAlg,  DateTime instant) {
        IDriverDaily driverDaily = hosAlg.getDriverDaily(instant);
        // The shift-reset time is the instant plus the remaining span in left. For example, 08:00
        // plus 3 hours gives 11:00. A zero or negative left makes the time not after the instant,
        // so the shift branch is skipped.
        DateTime whenWillShiftResetOccur = instant.plus(hosAlg.getShiftResetHours(instant).left);
        // Cycle duty hours and shift drive hours are evaluated at the moment the shift reset would
        // occur, not at the instant itself.
        TriSpan cycleDutyHours = hosAlg.getCycleDutyHours(whenWillShiftResetOccur, driverDaily);
        TriSpan shiftDriveHours = hosAlg.getShiftDriveHours(whenWillShiftResetOccur, driverDaily);

        // The shift-reset duration combines the cycle time still left with the shift drive limit,
        // using TimeUtils.minDuration.
        Duration minDuration = TimeUtils.instance.minDuration(cycleDutyHours.left, shiftDriveHours.limit);
        DateTime whenWillCycleResetOccur = instant.plus(hosAlg.getCycleResetHours(instant).left);

        if (whenWillShiftResetOccur.isAfter(instant)) {
            resetType = ResetType.SHIFT_RESET;
            resetDuration = minDuration;
            resetTime = whenWillShiftResetOccur;
        } else if (whenWillCycleResetOccur.isAfter(instant)) {
            resetType = ResetType.CYCLE_RESET;
            // A cycle reset reports only the shift drive limit as its duration.
            resetDuration = shiftDriveHours.limit;
            resetTime = whenWillCycleResetOccur;
        } else {
            resetType = ResetType.RESET_COMPLETE;
            resetDuration = Duration.ZERO;
            // With nothing pending, the time is the epoch and the duration is zero, so these
            // values mean something only together with the type.
            resetTime = new DateTime(0L);
        }
    }

    public final DateTime getResetTime() {
        return resetTime;
    }

    public final Duration getResetDuration() {
        return resetDuration;
    }

    public final ResetType getResetType() {
        return resetType;
    }
}
