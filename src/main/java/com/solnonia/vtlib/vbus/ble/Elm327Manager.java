/*
 * Drives an ELM327-style adapter over a serial stream by turning the device type into a bus
 * protocol and then into lists of OBD commands. initialize runs a setup list with retries. Only
 * when that list ends does it mark the manager started and, for the two J1939 device types, send
 * the baud-rate commands. Each handleVbusData call then runs the protocol's polling list once and
 * parses each successful reply into the current VbusData, dropping or clamping out-of-range speed,
 * RPM and odometer readings. runJobs is the single executor: it shares errorCount with the
 * callbacks, reports a connection error after too many counted failures, and stops early once
 * stop() sets the volatile flag.
 */
package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Observer;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.connection.VehicleDataField;
import com.solnonia.vtlib.vbus.utils.CanBusSpeed;
import com.solnonia.vtlib.vbus.utils.requests.VbusRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.DistanceRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.EngineHoursRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.EngineRpmRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.ProbeRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.VinRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.WheelSpeedRequest;
import com.solnonia.vtlib.vbus.utils.requests.obdii.SpeedRequest;
import com.solnonia.vtlib.vbus.utils.requests.obdii.TachometerRequest;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

public final class Elm327Manager extends DataReader {
    /**
     * Holder for the log tag, shared with BaudSetCallback through getTag.
     */
    public static final Companion Companion = new Companion();

    private static final String TAG = Elm327Manager.class.getSimpleName();

    /**
     * Counted failures may reach 30; the 31st in a row without a success in between makes runJobs
     * report a connection error and abandon the list.
     */
    private static int MAX_RETRIES = 30;
    /**
     * Either an ObdProtocols constant name or the J1708 marker; buildInitCommands and
     * buildProtocolCommands both branch on it.
     */
    private final String protocolName;
    private final EldDeviceType deviceType;
    /**
     * Marker for the J1708 device type; it is not an ObdProtocols name, so it must never reach
     * ObdProtocols.valueOf.
     */
    private final String J1708Protocol;
    /**
     * Last request id handed out by enqueueJob; reset to zero only at the start of initialize, so
     * later polling lists keep counting upward from the setup ids.
     */
    private long commandSequence;
    /**
     * Set by selectBaudRate only for the two J1939 device types and stays null otherwise.
     */
    private CanBusSpeed baudRate;
    /**
     * Becomes true when the setup list completes, which keeps initialize from sending the setup
     * commands again.
     */
    private boolean started;
    /**
     * Consecutive counted failures, shared between runJobs and initialize's error callback; every
     * successful job resets it to zero.
     */
    private int errorCount;
    /**
     * Written by stop() and read by the runJobs loop, which may run on another thread; volatile
     * makes the write visible to that loop.
     */
    private volatile boolean stopRequested;

    /**
     * Hooks that runJobs calls for each job: onJobSuccess after a command runs without throwing,
     * onJobError only for an unsupported command, and onComplete only when the loop ends because
     * the list emptied or a stop was requested, never after the error limit.
     */
    interface JobCallback {
        void onJobSuccess(VbusRequest job);
        void onJobError(VbusRequest job, Throwable error);
        void onComplete();
    }

    public Elm327Manager(Context appContext,
                         AppPreferences devicePrefs,
                         IUserSession userSession,
                         Handler workerThreadHandler,
                         IAsset selectedVehicle,
                         String deviceName,
                         SerialStreamAdapter streamAdapter,
                         EldDeviceType vbusDevice,
                         Observer<VbusData> vbusDataObserver,
                         ConnectionErrorListener errorHandler) {
        super(appContext, devicePrefs, userSession, workerThreadHandler, selectedVehicle, deviceName, streamAdapter, vbusDataObserver, errorHandler);

        deviceType = vbusDevice;
        J1708Protocol = "J1708";

        // J1939 device types map to SAE J1939 CAN, ELM325_J1708 maps to the "J1708" marker, and
        // any other type maps to automatic protocol detection.
        switch (deviceType) {
            case ELM327_J1939:
                protocolName = com.github.pires.obd.enums.ObdProtocols.SAE_J1939_CAN.name();
                break;
            case ELM327_J1939_GREEN:
                protocolName = com.github.pires.obd.enums.ObdProtocols.SAE_J1939_CAN.name();
                break;
            case ELM325_J1708:
                protocolName = J1708Protocol;
                break;
            default:
                protocolName = com.github.pires.obd.enums.ObdProtocols.AUTO.name();
                break;
        }
    }

