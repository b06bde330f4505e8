package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.stream.ParcelFileDescriptorStreams;

import io.reactivex.Observer;

/**
 * Reader of the Geotab GO devices over the USB accessory link. The app names the reader and its
 * link but not the device's message format, so it keeps the link and reports its loss (see
 * StreamLinkReader) and decodes no vehicle data.
 */
public class GeotabReader extends StreamLinkReader {

    public GeotabReader(Context appContext, AppPreferences devicePrefs, IUserSession userSession,
                        Handler workerHandler, IAsset selectedVehicle, String managerName,
                        ParcelFileDescriptorStreams streams,
                        Observer<VbusData> vbusDataObserver, ConnectionErrorListener errorHandler) {
        super(appContext, devicePrefs, userSession, workerHandler, selectedVehicle, managerName,
                streams, vbusDataObserver, errorHandler);
    }
}
