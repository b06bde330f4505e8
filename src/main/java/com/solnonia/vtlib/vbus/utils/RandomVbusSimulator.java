/*
 * Produces simulated vehicle-bus readings as VbusData objects, one per generateVbusData call. Each
 * call first checks the current entry of a cyclic list of timed actions; when its random duration
 * has run out, the next action is started, and starting an action replaces the shared speed and
 * target-speed sources, so the driving, power and duty phases change the generated speeds over
 * time. All other fields are read from fixed value sources created with the simulator. Callers
 * must fill the list through getActions() before the first call to generateVbusData.
 */
package com.solnonia.vtlib.vbus.utils;

import android.util.Log;

import com.solnonia.vtlib.model.impl.VbusData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Generates random vehicle bus data for simulation.
 */
public class RandomVbusSimulator
{
    private final String tag = "RandomVbus";

    /**
     * Inner, not static, so subclasses can swap the enclosing simulator's speed sources when they
     * start.
     */
    abstract public class TimedAction
    {
        private DateTime lastStarted;
        private final ValueSource<Double> valueGenerator;
        private final TimeUnit timeUnit;

        private Duration duration;

        public TimedAction(ValueSource<Double> valueGenerator, TimeUnit timeUnit)
        {
            this.valueGenerator = valueGenerator;
            this.timeUnit = timeUnit;
        }

        public final Duration getDuration()
        {
            return duration;
        }

        /**
         * The generated value is truncated to a whole number of the chosen unit, e.g. 2.7 with
         * MINUTES gives 2 minutes; units without a case, such as MICROSECONDS, are treated as
         * minutes.
         */
        private final void computeDuration()
        {
            long timeValue = (long) valueGenerator.getValue().doubleValue();

            switch (timeUnit)
            {
                case DAYS:
                    duration = Duration.standardDays(timeValue);
                    break;
                case HOURS:
                    duration = Duration.standardHours(timeValue);
                    break;
                case MINUTES:
                    duration = Duration.standardMinutes(timeValue);
                    break;
                case SECONDS:
                    duration = Duration.standardSeconds(timeValue);
                    break;
                case MILLISECONDS:
                    duration = Duration.millis(timeValue);
                    break;
                default:
                    duration = Duration.standardMinutes(timeValue);
            }
        }

        /**
         * Restarts the clock and draws a new duration, so repeated runs of the same action can
         * last different times.
         */
        public void start()
        {
            lastStarted = DateTime.now();
            computeDuration();
        }

        /**
         * True only once strictly more than the drawn duration has passed since start; the check
         * runs only when data is generated, so an action can run past its duration.
         */
        public final boolean hasElapsed()
        {
            Duration actualDuration = new Duration(lastStarted, DateTime.now());

            return actualDuration.isLongerThan(duration);
        }
    }

    public final class PowerOnAction extends TimedAction
    {
        public PowerOnAction(ValueSource<Double> valueGenerator, TimeUnit timeUnit)
        {
            super(valueGenerator, timeUnit);
        }

        @Override
        public void start()
        {
            super.start();
            Log.i(tag, "PowerOnAction: " + getDuration().toString());
            // Target speed 0 and speed source fixed at 1500, the same values the on-duty action
            // uses.
            setTargetSpeedGenerator(new ValueHolder<>(0.0));
            setSpeedGenerator(new ValueHolder<>(1500.0));
        }
    }

    public final class PowerOffAction extends TimedAction
    {
        public PowerOffAction(ValueSource<Double> valueGenerator, TimeUnit timeUnit)
        {
            super(valueGenerator, timeUnit);
        }

        @Override
        public void start()
        {
            super.start();
            Log.i(tag, "PowerOffAction: " + getDuration().toString());
            // Both speed sources fixed at 0, the same values the off-duty action uses.
            setTargetSpeedGenerator(new ValueHolder<>(0.0));
            setSpeedGenerator(new ValueHolder<>(0.0));
        }
    }

    public final class DrivingAction extends TimedAction
    {
        public DrivingAction(ValueSource<Double> valueGenerator, TimeUnit timeUnit)
        {
            super(valueGenerator, timeUnit);
        }

