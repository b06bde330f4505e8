package com.solnonia.vtlib.util

import android.content.Context

/**
 * Odometer readings for display: the vehicle's odometer from a reading relative to the asset
 * (DailyLogCalculator does the work).
 */
object OdometerUtils {
    /** For Java callers, which use OdometerUtils.instance. */
    @JvmField
    val instance: OdometerUtils = this

    fun currentOdometer(context: Context, odometerAssetRelativeKm: Double): Double =
            DailyLogCalculator.INSTANCE.currentOdometer(context, odometerAssetRelativeKm)
}
