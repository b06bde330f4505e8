/*
 * Chooses and builds the vehicle-bus connection object for one vehicle, based on the device type
 * recorded for that vehicle. createHandler looks up the vehicle's EldDeviceType2, points the
 * shared DataReaderFactory at the vehicle and handler, then switches on the device type. Each
 * branch pulls the session, connection-status table, malfunction table and preferences from their
 * providers and passes them, with the device label and the reader factory, to one connection
 * class. A single DataReaderFactory is resolved once and reused by every call, so each call
 * overwrites the vehicle and handler that earlier callers' connections also see through that same
 * object.
 */
package com.solnonia.vtlib.vbus.connection;

import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;

import javax.inject.Provider;

/**
 * Holds no per-vehicle state of its own apart from the reader factory. Every other collaborator is
 * fetched on demand, so one instance can serve repeated createHandler calls.
 */
public final class VbusHandlerFactory {

    /**
     * Resolved eagerly in the constructor rather than kept as a Provider. Every connection this
     * factory builds therefore receives this one object, and createHandler mutates it on each
     * call.
     */
    private final DataReaderFactory dataReaderFactory;
    /**
     * Providers are read inside each switch branch, not at construction. Whether get() returns a
     * fresh or a shared instance depends on how each provider is bound.
     */
    private final Provider<AppPreferences> devicePrefsProvider;
    private final Provider<DeviceManagerConnectionTable> connectionStatusDbHelperProvider;
    private final Provider<MalfunctionTable> eldMalfunctionDbHelperProvider;
    private final Provider<IUserSession> userSessionProvider;
    /**
     * The parameter order differs from the field order, so callers wiring this by hand must match
     * the signature, not the field list. Only the reader-factory provider is read here, exactly
     * once, which fixes that object for the lifetime of this factory.
     */
    public VbusHandlerFactory(Provider<IUserSession> userSessionProvider,
                              Provider<DeviceManagerConnectionTable> connectionStatusDbHelperProvider,
                              Provider<MalfunctionTable> eldMalfunctionDbHelperProvider,
                              Provider<AppPreferences> devicePrefsProvider,
                              Provider<DataReaderFactory> dataReaderFactoryProvider) {
        this.userSessionProvider = userSessionProvider;
        this.connectionStatusDbHelperProvider = connectionStatusDbHelperProvider;
        this.eldMalfunctionDbHelperProvider = eldMalfunctionDbHelperProvider;
        this.devicePrefsProvider = devicePrefsProvider;
        this.dataReaderFactory = dataReaderFactoryProvider.get();
    }

