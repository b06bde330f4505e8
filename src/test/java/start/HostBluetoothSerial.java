package start;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.Supplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The phone's Bluetooth serial (RFCOMM) link to a paired adapter, as Android gives it: each
 * createRfcommSocketToServiceRecord call a new socket (Robolectric's device hands every caller the
 * same one, closed for good once its first user closes it), whose streams lead to a new device
 * stand-in that adapters makes, as each connection reaches the adapter anew. Shadows Device and
 * Socket go together.
 */
public final class HostBluetoothSerial {

    /** Makes the device stand-in behind each new socket. */
    public static volatile Supplier<SerialStreamAdapter> adapters;

    private HostBluetoothSerial() {
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((Socket) Shadow.extract(socket)).adapter = adapters.get();
            return socket;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        private SerialStreamAdapter adapter;

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return adapter.getInputStream();
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            try {
                return adapter.getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The link ends: the adapter's side of it too. */
        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            adapter.close();
        }
    }
}