    @Override
    protected Set<VehicleDataField> getRequiredVars() {
        // Adds vehicle speed to the set the base class returns and hands that same set back.
        Set<VehicleDataField> vars = super.getRequiredVars();
        vars.add(VehicleDataField.VEHICLE_SPEED);
        return vars;
    }

    @Override
    protected void initialize() {
        // Skipped once setup has completed, so repeated calls do not reset the adapter again.
        if (!started) {
            // Restarting the numbering gives the setup requests ids 1 to 6, or 1 to 7 when a
            // protocol-select command is added.
            commandSequence = 0;
            List<VbusRequest> initCommands = buildInitCommands();

            // With keepHead true, each setup command is retried until it succeeds or the error
            // limit is passed; in the latter case onComplete never runs and started stays false.
            runJobs(initCommands, true, new JobCallback() {
                @Override
                public void onJobSuccess(VbusRequest job) {
                }

                @Override
                public void onJobError(VbusRequest job, Throwable exception) {
                    // runJobs does not count unsupported-command errors itself, so counting them
                    // here is what lets a repeatedly unsupported setup command reach the error
                    // limit.
                    errorCount++;
                }

                @Override
                public void onComplete() {
                    // Baud selection runs on the same thread after the setup list ends, so its
                    // commands follow the reset and the protocol selection.
                    started = true;
                    selectBaudRate();
                }
            });


        }
    }

    public final void selectBaudRate() {
        // Example: ELM327_J1939_GREEN selects J1939_15, so configureBaudRate sends the SV 01
        // probe; non-J1939 types leave baudRate untouched and send nothing.
        switch (deviceType) {
            case ELM327_J1939:
                baudRate = CanBusSpeed.J1939_11;
                break;
            case ELM327_J1939_GREEN:
                baudRate = CanBusSpeed.J1939_15;
                break;
            default:
                return;
        }

        CanBusSpeed speed = baudRate;

        configureBaudRate(speed);
    }

    @Override
    protected void handleVbusData(VbusData vbusData) {
        // The timestamp is set before polling, while the parsed readings are written through
        // getCurrentData().
        vbusData.setTimestamp(DateTime.now());
        // With keepHead false, each polling command is tried once per call, and a failed one is
        // skipped until the next call.
        runJobs(buildProtocolCommands(), false, new JobCallback() {
            @Override
            public void onJobSuccess(VbusRequest job) {
                // Only successful replies are parsed, so a failed job leaves the current values as
                // they were.
                parseJobResponse(job);
            }

            @Override
            public void onJobError(VbusRequest job, Throwable exception) {
            }

            @Override
            public void onComplete() {
            }
        });

    }

