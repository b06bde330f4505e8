package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;

import io.reactivex.Observer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the stream readers whose device protocol the app does not define (ATrack, Geotab, Lytx
 * SV2): it holds the serial link open and reads what the device sends, so a dropped link is
 * reported and the connection reset, but it decodes no fields. See the subclasses.
 */
abstract class StreamLinkReader extends DataReader {

    private final byte[] buffer = new byte[1024];

    StreamLinkReader(Context appContext, AppPreferences devicePrefs, IUserSession userSession,
                     Handler workerHandler, IAsset selectedVehicle, String managerName,
                     SerialStreamAdapter streamAdapter, Observer<VbusData> vbusDataObserver,
                     ConnectionErrorListener errorHandler) {
        super(appContext, devicePrefs, userSession, workerHandler, selectedVehicle, managerName,
                streamAdapter, vbusDataObserver, errorHandler);
    }

    /** Blocks until the device sends bytes; the end of the stream is a lost link. */
    @Override
    protected void readData(VbusData vbusData) throws IOException {
        InputStream in = getStreamAdapter().getInputStream();
        int read = in.read(buffer);
        if (read < 0) {
            throw new IOException(getManagerName() + ": the device closed the link");
        }
    }
}
