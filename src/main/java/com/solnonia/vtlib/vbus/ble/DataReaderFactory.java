/*
 * Builds one device reader for the current ELD device type. Each reader gets the context,
 * preferences and session taken at construction, plus the worker handler, manager name, vehicle
 * and error listener given to the setters. Each create method serves one kind of connection (a BLE
 * device, a Bluetooth socket, a file-descriptor stream, a network socket, an address, or none) and
 * switches on the stored type. All readers push into the same PublishSubject, which
 * getVbusDataSubject exposes, observed on the worker looper once setWorkerHandler has run. The
 * second group of public methods forwards to the first under other names.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.stream.BluetoothSocketStreams;
import com.solnonia.vtlib.vbus.stream.ParcelFileDescriptorStreams;
import com.solnonia.vtlib.vbus.stream.SocketStreams;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.net.InetAddress;

import javax.inject.Provider;

/**
 * Builds the reader for the ELD device type stored in preferences, or for the device of the vehicle
 * given to setVehicle. Each create method returns null
 * for any other type and only logs it. Call the setters before any create method, because each
 * reader gets the field values when it is built and later setter calls don't reach it.
 */
public class DataReaderFactory {
    private static final String TAG = DataReaderFactory.class.getSimpleName();

    /**
     * This one object is passed to every reader as its data observer; getVbusDataSubject returns
     * its data on the worker handler's looper. Consumers subscribe once there and get data from
     * whichever reader was built.
     */
    private final io.reactivex.subjects.PublishSubject<VbusData> vbusDataSubject = io.reactivex.subjects.PublishSubject.create();
    /** The subject's data delivered on the worker handler's looper, once a handler is set. */
    private Observable<VbusData> observedData;
    private final Context appContext;
    private final AppPreferences devicePreferences;
    private final IUserSession session;
    /**
     * Read again by every create call, so a type change from setVehicle affects only readers built
     * afterwards.
     */
    private EldDeviceType readerType;
    /**
     * workerHandler, managerName, selectedVehicle and errorHandler stay null until their setters
     * run and are passed to readers as they are.
     */
    private Handler workerHandler;
    private String managerName;
    private IAsset selectedVehicle;
    private ConnectionErrorListener errorHandler;

    public DataReaderFactory(Provider<Context> appContextProvider,
                             Provider<AppPreferences> devicePreferencesProvider,
                             Provider<IUserSession> sessionProvider) {
        // Each provider is asked once here, so the factory keeps these three objects for its whole
        // life.
        appContext = appContextProvider.get();
        devicePreferences = devicePreferencesProvider.get();
        session = sessionProvider.get();
        // The device type from preferences, until setVehicle takes the vehicle's own device.
        readerType = devicePreferences.getVehicleEldDevice().getVbusDevice();
    }

    /**
     * Returns a Bluetooth LE reader for ASTUS, VALDELIN_LMU_4230BLE, XIRGO or IOSIX, and null for
     * any other type.
     */
    public BaseBleDataReader createXirgoReader(BluetoothDevice device) {
        // Stays null unless one of the four BLE types matches.
        BaseBleDataReader reader = null;

        switch (readerType) {
            case ASTUS:
                // Each reader takes the field values as they are now; vbusDataObserver() gives
                // every reader the same shared subject.
                reader = new AstusBleDataReader(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, device, vbusDataObserver(), errorHandler);
                break;
            case VALDELIN_LMU_4230BLE:
                reader = new ValdeLinBleDataReader(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, device, vbusDataObserver(), errorHandler);
                break;
            case XIRGO:
                reader = new XirgoReader(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, device, vbusDataObserver(), errorHandler);
                break;
            case IOSIX:
                reader = new BluetoothManager(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, device, vbusDataObserver(), errorHandler);
                break;
            default:
                // The caller gets null and must check it; nothing is thrown.
                Log.e(TAG, "Incorrect Data Reader Creator Called");
        }

        return reader;
    }