    /**
     * Runs the jobs in order. With keepHead set, a job stays at the head of the list
     * until it succeeds, so failed jobs are retried.
     */
    private void runJobs(List<VbusRequest> jobs, boolean keepHead, JobCallback onFinish) {

        // The stop flag is checked before each job, so stop() ends the run after the command in
        // progress; a stopped run still calls onComplete.
        while (jobs.size() > 0 && !stopRequested) {
            VbusRequest job;
            // With keepHead the job is only peeked, so a failure leaves it at the head and the
            // next pass runs it again; otherwise it is removed up front and runs once.
            if (keepHead) {
                job = jobs.get(0);
            } else {
                job = jobs.remove(0);
            }

            try {
                job.setState(VbusRequest.RequestState.RUNNING);
                job.getCommand().run(getStreamAdapter().getInputStream(), getStreamAdapter().getOutputStream());
                onFinish.onJobSuccess(job);
                if (keepHead) {
                    jobs.remove(0);
                }
                // Any success resets the count, so the limit measures consecutive failures rather
                // than a total.
                errorCount = 0;
            } catch (com.github.pires.obd.exceptions.UnsupportedCommandException unsupportedException) {
                job.setState(VbusRequest.RequestState.NOT_SUPPORTED);
                Log.e(Companion.getTag(), "Unsupported command: " + job.getCommand().getName(), unsupportedException);
                // This is the only failure passed to onJobError, and runJobs does not add it to
                // errorCount itself.
                onFinish.onJobError(job, unsupportedException);
            } catch (com.github.pires.obd.exceptions.NonNumericResponseException nonNumericException) {
                job.setState(VbusRequest.RequestState.EXECUTION_ERROR);
                // Neither counted nor reported to the callback; with keepHead the job stays at the
                // head and is tried again.
                Log.e(Companion.getTag(), "NonNumeric response: " + job.getCommand().getName());
            } catch (com.github.pires.obd.exceptions.ResponseException responseException) {
                // A response exception marks the job finished and raises errorCount only when
                // keepHead retries the job.
                job.setState(VbusRequest.RequestState.FINISHED);
                Log.e(Companion.getTag(), "ResponseException: " + job.getCommand().getName(), responseException);
                if (keepHead) {
                    ++errorCount;
                }
            } catch (IOException ioException) {
                job.setState(VbusRequest.RequestState.EXECUTION_ERROR);
                Log.e(Companion.getTag(), "Failed to run ELM327 command." + job.getCommand().getName() + " -> " + ioException.getMessage());
                ++errorCount;
                // Waits 50 ms before the loop moves on or retries.
                this.sleep(50);
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag that catching the exception cleared, so code further
                // up the stack can still see it.
                Thread.currentThread().interrupt();
                job.setState(VbusRequest.RequestState.EXECUTION_ERROR);
                Log.e(Companion.getTag(), "Failed to run ELM327 command." + job.getCommand().getName() + " -> " + interruptedException.getMessage());
                ++errorCount;
            } catch (Exception exception) {
                job.setState(VbusRequest.RequestState.EXECUTION_ERROR);
                Log.e(Companion.getTag(), "Failed to run ELM327 command." + job.getCommand().getName() + " -> " + exception.getMessage());
                if (keepHead) {
                    ++errorCount;
                }
            }

            // Example: 31 counted failures in a row make errorCount 31, which is greater than 30,
            // so the error handler is told and the method returns without calling onComplete.
            if (errorCount > MAX_RETRIES) {
                getErrorHandler().onConnectionError("ELM connection timed out", true);
                return;
            }
        }

        onFinish.onComplete();
    }

