/*
 * Device stand-in support: the bytes a stand-in device sends, queued for the app's reader. read()
 * blocks until bytes arrive or the stream is closed (then -1); available() tells what is queued.
 */
package com.solnonia.devices;

import java.io.InputStream;
import java.util.ArrayDeque;

public class ByteQueueInputStream extends InputStream {

    private final ArrayDeque<Byte> bytes = new ArrayDeque<>();
    private boolean closed;

    /** Queues a whole message at once, so a reader polling available() sees all of it. */
    public synchronized void feed(byte[] data) {
        for (byte b : data) bytes.add(b);
        notifyAll();
    }

    @Override
    public synchronized int read() {
        while (bytes.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return bytes.isEmpty() ? -1 : bytes.poll() & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        int first = read();
        if (first < 0) return -1;
        b[off] = (byte) first;
        int n = 1;
        while (n < len && !bytes.isEmpty()) b[off + n++] = bytes.poll();
        return n;
    }

    @Override
    public synchronized int available() {
        return bytes.size();
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
