/*
 * Gives a java.net.Socket the serial stream adapter interface by delegating the stream getters and
 * close to it. getInputStream rethrows an IOException without declaring it, while getOutputStream
 * declares it.
 */
package com.solnonia.vtlib.vbus.stream;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/*
 Class providing stream access to a Socket
 */

public final class SocketStreams implements SerialStreamAdapter {
    private final Socket socket;

    public SocketStreams(Socket socket) {
        Intrinsics.checkParameterIsNotNull(socket, "socket");

        this.socket = socket;
    }

    /**
     * Socket.getInputStream throws IOException when the socket is closed, not connected, or its
     * input is shut down. That exception reaches the caller unchanged through sneakyThrow.
     */
    @Override
    public InputStream getInputStream() {
        try {
            InputStream inputStream = socket.getInputStream();
            Intrinsics.checkExpressionValueIsNotNull(inputStream, "socket.getInputStream()");
            return inputStream;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream outputStream= socket.getOutputStream();
        Intrinsics.checkExpressionValueIsNotNull(outputStream, "socket.getOutputStream()");
        return outputStream;
    }

    @Override
    public void close() throws IOException {
        // Closing a java.net.Socket also closes its input and output streams, so streams already
        // handed out stop working.
        socket.close();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves with its real type. The
        // declared RuntimeException return value is never produced.
        throw (T) thrown;
    }
}