    private void parseJobResponse(VbusRequest job) {
        Double d;
        // The command name chooses which VbusData field the calculated result fills; both the
        // library's command names and the VbusData names are accepted.
        String response = job.getCommand().getCalculatedResult();
        String name = job.getCommand().getName();

        if (Objects.equals(name, "Vehicle Speed") || Objects.equals(name, VbusData.Companion.getVbusVehicleSpeedKph())) {
            try {
                double vehicleSpeed = Double.valueOf(response).doubleValue();
                // Speeds above 160 are stored as null, and exactly 160 is kept: "172" gives null,
                // "95" gives 95.0.
                Double validatedValue = Double.compare(vehicleSpeed, (double) 160) > 0 ? null : Double.valueOf(vehicleSpeed);
                getCurrentData().setVehicleSpeedKph(validatedValue);
                getCurrentData().setVehicleSpeedTimestamp(DateTime.now());
            } catch (java.lang.NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_VEHICLE_SPEED_KPH " + response;
                Log.e(Companion.getTag(), msg);

                // An unparsable reply leaves the field unchanged; the message reaches the crash
                // log only in debug mode, and the same pattern repeats in every branch below.
                if (getDevicePrefs().isDebugMode()) {
                    CrashLogger.logMessage(Companion.getTag(), msg);
                }
            }
        } else if (Objects.equals(name, "Engine RPM") || Objects.equals(name, VbusData.Companion.getVbusEngRpm())) {
            try {
                double engineRPM = Double.valueOf(response).doubleValue();
                // Negative RPM readings are dropped without changing any field.
                if (!(engineRPM < (double) 0)) {
                    // Readings above 8100 are treated as the engine being off, so "9000" becomes
                    // 0.
                    if (engineRPM > (double) 8100) {
                        engineRPM = (double) 0;
                    }

                    // At zero RPM the odometer and engine hours are copied from the last data, or
                    // set to null when there is no last data, and both timestamps are refreshed.
                    if (engineRPM == (double) 0) {
                        d = null;

                        VbusData lastData = getLastData();
                        getCurrentData().setOdometerKm(lastData != null ? lastData.getOdometerKm() : d);
                        getCurrentData().setEngineTotalHours(lastData != null ? lastData.getEngineTotalHours() : d);
                        getCurrentData().setOdometerTimestamp(DateTime.now());
                        getCurrentData().setEngineRpmTimestamp(DateTime.now());
                    }

                    getCurrentData().setEngineRpm(Double.valueOf(engineRPM));
                    getCurrentData().setEngineRpmTimestamp(DateTime.now());
                }
            } catch (java.lang.NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_ENG_RPM " + response;
                Log.e(Companion.getTag(), msg);

                if (getDevicePrefs().isDebugMode()) {
                    CrashLogger.logMessage(Companion.getTag(), msg);
                }
            }
        } else if (Objects.equals(name, VbusData.Companion.getVbusEngCoolantTemp())) {
            try {
                getCurrentData().setEngineCoolantTemp(Double.valueOf(Double.valueOf(response).doubleValue()));
            } catch (java.lang.NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_ENG_COOLANT_TEMP " + response;
                Log.e(Companion.getTag(), msg);

                if (getDevicePrefs().isDebugMode()) {
                    CrashLogger.logMessage(Companion.getTag(), msg);
                }
            }
        } else if (Objects.equals(name, VbusData.Companion.getVbusEngTotalHours())) {
            try {
                // Negative engine hours are ignored.
                if (!(Double.valueOf(response).doubleValue() < (double) 0)) {
                    getCurrentData().setEngineTotalHours(Double.valueOf(Double.valueOf(response).doubleValue()));
                    getCurrentData().setEngineHoursTimestamp(DateTime.now());
                }
            } catch (java.lang.NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_ENG_TOTAL_HOURS " + response;
                Log.e(Companion.getTag(), msg);

                if (getDevicePrefs().isDebugMode()) {
                    CrashLogger.logMessage(Companion.getTag(), msg);
                }
            }
        } else if (Objects.equals(name, VbusData.Companion.getVbusFuelLevel())) {
            try {
                getCurrentData().setFuelLevel(Double.valueOf(Double.valueOf(response).doubleValue()));
            } catch (java.lang.NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_FUEL_LEVEL " + response;
                Log.e(Companion.getTag(), msg);

                if (getDevicePrefs().isDebugMode()) {
                    CrashLogger.logMessage(Companion.getTag(), msg);
                }
            }
        } else if (Objects.equals(name, VbusData.Companion.getVbusFuelEconomy())) {
            try {
                getCurrentData().setFuelEconomy(Double.valueOf(Double.valueOf(response).doubleValue()));
            } catch (java.lang.NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_FUEL_ECONOMY " + response;
                Log.e(Companion.getTag(), msg);

                if (getDevicePrefs().isDebugMode()) {
                    CrashLogger.logMessage(Companion.getTag(), msg);
                }
            }
        } else if (Objects.equals(name, VbusData.Companion.getVbusHiResOdometer())) {
            try {
                double odometer = Double.valueOf(response).doubleValue();
                // Negative values are ignored; this branch stores the reading without the jump
                // check used for the odometer-km branch.
                if (!(odometer < (double) 0)) {
                    getCurrentData().setOdometerKm(Double.valueOf(odometer));
                    getCurrentData().setOdometerTimestamp(DateTime.now());
                }
            } catch (java.lang.NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_HI_RES_ODOMETER " + response;
                Log.e(Companion.getTag(), msg);

                if (getDevicePrefs().isDebugMode()) {
                    CrashLogger.logMessage(Companion.getTag(), msg);
                }
            }
        } else if (Objects.equals(name, VbusData.Companion.getVbusOdometerKm())) {
            try {
                d = Double.valueOf(response);
                Double odo = d;
                // Negative readings are dropped.
                if (d == null || Double.compare(d.doubleValue(), 0) >= 0) {

                    // Example: with a last reading of 52000, a reply of 53500 differs by 1500, so
                    // 52000 is kept; a reply of 51800 differs by 200 and is stored as is.
                    VbusData lastData = getLastData();
                    if (lastData != null) {
                        Double lastOdometerValue = lastData.getOdometerKm();
                        if (lastOdometerValue != null) {
                            double lastOdometer = lastOdometerValue.doubleValue();
                            // A jump of more than 1000 from the last reading keeps the smaller value
                            if (Math.abs(Double.valueOf(d).doubleValue() - lastOdometer) > (double) 1000) {
                                odo = Double.valueOf(Math.min(Double.valueOf(d).doubleValue(), getLastData().getOdometerKm().doubleValue()));
                            }
                        }
                    }

                    getCurrentData().setOdometerKm(odo);
                    getCurrentData().setOdometerTimestamp(DateTime.now());
                }
            } catch (java.lang.NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_ODOMETER_KM " + response;
                Log.e(Companion.getTag(), msg);

                if (getDevicePrefs().isDebugMode()) {
                    CrashLogger.logMessage(Companion.getTag(), msg);
                }
            }
        } else if ((Objects.equals(name, "Vehicle Identification Number (VIN)") || Objects.equals(name, VbusData.Companion.getVbusVin())) && response.length() == 17) {
            VbusData data = getCurrentData();
            String calculatedResult = response;
            data.setVin(calculatedResult);
        }

    }

