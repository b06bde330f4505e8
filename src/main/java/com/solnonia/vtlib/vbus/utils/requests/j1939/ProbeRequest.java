/*
 * A protocol command whose raw read polls the input stream itself rather than using the inherited
 * read. It then strips "SEARCHING" and all whitespace from whatever arrived, and
 * getFormattedResult passes the inherited result through unchanged.
 */
package com.solnonia.vtlib.vbus.utils.requests.j1939;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

public class ProbeRequest extends com.github.pires.obd.commands.protocol.ObdProtocolCommand {

    public ProbeRequest(String command) {
        super(command);
    }

    @Override
    public String getFormattedResult() {
        return getResult();
    }

    @Override
    public String getName() {
        return "Probing Device...";
    }


    @Override
    public void readRawData(InputStream in) throws IOException {
        // Polls up to five times and sleeps a second after each empty check, so a silent stream
        // costs about five seconds and leaves rawData empty.
        int tries = 5;

        StringBuilder res = new StringBuilder();
        byte[] buffer = null;
        do {
            int available = in.available();
            if (available > 0) {
                buffer = new byte[available];
                int total = in.read(buffer);
                if (total > 0) {
                    res.append(new String(buffer), 0, total);
                }
                // Only the bytes available at the first non-empty poll are kept; anything arriving
                // later stays in the stream for the next reader.
                break;
            } else {
                SystemClock.sleep(1000);
            }

            tries--;
        } while (tries > 0);

        rawData = res.toString();

        rawData = rawData.replaceAll("SEARCHING", "");
        rawData = rawData.replaceAll("\\s", "");        //removes all [ \t\n\x0B\f\r]
    }
}
