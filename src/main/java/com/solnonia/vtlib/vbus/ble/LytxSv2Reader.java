package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.stream.SocketStreams;

import io.reactivex.Observer;

/**
 * Reader of the Lytx SV2 over its Wi-Fi TCP link (LytxWifiConnection). The app names the reader and its
 * link but not the device's message format, so it keeps the link and reports its loss (see
 * StreamLinkReader) and decodes no vehicle data.
 */
public class LytxSv2Reader extends StreamLinkReader {

    public LytxSv2Reader(Context appContext, AppPreferences devicePrefs, IUserSession userSession,
                        Handler workerHandler, IAsset selectedVehicle, String managerName,
                        SocketStreams streams,
                        Observer<VbusData> vbusDataObserver, ConnectionErrorListener errorHandler) {
        super(appContext, devicePrefs, userSession, workerHandler, selectedVehicle, managerName,
                streams, vbusDataObserver, errorHandler);
    }
}
