/*
 * Base for USB accessory managers. doConnect finds the first attached accessory, obtains
 * permission, opens its file descriptor and asks the subclass to turn it into a DataReader through
 * createConnection. A receiver registered in init handles the permission reply and the power
 * connect and disconnect broadcasts. Losing power reports a connection error, and regaining it
 * schedules another doConnect. dispose unregisters the receiver and drops any pending reconnect.
 */
package com.solnonia.vtlib.vbus.connection

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.Toast

import com.solnonia.model.IAsset
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable
import com.solnonia.vtlib.provider.adapters.MalfunctionTable
import com.solnonia.vtlib.vbus.ble.DataReader
import com.solnonia.vtlib.vbus.ble.DataReaderFactory

abstract class UsbConnection(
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

    private var usbManager: UsbManager? = null
    private var usbAccessory: UsbAccessory? = null

    private val TAG = UsbConnection::class.java.simpleName

    /**
     * The app's package name serves as the permission broadcast action, so the reply is matched by
     * action string alone.
     */
    private val permissionAction = context.packageName
    /**
     * When the user answers the permission prompt, this broadcast delivers the result to
     * usbReceiver.
     */
    private val permissionIntent: PendingIntent = PendingIntent.getBroadcast(context, 0, Intent(permissionAction), 0)

    /**
     * Tied to the main looper, so delayed reconnects run doConnect on the main thread.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper())

    private val usbReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            // A denied permission is ignored here. Nothing retries until another doConnect runs.
            if (permissionAction == action) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openAccessory()
                }
            }

            if (Intent.ACTION_POWER_DISCONNECTED == action) {
                onConnectionError("Usb Device Disconnected", true)
            }

            // Each power-connected broadcast while not CONNECTED posts its own doConnect 3000 ms
            // later, so two quick broadcasts schedule two connection attempts.
            if (Intent.ACTION_POWER_CONNECTED == action && ConnectionStatus.CONNECTED != connectionStatus) {
                reconnectHandler.postDelayed({ doConnect() }, 3000)
            }
        }
    }

    init {
        val filter = IntentFilter(permissionAction)

        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        filter.addAction(Intent.ACTION_POWER_CONNECTED)

        context.registerReceiver(usbReceiver, filter)
    }

    /**
     * Returns the first attached accessory, or logs and returns null when there is none. It also
     * sets usbManager, which requestPermission and openAccessory dereference, so it must run
     * before them.
     */
    private fun findAccessory(): UsbAccessory? {
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val accessoryList = usbManager!!.accessoryList
        if (accessoryList != null && accessoryList.isNotEmpty()) {
            return accessoryList[0]
        }

        val error = "Failed to find USB Accessory"
        CrashLogger.logMessage(TAG, error)
        return null
    }

    override fun doConnect() {
        if (devicePrefs.isDebugMode) {
            CrashLogger.logMessage(TAG, "connect")
        }

        super.doConnect()

        // With no accessory attached this stops silently after findAccessory's log, and
        // usbAccessory is reset to null.
        usbAccessory = findAccessory()
        usbAccessory?.let { requestPermission(it) }
    }

    private fun requestPermission(accessory: UsbAccessory) {
        // If permission is already held, the accessory opens at once. Otherwise openAccessory runs
        // later from usbReceiver once the grant arrives.
        if (!usbManager!!.hasPermission(accessory)) {
            usbManager!!.requestPermission(accessory, permissionIntent)
        } else {
            openAccessory()
        }
    }

    private fun openAccessory() {
        // Opens the usbAccessory stored by the latest doConnect, not an accessory carried by the
        // permission intent.
        val fileDescriptor = usbManager!!.openAccessory(usbAccessory)
        if (fileDescriptor != null) {
            dataReader = createConnection(fileDescriptor)
        } else {
            Toast.makeText(context, "Error establishing USB connection. Check your connection.", Toast.LENGTH_LONG).show()
            val errorMsg = "Failed to establish USB connection"
            CrashLogger.logMessage(TAG, errorMsg)
        }
    }

    override fun dispose() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so that
        // case is logged and disposal continues.
        try {
            context.unregisterReceiver(usbReceiver)
        } catch (ex: IllegalArgumentException) {
            Log.e(TAG, "No broadcast receiver registered")
        }
        // The null token removes every pending callback, so a reconnect queued by a power event
        // cannot run doConnect after disposal.
        reconnectHandler.removeCallbacksAndMessages(null)

        super.dispose()
    }

    protected abstract fun createConnection(fileDescriptor: ParcelFileDescriptor): DataReader

}