    public DataReader createStreamReader(BluetoothSocketStreams streams) {
        DataReader reader = null;

        switch (readerType) {
            // VALDELIN_LMU_4230BT builds the same VbusManager class as VALDELIN_SERIAL in
            // createSerialReader, with readerType passed in and a Bluetooth socket as its stream.
            case VALDELIN_LMU_4230BT:
                reader = new VbusManager(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, streams, readerType, vbusDataObserver(),
                        errorHandler);
                break;
            case ATBS_INTERPRETER:
                reader = new At3646SocketReader(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, streams, vbusDataObserver(), errorHandler);
                break;
            // Four types share Elm327Manager; readerType is the only argument that differs between
            // them, so for example ELM325_J1708 and ELM327_J1939 reach the manager with different
            // types.
            case ELM327_OBD2:
            case ELM325_J1708:
            case ELM327_J1939:
            case ELM327_J1939_GREEN:
                reader = new Elm327Manager(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, streams, readerType, vbusDataObserver(),
                        errorHandler);
                break;
            // As with the ELM types, the four ATRACK types share one class and are told apart only
            // by the readerType passed in.
            case ATRACK_AX7:
            case ATRACK_AU7:
            case ATRACK_AX9_OBD2:
            case ATRACK_AX9_J1939:
                reader = new AtrackReader(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, streams, readerType, vbusDataObserver(),
                        errorHandler);
                break;
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
        }

        return reader;
    }

    public ValdeLinManager createCmfMdtReader() {
        ValdeLinManager reader = null;

        switch (readerType) {
            case VALDELIN_CMF_MDT:
                reader = new ValdeLinManager(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, vbusDataObserver(), errorHandler);
                break;
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
        }

        return reader;
    }

    /**
     * The local is typed DigiDataReader, but the method returns it as the base
     * AbstractVbusManager.
     */
    public AbstractVbusManager createWvaReader(InetAddress address) {
        DigiDataReader reader = null;

        switch (readerType) {
            case DIGI_WVA:
                reader = new DigiDataReader(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, address, vbusDataObserver(), errorHandler);
                break;
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
        }

        return reader;
    }


    public ObdDataReader createGeometrisReader() {
        ObdDataReader reader = null;

        switch (readerType) {
            case GEOMETRIS:
                reader = new ObdDataReader(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, vbusDataObserver(), errorHandler);
                break;
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
        }

        return reader;
    }

    public VbusDataManager createAtlasReader() {
        VbusDataManager reader = null;

        // Three types share VbusDataManager without any type argument, so that class gets the same
        // arguments for all three.
        switch (readerType) {
            case ATLAS:
            case MGNOBDBA:
            case PACIFIC_TRACK:
                reader = new VbusDataManager(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, vbusDataObserver(), errorHandler);
                break;
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
        }

        return reader;
    }

    /**
     * VALDELIN_SERIAL uses the same VbusManager as VALDELIN_LMU_4230BT; only the stream source
     * differs.
     */
    public DataReader createSerialReader(ParcelFileDescriptorStreams streamAdapter) {
        DataReader reader = null;

        // This builder takes file-descriptor streams; GEOTAB gets its own reader class, while
        // VALDELIN_SERIAL gets VbusManager with the type passed in.
        switch (readerType) {
            case GEOTAB:
                reader = new GeotabReader(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, streamAdapter, vbusDataObserver(), errorHandler);
                break;
            case VALDELIN_SERIAL:
                reader = new VbusManager(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, streamAdapter, readerType, vbusDataObserver(),
                        errorHandler);
                break;
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
        }

        return reader;
    }

    public PeriodicVbusReader createSimulatorReader() {
        PeriodicVbusReader reader = null;

        switch (readerType) {
            case SIMULATOR:
                reader = new PeriodicVbusReader(appContext, devicePreferences, session, workerHandler,
                        selectedVehicle, managerName, vbusDataObserver(), errorHandler);
                break;
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
        }

        return reader;
    }

