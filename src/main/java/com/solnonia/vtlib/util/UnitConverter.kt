package com.solnonia.vtlib.util

import android.content.Context
import com.solnonia.model.impl.OdometerUnits

/**
 * Unit conversion and localized labels for the log screens, over DeviceSessionHelper's helpers.
 */
object UnitConverter {
    /** For Java callers, which use UnitConverter.instance. */
    @JvmField
    val instance: UnitConverter = this

    fun convert(value: Double, fromUnits: OdometerUnits, toUnits: OdometerUnits): Double =
            DeviceSessionHelper.convertOdometer(value, fromUnits, toUnits)

    /** The string resource named by key, or label when there is none. */
    fun getLocalizedLabel(context: Context, key: String, label: String): String =
            DeviceSessionHelper.getStringResourceByName(context, key, label)
}
