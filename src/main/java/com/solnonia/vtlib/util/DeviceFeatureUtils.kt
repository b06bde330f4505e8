/*
 * Answers yes/no questions about device hardware by asking the Context's PackageManager whether a
 * system feature is declared. Each method stands alone and keeps no state. hasGps also fetches the
 * location service before it checks the GPS feature flag.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

object DeviceFeatureUtils {

    fun hasTelephony(c: Context): Boolean {
        val packageManager = c.packageManager
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    fun hasGps(c: Context): Boolean {
        val locationManager = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager != null && c.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    fun hasCamera(c: Context): Boolean {
        val packageManager = c.packageManager
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
    }

    fun hasBluetooth(c: Context): Boolean {
        return c.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
    }

    fun hasBluetoothLe(c: Context): Boolean {
        // Bluetooth LE is its own feature flag, separate from classic Bluetooth, so the two
        // answers may differ on one device.
        return c.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }
}