    /**
     * LYTX_SV2 is the only type served over a plain socket stream.
     */
    public AbstractVbusManager createLytxReader(SocketStreams streams) {
        LytxSv2Reader reader = null;

        switch (readerType) {
            case LYTX_SV2:
                reader = new LytxSv2Reader(appContext, devicePreferences, session,workerHandler,
                        selectedVehicle, managerName, streams, vbusDataObserver(), errorHandler);
                break;
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
        }

        return reader;
    }

    /**
     * The handler must not be null, because its looper is read at once to build the observed
     * stream.
     */
    public DataReaderFactory setWorkerHandler(Handler workerHandler) {
        this.workerHandler = workerHandler;
        // Each call builds a new observeOn chain over the same subject; consumers who subscribed
        // to an earlier chain keep getting data on the old looper.
        observedData = vbusDataSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(workerHandler.getLooper()));
        return this;
    }

    public DataReaderFactory setManagerName(String managerName) {
        this.managerName = managerName;
        return this;
    }

    /**
     * Before setWorkerHandler this returns the raw subject, so data arrives on whatever thread the
     * reader emits from. A PublishSubject gives subscribers only items pushed after they
     * subscribe.
     */
    public Observable<VbusData> getVbusDataSubject() {
        return observedData != null ? observedData : vbusDataSubject;
    }
    /**
     * Readers get the subject typed as an Observer, so through this reference they can push data
     * but not subscribe.
     */
    private Observer<VbusData> vbusDataObserver() {
        return vbusDataSubject;
    }

    /**
     * Changes only the vehicle handed to readers, never readerType; setVehicle changes both.
     */
    public DataReaderFactory setSelectedVehicle(IAsset selectedVehicle) {
        this.selectedVehicle = selectedVehicle;
        return this;
    }

    public DataReaderFactory setErrorHandler(ConnectionErrorListener errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    // The names the connections call the builders and setters by.

    public BaseBleDataReader createBleDataReader(BluetoothDevice device) {
        return createXirgoReader(device);
    }

    public DataReader createStreamDataReader(BluetoothSocketStreams streams) {
        return createStreamReader(streams);
    }

    /**
     * The overload is chosen by the argument's static type: ParcelFileDescriptorStreams goes to
     * the serial builder, SocketStreams to the LYTX builder, and BluetoothSocketStreams to the
     * stream builder.
     */
    public DataReader createStreamDataReader(ParcelFileDescriptorStreams streams) {
        return createSerialReader(streams);
    }

    public AbstractVbusManager createStreamDataReader(SocketStreams streams) {
        return createLytxReader(streams);
    }

    public AbstractVbusManager createWvaDataReader(InetAddress address) {
        return createWvaReader(address);
    }

    public ValdeLinManager createLmuDataReader() {
        return createCmfMdtReader();
    }

    /**
     * Despite the name, each call builds a new simulator reader, or returns null when the type is
     * not SIMULATOR.
     */
    public PeriodicVbusReader getVehicleDataReader() {
        return createSimulatorReader();
    }

    /**
     * Builds a new reader on each call, like the create methods.
     */
    public VbusDataManager getTrackerReader() {
        return createAtlasReader();
    }

    public ObdDataReader createObdDataReader() {
        return createGeometrisReader();
    }

    public Observable<VbusData> getObservable() {
        return getVbusDataSubject();
    }

    public DataReaderFactory setDataStreamErrorHandler(ConnectionErrorListener errorHandler) {
        return setErrorHandler(errorHandler);
    }

    public DataReaderFactory setHandler(Handler workerHandler) {
        return setWorkerHandler(workerHandler);
    }

    /**
     * The connection factory picks the connection by the vehicle's own device, so the reader type
     * follows the vehicle too (it was read from preferences once, at construction).
     */
    public DataReaderFactory setVehicle(IAsset selectedVehicle) {
        // The type is set before the vehicle is stored. A later setSelectedVehicle call with
        // another vehicle changes the vehicle but leaves this type in place.
        readerType = AssetRepository.Companion.getEldDevice(selectedVehicle).getVbusDevice();
        return setSelectedVehicle(selectedVehicle);
    }
}