        @Override
        public void start()
        {
            super.start();
            Log.i(tag, "DrivingAction: " + getDuration().toString());
            // The only action giving both speed sources ranges instead of fixed values.
            setTargetSpeedGenerator(new RangeValue(100.0, 150.0));
            setSpeedGenerator(new RangeValue(1500.0, 7000.0));
        }
    }

    public final class OnDutyAction extends TimedAction
    {
        public OnDutyAction(ValueSource<Double> valueGenerator, TimeUnit timeUnit)
        {
            super(valueGenerator, timeUnit);
        }

        @Override
        public void start()
        {
            super.start();
            Log.i(tag, "OnDutyAction: " + getDuration().toString());
            setTargetSpeedGenerator(new ValueHolder<>(0.0));
            setSpeedGenerator(new ValueHolder<>(1500.0));
        }
    }

    public final class OffDutyAction extends TimedAction
    {
        public OffDutyAction(ValueSource<Double> valueGenerator, TimeUnit timeUnit)
        {
            super(valueGenerator, timeUnit);
        }

        @Override
        public void start()
        {
            super.start();
            Log.i(tag, "OffDutyAction: " + getDuration().toString());
            setTargetSpeedGenerator(new ValueHolder<>(0.0));
            setSpeedGenerator(new ValueHolder<>(0.0));
        }
    }

    private final RangeValue batteryVoltage = new RangeValue(12.0, 14.0);
    private final RangeValue gearSelection = new RangeValue(0.0, 2.0);
    private final RandomizedRangeValue fuelLevel = new RandomizedRangeValue(0.0, 100.0, -5.0, 5.0);
    /**
     * Not final: replaced by each action's start.
     */
    private ValueSource<Double> speedGenerator = new RangeValue(0.0, 5000.0);
    private final RandomizedRangeValue odometer = new RandomizedRangeValue(0.0, 100000.0, 1.0, 1.0);
    private final RangeValue engineTemp = new RangeValue(5.0, 10.0);
    private final RandomizedRangeValue fuelUsage = new RandomizedRangeValue(0.0, 100.0, -1.0, -0.001);
    private final RangeValue engineRpm = new RangeValue(0.0, 1000.0);
    private final RandomizedRangeValue percentLoad = new RandomizedRangeValue(0.0, 100.0, 0.0, 0.1);
    private final RandomizedRangeValue tripDistance = new RandomizedRangeValue(0.0, 100000.0, 0.0, 1.0);
    private final RandomizedRangeValue engineHours = new RandomizedRangeValue(0.0, 100000.0, 0.0, 1.0);
    private final RangeValue keyOn = new RangeValue(0.0, 2.0);
    private final RandomizedRangeValue ambientTemp = new RandomizedRangeValue(35.0, 45.0, 0.0, 0.01);
    private final RandomizedRangeValue signalStrength = new RandomizedRangeValue(-120.0, -65.0, 0.0, 0.1);
    private final RandomizedRangeValue fuelFlow = new RandomizedRangeValue(0.0, 1000.0, 0.03, 0.03);
    private final RandomizedRangeValue speed = new RandomizedRangeValue(0.0, 1000.0, -20.0, 20.0);
    private final RangeValue brakeApplied = new RangeValue(0.0, 2.0);
    private final RangeValue dataLinkConnected = new RangeValue(0.0, 2.0);
    private final RangeValue batteryLevel = new RangeValue(0.0, 100.0);
    private final RangeValue diagnosticCode = new RangeValue(0.0, 126.0);
    private final RandomizedRangeValue distanceTraveled = new RandomizedRangeValue(0.0, 10000.0, 1.0, 1.0);
    private final RandomizedRangeValue hoursRemaining = new RandomizedRangeValue(0.0, 100.0, 0.0, 0.1);
    private final RandomizedRangeValue totalOdometer = new RandomizedRangeValue(0.0, 1000000.0, 1.0, 1.0);
    private final RangeValue doorStatus = new RangeValue(0.0, 2.0);
    /**
     * Not final: replaced by each action's start; the value in place before the first action
     * starts is only used until then.
     */
    private ValueSource<Double> targetSpeedGenerator= new RangeValue(0.0, 200.0);