    private LinkedList<VbusRequest> buildInitCommands() {
        LinkedList<VbusRequest> jobs = new LinkedList<>();

        // Commands are sent in queue order because runJobs takes jobs from the head: the ATI
        // probe, the reset, echo off twice, line feeds off, then the timeout setting.
        enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new ProbeRequest("ATI")));
        enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new com.github.pires.obd.commands.protocol.ObdResetCommand()));

        enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new com.github.pires.obd.commands.protocol.EchoOffCommand()));
        enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new com.github.pires.obd.commands.protocol.EchoOffCommand()));
        enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new com.github.pires.obd.commands.protocol.LineFeedOffCommand()));
        enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new com.github.pires.obd.commands.protocol.TimeoutCommand(255)));

        // J1708 has no ObdProtocols constant, so the select-protocol command is left out;
        // ObdProtocols.valueOf would throw IllegalArgumentException on that name.
        if (!Objects.equals(protocolName, J1708Protocol)) {
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new com.github.pires.obd.commands.protocol.SelectProtocolCommand(com.github.pires.obd.enums.ObdProtocols.valueOf(protocolName))));
        }

        return jobs;

    }

    private LinkedList<VbusRequest> buildProtocolCommands() {
        LinkedList<VbusRequest> jobs = new LinkedList<>();
        String protocol = protocolName;

        // The polling list follows the protocol: J1939 requests VIN, wheel speed, RPM, distance
        // and engine hours; J1708 requests speed and tachometer; any other protocol uses the
        // standard OBD-II VIN, speed and RPM commands.
        if (Objects.equals(protocol, com.github.pires.obd.enums.ObdProtocols.SAE_J1939_CAN.name())) {
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new VinRequest()));
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new WheelSpeedRequest()));
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new EngineRpmRequest()));
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new DistanceRequest()));
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new EngineHoursRequest()));
        } else if (Objects.equals(protocol, J1708Protocol)) {
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new SpeedRequest()));
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new TachometerRequest()));
        } else {
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new com.github.pires.obd.commands.control.VinCommand()));
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new com.github.pires.obd.commands.SpeedCommand()));
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new com.github.pires.obd.commands.engine.RPMCommand()));
        }

        return jobs;

    }

    private void configureBaudRate(CanBusSpeed speed) {
        LinkedList<VbusRequest> jobs = new LinkedList<>();

        // J1939_11 sends the SV 02 setting and any other speed sends SV 01; the ON command is
        // queued after either one.
        if (Objects.equals(speed, CanBusSpeed.J1939_11)) {
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new ProbeRequest("AT PP 2B SV 02")));
        } else {
            enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new ProbeRequest("AT PP 2B SV 01")));
        }

        enqueueJob(jobs, new VbusRequest((com.github.pires.obd.commands.ObdCommand) new ProbeRequest("AT PP 2B ON")));

        // Each baud command runs once without a retry, and the results are only logged.
        runJobs(jobs, false, new BaudSetCallback());
    }

    private void enqueueJob(List<VbusRequest> jobs, VbusRequest job) {
        // Ids follow queue order and keep increasing across every list built after initialize
        // resets the counter.
        ++commandSequence;
        job.setRequestId(Long.valueOf(commandSequence));
        jobs.add(job);
    }

    private void sleep(int sleepTimeMillis) {
        try {
            Thread.sleep((long) sleepTimeMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interruption is logged and the flag restored, and the method returns early
            // instead of throwing.
            Log.e(Companion.getTag(), "[ELM32XBluetoothManager][parseData]Sleep Exception", e);
        }

    }

    @Override
    public void stop() {
        // The flag is set before the base stop so that a running runJobs loop exits before its
        // next command.
        stopRequested = true;
        super.stop();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Package-private so that BaudSetCallback in the same package can log under the manager's
         * tag.
         */
        String getTag() {
            return TAG;
        }
    }
}
