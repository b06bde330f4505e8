package com.solnonia.vtlib.vbus.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The two byte streams of a serial link (Bluetooth RFCOMM socket, USB accessory file descriptor or
 * TCP socket); close() closes the link itself.
 */
public interface SerialStreamAdapter extends Closeable {

    InputStream getInputStream();

    OutputStream getOutputStream() throws IOException;
}
