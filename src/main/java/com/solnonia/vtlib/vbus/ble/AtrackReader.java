package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.stream.BluetoothSocketStreams;

import io.reactivex.Observer;

/**
 * Reader of the ATrack AX7, AU7 and AX9 trackers (and the Cartasite ROVR dT9) over Bluetooth serial (SPP). The app names the reader and its
 * link but not the device's message format, so it keeps the link and reports its loss (see
 * StreamLinkReader) and decodes no vehicle data.
 */
public class AtrackReader extends StreamLinkReader {
    /** Which ATrack model and bus (J1939 or OBD-II) the link serves. */
    private final EldDeviceType readerType;

    public AtrackReader(Context appContext, AppPreferences devicePrefs, IUserSession userSession,
                        Handler workerHandler, IAsset selectedVehicle, String managerName,
                        BluetoothSocketStreams streams, EldDeviceType readerType,
                        Observer<VbusData> vbusDataObserver, ConnectionErrorListener errorHandler) {
        super(appContext, devicePrefs, userSession, workerHandler, selectedVehicle, managerName,
                streams, vbusDataObserver, errorHandler);
        this.readerType = readerType;
    }
}
