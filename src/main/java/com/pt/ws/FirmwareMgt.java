/*
 * Asks the fw service which firmware builds apply to a device, sending the product, board MAC,
 * serial and both version strings as a query with the SDK's API key. A 200 body is parsed by Gson
 * into a List<Firmware>. Any other status fills the caller's ptError and returns null; a failed
 * request also returns null but leaves ptError untouched.
 */
package com.pt.ws;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pt.sdk.Sdk;

import java.lang.reflect.Type;
import java.util.List;

/*
 * Returns List<Firmware> on GET
 */
public class FirmwareMgt {
    public final static String SERVICE = "fw";

    public static final String TAG = "WS";

    public static List<Firmware> get(String boardAddr, DeviceInfo dvcInfo, PtError ptError) {
        String apiKey = Sdk.getInstance().getApiKey();
        PtClient client = new PtClient.ParamsBuilder(apiKey).build();

        StringBuilder builder = new StringBuilder();

        // default to an all-zero MAC, otherwise strip the colons
        if (TextUtils.isEmpty(boardAddr)) {
            boardAddr = "000000000000";
        } else {
            // For example "a1:b2:c3:d4:e5:f6" becomes "A1B2C3D4E5F6".
            boardAddr = boardAddr.toUpperCase().replace(":","");
        }

        // Values are appended unescaped and later set as an already-encoded query, so they must be
        // URL-safe.
        builder.append("model=").append(dvcInfo.product).append("&")
                .append("bdMAC=").append(boardAddr).append("&")
                .append("serial=").append(dvcInfo.SN).append("&")
                .append("mvi=").append(dvcInfo.mvi.toString()).append("&")
                .append("bvi=").append(dvcInfo.bvi.toString());

        PtResponse res = client.get(SERVICE, builder.toString());

        List<Firmware> res_list = null;

        Gson gson = new Gson();

        if (res != null) {
            if (res.mStatusCode == 200) {
                // The anonymous TypeToken subclass keeps the generic element type that erasure
                // would drop.
                Type listType = new TypeToken<List<Firmware>>(){}.getType();
                res_list = gson.fromJson(res.mJson, listType);
            }
            else {
                ptError.statusCode = res.mStatusCode;
                ptError.error = PtError.EC_FAIL;
                ptError.cause = res.mJson;
            }
        }
        return res_list;
    }
}
