/*
 * Base for Bluetooth vehicle bus managers: resolves the asset's ELD MAC address to a
 * BluetoothDevice and hands it to the subclass through connectDevice. doConnect runs the base
 * connect steps first, then connectToBluetooth. A receiver registered in init watches the adapter
 * state for the object's lifetime, and dispose unregisters it. When Bluetooth turns back on, a
 * manager that is not disposed reports a connection error so the base class resets the connection.
 */
package com.solnonia.vtlib.vbus.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.Log
import android.widget.Toast

import com.solnonia.model.IAsset
import com.solnonia.vtlib.activities.BluetoothNotEnabledActivityDialog
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable
import com.solnonia.vtlib.provider.adapters.MalfunctionTable
import com.solnonia.vtlib.vbus.ble.DataReaderFactory

abstract class BluetoothConnection(
        selectedVehicle: IAsset,
        userSession: IUserSession,
        managerName: String,
        workerHandler: Handler,
        connectionStatusDbHelper: DeviceManagerConnectionTable,
        eldMalfunctionDbHelper: MalfunctionTable,
        devicePrefs: AppPreferences,
        dataReaderFactory: DataReaderFactory
) : AbstractVbusDeviceManager(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper,
        eldMalfunctionDbHelper, devicePrefs, dataReaderFactory) {

    companion object {
        private val TAG = BluetoothConnection::class.java.simpleName
    }

    /**
     * Only STATE_OFF and STATE_ON show a toast. Intermediate states such as turning on fall
     * through to the final debug log. The reset is triggered on the way back on, not when
     * Bluetooth goes off.
     */
    private val stateReceiver: BroadcastReceiver  = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        Toast.makeText(context, "Bluetooth disabled.", Toast.LENGTH_LONG).show()
                        if (devicePrefs.isDebugMode) {
                            CrashLogger.logMessage(TAG, "onReceive BluetoothAdapter.STATE_OFF connectionStatus=$connectionStatus")
                        }
                    }
                    BluetoothAdapter.STATE_ON -> {
                        Toast.makeText(context, "Bluetooth enabled.", Toast.LENGTH_LONG).show()
                        if (devicePrefs.isDebugMode) {
                            CrashLogger.logMessage(TAG, "onReceive BluetoothAdapter.STATE_ON connectionStatus=$connectionStatus")
                        }
                        // Keeps a manager that has already been disposed from raising connection
                        // errors while its receiver is still registered.
                        if (!isDisposed) {
                            onConnectionError("Bluetooth re-enabled. Bluetooth connection will be reset.", false)
                        }
                    }
                }
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, "onReceive finishing connectionStatus=$connectionStatus")
                }
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, and stateReceiver is
     * declared above, so it is already built when it is registered here.
     */
    init {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(stateReceiver, filter)
    }

    private fun getEldMacAddress(): String {
        return asset.eldMacAddress
    }

    override fun doConnect() {
        if (devicePrefs.isDebugMode) {
            CrashLogger.logMessage(TAG, "connect")
        }

        // The base connect steps run before the Bluetooth lookup, so they complete even when the
        // adapter is off or the MAC is invalid.
        super.doConnect()

        connectToBluetooth(getEldMacAddress())
    }

    /**
     * Each failure stops with a message. A missing or disabled adapter also opens the enable
     * dialog, and an invalid MAC or a non-blank checkDeviceName result stops without
     * connecting. Otherwise discovery is cancelled first, because an ongoing scan slows a new
     * connection, and then connectDevice runs.
     */
    private fun connectToBluetooth(mac: String) {
        Log.d(TAG, "Starting Bluetooth service..")

        val btAdapter = BluetoothAdapter.getDefaultAdapter()

        if (devicePrefs.isDebugMode) {
            CrashLogger.logMessage(TAG, "connectToBluetooth starting btAdapter.getState()=" + btAdapter?.state)
        }

        if (btAdapter == null || !btAdapter.isEnabled) {
            val errorMsg = "Bluetooth not enabled"
            sendMessage(errorMsg)
            val intent = Intent(context, BluetoothNotEnabledActivityDialog::class.java)
            // Needed to start activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            // checkBluetoothAddress rejects lowercase hex digits, so a stored "aa:bb:cc:dd:ee:ff"
            // would fail without this conversion.
            val macAddress = mac.uppercase()
            if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                sendMessage("No Bluetooth device has been selected or an invalid MAC address has been entered.")
            } else {
                val device = btAdapter.getRemoteDevice(macAddress)
                // getRemoteDevice returns a device even when its name is unknown. In that case
                // name is null and the name check is skipped entirely.
                if (device.name != null) {
                    val errMsg = checkDeviceName(device.name)
                    if (!errMsg.isNullOrBlank()) {
                        Log.e(TAG, errMsg)
                        sendMessage(errMsg!!)
                        return
                    }
                }
                Log.d(TAG, "Stopping Bluetooth discovery.")
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, "connectToBluetooth Stopping Bluetooth discovery btAdapter.getState()=" + btAdapter.state)
                }
                btAdapter.cancelDiscovery()
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, "connectToBluetooth startBluetoothConnection btAdapter.getState()=" + btAdapter.state)
                }
                connectDevice(device)
                Log.d(TAG, "Service started.")
                if (devicePrefs.isDebugMode) {
                    CrashLogger.logMessage(TAG, "connectToBluetooth Bluetooth Service Started btAdapter.getState()=" + btAdapter.state)
                }
            }
        }
    }

    /**
     * A null or blank result lets connectToBluetooth continue, and any other text is shown and
     * stops the connection. As written it returns null, so every name passes.
     */
    protected fun checkDeviceName(deviceName: String) : String? {
        return null
    }

    override fun dispose() {
        if (devicePrefs.isDebugMode) {
            CrashLogger.logMessage(TAG, "dispose")
        }

        super.dispose()

        // Releases the receiver registered in init, after the base class has finished its own
        // disposal.
        context.unregisterReceiver(stateReceiver)
    }

    /**
     * Initialize and connect.
     * @param device BluetoothDevice
     */
    protected abstract fun connectDevice(device: BluetoothDevice)
}
