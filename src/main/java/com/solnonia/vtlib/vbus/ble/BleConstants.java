package com.solnonia.vtlib.vbus.ble;

import java.util.UUID;

/**
 * GATT identifiers of the Geometris OBD device (ObdDataReader), used also to pick it out of an LE
 * scan. The app names the service but not its value: this one is a placeholder in the
 * vendor-specific UUID range, to be replaced by the device's.
 */
public final class BleConstants {

    public enum Services {
        OBD_SERVICE(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

        private final UUID uuid;

        Services(UUID uuid) {
            this.uuid = uuid;
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    private BleConstants() {
    }
}
