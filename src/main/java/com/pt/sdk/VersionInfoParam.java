/*
 * Parses a status value "level,text" into a VersionInfo; "3,1.2" gives level 3, text "1.2".
 */
package com.pt.sdk;

import com.pt.ws.VersionInfo;

public class VersionInfoParam {
    public final VersionInfo vi;
    public VersionInfoParam(BaseStatus status, BaseStatus.Key key) {
        Integer level = 0;
        String [] params = status.getValue(key).split(",");
        // Under two parts gives 0 and "n/a"; a non-numeric level stays 0.
        if (params.length < 2) {
            vi = new VersionInfo(0, "n/a");
        }
        else {
            try {
                level = Integer.parseInt(params[0]);
            }
            catch (NumberFormatException e) {}

            vi = new VersionInfo(level, params[1]);
        }
    }
}
