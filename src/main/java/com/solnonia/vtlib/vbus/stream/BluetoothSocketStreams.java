/*
 * Exposes a Bluetooth socket as a serial stream adapter. Both stream getters and close delegate
 * straight to the wrapped socket, so each call asks the socket again rather than caching a stream.
 */
package com.solnonia.vtlib.vbus.stream;

import android.bluetooth.BluetoothSocket;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BluetoothSocketStreams implements SerialStreamAdapter {
    private final BluetoothSocket socket;

    public BluetoothSocketStreams(BluetoothSocket socket) {
        Intrinsics.checkParameterIsNotNull(socket, "socket");
        this.socket = socket;
    }

    @Override
    public InputStream getInputStream() {
        try {
            InputStream inputStream = socket.getInputStream();
            Intrinsics.checkExpressionValueIsNotNull(inputStream, "socket.inputStream");
            return inputStream;
        } catch (IOException e) {
            // getInputStream declares no checked exception, so the IOException is rethrown
            // unchanged through sneakyThrow. Writing it as throw tells the compiler the branch
            // ends here.
            throw sneakyThrow(e);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream outputStream = socket.getOutputStream();
        Intrinsics.checkExpressionValueIsNotNull(outputStream, "socket.outputStream");
        return outputStream;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased. The original
        // IOException therefore propagates with its own type and stack trace.
        throw (T) thrown;
    }
}