    /**
     * Returned as-is by getActions, which is how callers fill and order the schedule; iteration
     * order is list order.
     */
    private final List<TimedAction> actions = new ArrayList();

    /**
     * Index of the running action; it starts at 0, so the first action is only checked, never
     * started, on the first call.
     */
    private int actionIndex;

    public final List<TimedAction> getActions()
    {
        return actions;
    }

    /**
     * Generates a VbusData object with hard-coded or randomized values
     *
     * @return the VbusData.
     */
    public VbusData generateVbusData()
    {
        // Runs first so the speed sources read below belong to the action that is current at this
        // moment.
        advanceAction();

        // One timestamp shared by all the time fields of this reading.
        DateTime dateTime = DateTime.now();

        VbusData vbusData = new VbusData();

        vbusData.setSourceName("SimulatorManager");
        vbusData.setBatteryVoltage(batteryVoltage.getCurrentValue());
        vbusData.setFuelLevel(fuelLevel.getCurrentValue());

        vbusData.setSpeed(speed.getCurrentValue());
        vbusData.setGeneratedSpeed(speedGenerator.getValue());
        vbusData.setSpeedTime(dateTime);

        vbusData.setOdometer(odometer.getCurrentValue());
        vbusData.setOdometerTime(dateTime);

        vbusData.setVersion("1.0.0");
        vbusData.setEngineTemp(engineTemp.getCurrentValue());

        vbusData.setFuelUsage(fuelUsage.getCurrentValue());

        vbusData.setEngineRpm(engineRpm.getCurrentValue());

        vbusData.setPercentLoad(percentLoad.getCurrentValue());
        vbusData.setTripDistance(tripDistance.getCurrentValue());
        vbusData.setEngineHours(engineHours.getCurrentValue());

        // Boolean fields come from sources built with bounds 0 and 2, taking the integer part and
        // testing it against 1.
        vbusData.setKeyOn(keyOn.getCurrentValue().intValue() == 1);
        vbusData.setAmbientTemp(ambientTemp.getCurrentValue());
        vbusData.setSignalStrength(signalStrength.getCurrentValue());
        vbusData.setSignalTime(dateTime);

        vbusData.setFuelFlow(fuelFlow.getCurrentValue());

        vbusData.setFuelFlowTime(dateTime);

        vbusData.setGearSelection(gearSelection.getCurrentValue().intValue());

        vbusData.setBrakeApplied(brakeApplied.getCurrentValue().intValue() == 1);
        vbusData.setDataLinkConnected(dataLinkConnected.getCurrentValue().intValue() == 1);
        vbusData.setBatteryLevel(batteryLevel.getCurrentValue());
        vbusData.setBatteryLevelTime(dateTime);
        vbusData.setDiagnosticCode(diagnosticCode.getCurrentValue().intValue());

        vbusData.setDistanceTraveled(distanceTraveled.getCurrentValue());

        vbusData.setTotalOdometer(totalOdometer.getCurrentValue());

        vbusData.setDoorStatus(doorStatus.getCurrentValue().intValue());

        // setSpeed is called a second time here, now with the target-speed source that the current
        // action installed.
        vbusData.setSpeed(targetSpeedGenerator.getValue());

        vbusData.setTargetSpeedTime(dateTime);
        vbusData.setSourceType("Simulated");

        return vbusData;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list. After the last entry the index wraps to
     * 0, e.g. with three actions it runs 0, 1, 2, 0, and the new action is started immediately.
     */
    private final void advanceAction()
    {
        if (actions.get(actionIndex).hasElapsed())
        {
            actionIndex++;

            if (actionIndex >= actions.size())
                actionIndex = 0;

            actions.get(actionIndex).start();
        }
    }

    private final void setTargetSpeedGenerator(ValueSource<Double> valueSource)
    {
        targetSpeedGenerator = valueSource;
    }

    private final void setSpeedGenerator(ValueSource<Double> valueSource)
    {
        speedGenerator = valueSource;
    }
    }
