/*
 * Shows a read-only recap of hours-of-service figures for one day passed in as an argument.
 * newInstance stores the date in the fragment arguments. onCreateDialog reads it back, looks up
 * that day's record and drive limits through hosAlg, and picks the instant to measure at. It then
 * writes cycle hours left, cycle hours used and the day's on-duty total into the inflated layout.
 * The header strings are filled from the cycle's hour limit and day count.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.solnonia.format.TimeUtils
import com.solnonia.vtlib.R
import com.solnonia.vtlib.util.HosDurations
import org.joda.time.DateTime
import org.joda.time.LocalDate

class DailyRecapDialog : SessionDialogFragment(), DialogInterface.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity.layoutInflater.inflate(R.layout.dialog_drivertraq_recap, null)

        val recapHeader = resources
            .getString(R.string.recapHeader)
        val recapTotalHoursWithin = resources
            .getString(R.string.recapTotalHoursWithin)

        // The cast fails unless the dialog was built with newInstance, which is what puts a
        // LocalDate under this key.
        val recapDate = arguments.getSerializable(argRecapDay) as LocalDate
        val dayCheck = hosAlg.getDailyForDate(recapDate)

        val limits = dayCheck
            .getDriveLimits(hosAlg.getCountry())

        val cycleDays = limits.cycleDays.days

        val cycleLimit = limits
            .cycleDutyLimit.standardHours

        // A day that is off duty or not yet complete is measured at its last instant. That is the
        // start of the next day minus one millisecond, since Joda's minus(long) takes
        // milliseconds. Otherwise the figures are taken at the current time.
        val dateAt = if (dayCheck.isOffDuty || !dayCheck.isComplete) {
            dayCheck
                .toStartOfDay()
                .plusDays(1)
                .minus(1L)
        } else {
            DateTime.now()
        }

        val etHoursAvailableTomorrow = view.findViewById<EditText>(R.id.etHoursAvailableTomorrow)
        val etTotalHoursWithin = view.findViewById<EditText>(R.id.etTotalHoursWithin)
        val etOnDutyHoursToday = view.findViewById<EditText>(R.id.etOnDutyHoursToday)
        val tvRecapHeader = view.findViewById<TextView>(R.id.tvRecapHeader)
        val tvTotalHoursWithin = view.findViewById<TextView>(R.id.tvTotalHoursWithin)

        etHoursAvailableTomorrow.setText(
            TimeUtils.INSTANCE.formatDuration(
                HosDurations.INSTANCE.cycleLeftHours(hosAlg, dateAt)
            )
        )
        etTotalHoursWithin.setText(
            TimeUtils.INSTANCE.formatDuration(
                HosDurations.INSTANCE.cycleUsedHours(hosAlg, dateAt)
            )
        )
        etOnDutyHoursToday.setText(
            TimeUtils.INSTANCE.formatDuration(
                HosDurations.INSTANCE.totalDutyAndDriveTime(hosAlg, dayCheck.toStartOfDay(), dateAt)
            )
        )
        tvRecapHeader.text = String.format(recapHeader, cycleLimit, cycleDays)
        // The "within" label counts one day fewer than the cycle, so an 8-day cycle shows 7.
        tvTotalHoursWithin.text = String.format(recapTotalHoursWithin, cycleDays-1)

        return AlertDialog
            .Builder(activity)
            .apply {
                setTitle(getString(R.string.daily_recap_title))
                setView(view)
                setPositiveButton(android.R.string.ok, null)
            }.create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        targetFragment.onActivityResult(targetRequestCode, which, null)
    }

    companion object {
        private val argRecapDay = "ARG_RECAP_DAY"

        /**
         * Use this factory rather than the constructor so the recap date reaches onCreateDialog
         * through the arguments bundle, which survives fragment re-creation.
         */
        fun newInstance(recapDay: LocalDate): DailyRecapDialog {
            return DailyRecapDialog().apply {
                val args = Bundle().apply {
                    putSerializable(argRecapDay, recapDay)
                }

                arguments = args
            }
        }
    }
}