    /**
     * Returns a connection for the vehicle's device type, or null when the type has no branch, so
     * callers must handle null. If getDeviceType() returns null, switching on it throws a
     * NullPointerException before any branch runs.
     */
    public final VbusConnection createHandler(IAsset selectedVehicle, Handler handler) {
        EldDeviceType2 deviceInfo = AssetRepository.Companion.getDeviceType(selectedVehicle);
        // Both setters run before the switch, so the reader factory already carries this vehicle
        // and handler when a connection constructor receives it. They run even on the default path
        // that returns null, which still replaces whatever an earlier call set.
        dataReaderFactory.setVehicle(selectedVehicle);
        dataReaderFactory.setHandler(handler);
        // Several constants share one branch where they map to the same class; the branches never
        // fall into each other because each returns.
        switch (deviceInfo.getDeviceType()) {
            // ASTUS builds BleVbusDeviceManager with the tables passed before the preferences, the
            // argument order most branches below also use.
            case ASTUS: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                // This local is the same shared field object, not a copy, so anything the
                // connection later sets on it is visible to the next createHandler call.
                DataReaderFactory readerFactory = dataReaderFactory;
                return new BleVbusDeviceManager(selectedVehicle,
                        userSession,
                        handler,
                        deviceManagerConnectionTable,
                        malfunctionTable,
                        devicePreferences,
                        label,
                        readerFactory);
            }
            // The simulator branch uses a different constructor order: preferences come before the
            // connection-status and malfunction tables. Swapping these in a refactor would fail to
            // compile only if the parameter types differ, so keep the order matched to
            // VehicleDataConnection.
            case SIMULATOR: {
                IUserSession userSession = userSessionProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                DeviceManagerConnectionTable connectionStatusDb = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionDb = eldMalfunctionDbHelperProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new VehicleDataConnection(selectedVehicle, userSession, handler, devicePreferences, connectionStatusDb, malfunctionDb, label, readerFactory);
            }
            // These four constants share BluetoothSocketConnection, which is the only class here
            // that also receives the device type, letting one class tell the four variants apart.
            case ELM325_J1708:
            case ELM327_J1939:
            case ELM327_J1939_GREEN:
            case ELM327_OBD2: {
                IUserSession userSession = userSessionProvider.get();
                // Read again from deviceInfo rather than carried from the switch; it is the same
                // constant that selected this branch, for example ELM327_OBD2 when the switch
                // matched ELM327_OBD2.
                EldDeviceType value = deviceInfo.getDeviceType();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new BluetoothSocketConnection(selectedVehicle,
                        userSession,
                        handler,
                        value,
                        deviceManagerConnectionTable,
                        malfunctionTable,
                        devicePreferences,
                        label,
                        readerFactory);
            }
            // ATBS_INTERPRETER maps to a single class of its own, with the same eight-argument
            // order as ASTUS.
            case ATBS_INTERPRETER: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new BluetoothSocketDataManager(selectedVehicle,
                        userSession,
                        handler,
                        deviceManagerConnectionTable,
                        malfunctionTable,
                        devicePreferences,
                        label,
                        readerFactory);
            }
            // Four ATRACK model constants, covering both J1939 and OBD2 variants, share
            // ClassicBluetoothDataManager, and unlike the ELM group the device type itself is not
            // passed, so the class gets no way to tell them apart from these arguments.
            case ATRACK_AX7:
            case ATRACK_AU7:
            case ATRACK_AX9_J1939:
            case ATRACK_AX9_OBD2: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new ClassicBluetoothDataManager(selectedVehicle,
                        userSession,
                        handler,
                        deviceManagerConnectionTable,
                        malfunctionTable,
                        devicePreferences,
                        label,
                        readerFactory);
            }
            // Unlike every other branch, this one reads a static member of the target class before
            // constructing it.
            case VALDELIN_CMF_MDT: {
                // Touches the class's static state before the instance is created
                Object valdeLinDeviceManager = LmuConnectionManager.tagHolder;
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new LmuConnectionManager(selectedVehicle,
                        userSession,
                        handler,
                        deviceManagerConnectionTable,
                        malfunctionTable,
                        devicePreferences,
                        label,
                        readerFactory);
            }
            // The BLE and BT variants of the same model number go to different classes, so the
            // suffix on the constant alone decides the transport class.
            case VALDELIN_LMU_4230BLE: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new BleVbusDeviceManagerAlt(selectedVehicle,
                        userSession,
                        handler,
                        deviceManagerConnectionTable,
                        malfunctionTable,
                        devicePreferences,
                        label,
                        readerFactory);
            }
            // Same arguments as the BLE variant above, but a different connection class is built.
            case VALDELIN_LMU_4230BT: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new BluetoothSocketVbusDeviceManager(selectedVehicle,
                        userSession,
                        handler,
                        deviceManagerConnectionTable,
                        malfunctionTable,
                        devicePreferences,
                        label,
                        readerFactory);
            }
            // VALDELIN_SERIAL builds FileDescriptorVbusDeviceManager with the standard argument
            // order.
            case VALDELIN_SERIAL: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new FileDescriptorVbusDeviceManager(selectedVehicle,
                        userSession,
                        handler,
                        deviceManagerConnectionTable,
                        malfunctionTable,
                        devicePreferences,
                        label,
                        readerFactory);
            }
            // GEOTAB builds ParcelFileDescriptorConnection, again with tables first, then
            // preferences, label and reader factory.
            case GEOTAB: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new ParcelFileDescriptorConnection(selectedVehicle,
                        userSession,
                        handler,
                        deviceManagerConnectionTable,
                        malfunctionTable,
                        devicePreferences,
                        label,
                        readerFactory);
            }
            // LYTX_SV2 builds LytxWifiConnection with the same argument order as the branches
            // above.
            case LYTX_SV2: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new LytxWifiConnection(selectedVehicle, userSession, handler, deviceManagerConnectionTable, malfunctionTable, devicePreferences, label, readerFactory);
            }
            // DIGI_WVA builds WvaConnectionManager; the arguments are identical in order to the
            // other single-class branches.
            case DIGI_WVA: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new WvaConnectionManager(selectedVehicle, userSession, handler, deviceManagerConnectionTable,
                        malfunctionTable, devicePreferences, label, readerFactory);
            }
            // GEOMETRIS builds BleScanConnection with the standard argument order.
            case GEOMETRIS:{
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new BleScanConnection(selectedVehicle, userSession, handler, deviceManagerConnectionTable
                        , malfunctionTable, devicePreferences, label, readerFactory);
            }
            // XIRGO builds BleDataManager with the standard argument order.
            case XIRGO: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new BleDataManager(selectedVehicle, userSession, handler, deviceManagerConnectionTable, malfunctionTable, devicePreferences, label, readerFactory);
            }
            // IOSIX builds BleDeviceConnection with the standard argument order.
            case IOSIX: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new BleDeviceConnection(selectedVehicle, userSession, handler, deviceManagerConnectionTable,
                        malfunctionTable, devicePreferences, label, readerFactory);
            }
            // Three unrelated constants share TrackerConnection and, as with the ATRACK group, the
            // device type is not forwarded.
            case MGNOBDBA:
            case ATLAS:
            case PACIFIC_TRACK: {
                IUserSession userSession = userSessionProvider.get();
                DeviceManagerConnectionTable deviceManagerConnectionTable = connectionStatusDbHelperProvider.get();
                MalfunctionTable malfunctionTable = eldMalfunctionDbHelperProvider.get();
                AppPreferences devicePreferences = devicePrefsProvider.get();
                String label = deviceInfo.getLabel();
                DataReaderFactory readerFactory = dataReaderFactory;
                return new TrackerConnection(selectedVehicle, userSession, handler, deviceManagerConnectionTable,
                        malfunctionTable, devicePreferences, label, readerFactory);
            }
            // Reached by any EldDeviceType constant without a case above, including constants
            // added to the enum later. It logs under this class's simple name and returns null
            // without constructing anything, though the reader factory was already updated above.
            default:
                Log.e(getClass().getSimpleName(), "Not Reached");
                return null;
        }
    }
}
