/*
 * Sends the given string as a PUT body to the diagnostics API's trial stage under
 * pt-diags/<serial>, using an empty API key. Returns a default success PtError unless a response
 * arrives with a non-200 status.
 */
package com.pt.ws;

public class DiagsMgt {

    public static final String TAG = "WS";

    public final static String SERVICE = "pt-diags";

    public static PtError put(String deviceSN, String zippedLogFile) {
        PtError ws_error = new PtError();

        PtClient client = new PtClient.ParamsBuilder("").build();
        PtResponse res = client.put(PtClient.DIAG_API_NAME, PtClient.TRIAL_STAGE,  SERVICE + "/" + deviceSN, "", zippedLogFile);

        if (res != null) {
            if (res.mStatusCode != 200) {
                ws_error = new PtError(res.mStatusCode, PtError.EC_FAIL, "WS fail");
            }
        }
        return ws_error;
    }
}
