/*
 * Exposes a ParcelFileDescriptor as a serial stream adapter. The constructor opens one input and
 * one output stream over the same file descriptor. The getters return those same instances on
 * every call, so all callers share them. close shuts both streams and then the descriptor.
 */
package com.solnonia.vtlib.vbus.stream;

import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.Intrinsics;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ParcelFileDescriptorStreams implements SerialStreamAdapter {
    private final ParcelFileDescriptor parcelFileDescriptor;
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public ParcelFileDescriptorStreams(ParcelFileDescriptor parcelFileDescriptor) {
        Intrinsics.checkParameterIsNotNull(parcelFileDescriptor, "parcelFileDescriptor");

        this.parcelFileDescriptor = parcelFileDescriptor;
        FileDescriptor fd = this.parcelFileDescriptor.getFileDescriptor();

        this.inputStream = new FileInputStream(fd);
        this.outputStream = new FileOutputStream(fd);
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void close() throws IOException {
        // Closes in this order, and an IOException from an earlier step skips the later ones. If a
        // stream fails to close, the descriptor may stay open.
        inputStream.close();
        outputStream.close();
        parcelFileDescriptor.close();
    }
}
