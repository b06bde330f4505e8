/*
 * Builds one telemetry record for a device id and posts it as JSON to the "tm" service, through a
 * PtClient made with the SDK's API key. Position, time and odometer come from the given status
 * when it is non-null. Otherwise they come from default parameter objects and the odometer text
 * "000.00". The serial number comes from the tracker service's device info, while the two version
 * strings come from the devInfo argument. The returned PtError is the default one unless a
 * non-null response carries a status code other than 200.
 */
package com.pt.ws;

import android.util.Log;

import com.google.gson.Gson;
import com.pt.sdk.BaseStatus;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.GeolocParam;
import com.pt.sdk.Sdk;
import com.pt.sdk.TrackerService;

public class TelemeteryMgt {

    public static final String SERVICE = "tm";
    public static final String TAG = "WS";

    public static PtError post(String id, BaseStatus status,
        DeviceInfo devInfo) {
        PtError error = new PtError();
        String api_key = Sdk.getInstance().getApiKey();
        PtClient client =
            new PtClient.ParamsBuilder(api_key).build();
        PtResponse response;
        GeolocParam geoParam = new GeolocParam();
        DateTimeParam dtParam = new DateTimeParam();
        String odo_text = "000.00";
        if (status != null) {
            geoParam = new GeolocParam(status);
            dtParam = new DateTimeParam(status);
            odo_text = status.getValue(BaseStatus.Key.ODO);
        }

        StringBuilder sb = new StringBuilder();
        DeviceInfo dinfo =
            TrackerService.getInstance().getDeviceInfo();
        // Upper-cases the id and strips its colons, so "ab:cd:ef" becomes "ABCDEF".
        String dId = id.toUpperCase().replace(":", "");
        String serNum = dinfo.SN;

        Long head;
        head = geoParam.heading.longValue();
        Long odoL = 0L;
        try {
            if (!odo_text.isEmpty()) {
                // Keep only the integer part of the odometer reading
                int pos = odo_text.indexOf(".");
                // A dot at position 0 leaves the text whole, so ".5" fails to parse and the
                // odometer stays 0, while "123.45" becomes 123.
                if(pos > 0) {
                    odo_text = odo_text.substring(0, pos);
                }
                odoL = Long.parseLong(odo_text);
            }
        }
        catch (NumberFormatException e) {

        }
        Telemetery tm = new Telemetery(0L, dId, serNum,
            geoParam.latitude, geoParam.longitude, head,
            odoL, dtParam.toString(), "",
            "UPGRADE", devInfo.mvi.toString(), devInfo.bvi.toString());

        Gson gson = new Gson();
        String json = gson.toJson(tm);
        Log.d(TAG, json);

        response = client.post(SERVICE, null,
            json);
        if (response != null && response.mStatusCode != 200) {
            if (error != null)
                error =
                    new PtError(response.mStatusCode, "EC_FAIL", response.mJson);
        }
        return error;
    }
}
