/*
 * Builds an hours-of-service recap dialog as of the moment it is opened. onCreateDialog takes the
 * driver's record for now from hosAlg and walks back over the cycle days before today. It builds
 * one row per day with its duty and drive time and a cycle-reset flag, and sums the hours worked
 * since the latest flagged day. addPreviousDayRows turns those rows into inflated views. The
 * dialog's own text views get hours available and worked today, hours available tomorrow and, when
 * flagged for today, a cycle-reset banner, and getCycleResetHours supplies the reset length for
 * both the rows and the banner.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solnonia.format.TimeUtils
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.Country
import com.solnonia.vtlib.R
import com.solnonia.vtlib.util.HosDurations
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate

open class HosRecapDialog : SessionDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity.layoutInflater.inflate(R.layout.dialog_hos_recap, null)

        val now = DateTime.now()
        val daily = hosAlg.getDailyAt(now)
        val today = daily.localDate

        val previousTotalHoursLabel =
            resources
                .getString(R.string.hos_recap_previous_total_hours_label)

        val previousDayRows = arrayListOf<PreviousDayRow>()
        var cycleReset = false

        val llRecapCycleResetToday = view
            .findViewById<LinearLayout>(R.id.llRecapCycleResetToday)

        val tvRecapCycleResetToday = view
            .findViewById<TextView>(R.id.tvRecapCycleResetToday)

        val tvTotalHoursWorkedPreviousDays = view
            .findViewById<TextView>(R.id.tvTotalHoursWorkPreviousDays)

        val tvTotalHoursWorkedPreviousDaysLabel = view
            .findViewById<TextView>(R.id.tvTotalHoursWorkPreviousDaysLabel)

        val tvTotalHoursAvailableToday = view
            .findViewById<TextView>(R.id.tvTotalHoursAvailableToday)

        val tvTotalHoursWorkedToday = view
            .findViewById<TextView>(R.id.tvTotalHoursWorkedToday)

        val tvTotalHoursAvailableTomorrow = view
            .findViewById<TextView>(R.id.tvTotalHoursAvailableTomorrow)

        // Cycle length follows the country in userPrefs, not the country held by hosAlg.
        val prevNumDays = daily.getDriveLimits(userPrefs.country).cycleDays.days

        // Today is one of the cycle days, so only cycleDays - 1 previous days get rows. With a
        // cycle of one day or less, the loop below runs zero times and the total stays zero.
        val idxLastDay = prevNumDays-1
        var totalHoursWorked: Duration = Duration.ZERO

        // Hours worked on the previous days are counted from the most recent cycle reset
        for (i in idxLastDay downTo 1) {
            val start = daily.toStartOfDay().minusDays(i)
            val end = start.plusDays(1)
            val totalTime = HosDurations.INSTANCE.totalDutyAndDriveTime(hosAlg, start, end)
            PreviousDayRow(
                today.minusDays(i), totalTime)
                .apply {
                    isCycleReset = HosDurations.INSTANCE.hasActiveEldRecordInRange(hosAlg, start, end)
                    previousDayRows.add(idxLastDay - i, this)
                    // A flagged day restarts the running total at zero, and its own time is not
                    // added. So if the day three days back is flagged, the total is just the last
                    // two days.
                    totalHoursWorked = if (this.isCycleReset) {
                        Duration.ZERO
                    } else {
                        totalHoursWorked.plus(totalTime)
                    }
                    // Stays true once any previous day is flagged, which switches the total's
                    // label below.
                    cycleReset = this.isCycleReset || cycleReset
                }
        }

        previousDayRows
            .let {
                addPreviousDayRows(
                    view.findViewById(R.id.previousDaysRecapContainerLL),
                    previousDayRows,
                )
            }

        // The left value of the drive span hosAlg gives for now is shown as today's available
        // hours.
        val availableToday = hosAlg.getDriveSpan(now, daily).left

        // Today's worked time runs from the instant hosAlg.getNextReset(now) returns up to now.
        val workedToday = HosDurations.INSTANCE.totalDutyAndDriveTime(hosAlg, hosAlg.getNextReset(now), now)

        val availableTomorrow = HosDurations.INSTANCE.cycleLeftHours(hosAlg, now)


        tvTotalHoursAvailableToday.text = TimeUtils.INSTANCE.formatDuration(availableToday)
        tvTotalHoursAvailableTomorrow.text = TimeUtils.INSTANCE.formatDuration(availableTomorrow)

        tvTotalHoursWorkedPreviousDays.text =
            TimeUtils.INSTANCE.formatDuration(totalHoursWorked)

        tvTotalHoursWorkedToday.text = TimeUtils.INSTANCE.formatDuration(workedToday)

        if (cycleReset) {
            tvTotalHoursWorkedPreviousDaysLabel
                .text = getString(R.string.hos_recap_total_hours_since_cycle_reset_label)
        } else {
            // The label is filled with the number of previous days, for example 7 for an 8-day
            // cycle.
            tvTotalHoursWorkedPreviousDaysLabel
                .text = String.format(previousTotalHoursLabel, idxLastDay)
        }

        // The banner is only made visible here. When the check fails, its visibility is whatever
        // the layout declares.
        if (HosDurations.INSTANCE.hasActiveEldRecordInRange(hosAlg, hosAlg.getNextReset(now), now)) {
            llRecapCycleResetToday.visibility = View.VISIBLE
            val cycleResetFormat = resources
                .getString(R.string.hos_recap_cycle_reset)
            // The reset length is first put into the reset pattern, and that text is then put into
            // the today template.
            val cycleResetLabel = String.format(
                cycleResetFormat, getCycleResetHours(daily)
            )
            val todayCycleReset = getString(R.string.hos_recap_cycle_reset_today)
            tvRecapCycleResetToday.text = String.format(todayCycleReset, cycleResetLabel)
        }

        return AlertDialog
            .Builder(activity, R.style.AppBaseTheme_Dialog_HosRecap)
            .apply {
                setTitle(getString(R.string.recap))
                setView(view)
                setPositiveButton(android.R.string.ok, null)
            }.create()
    }

    /**
     * Any country other than USA uses the Canada limits. The result is the reset limit in whole
     * hours, dropping any remainder.
     */
    private fun getCycleResetHours(daily: IDriverDaily) =
        if (userPrefs.country == Country.USA) {
            daily
                .getDriveLimits(Country.USA).getCycleResetLimit(daily).standardHours
        } else {
            daily
                .getDriveLimits(Country.Canada).getCycleResetLimit(daily).standardHours
        }

    private fun addPreviousDayRows(container: LinearLayout, previousDays: List<PreviousDayRow>) {
        val inflater = LayoutInflater.from(activity)
        // Clearing first keeps a repeated call from stacking a second set of rows.
        container.removeAllViews()

        for (row in previousDays) {
            // Inflating with attachToRoot false and then calling addView gives the row the
            // container's layout params while adding it only once.
            val rowView =
                (inflater.inflate(R.layout.hos_recap_row_item, container, false) as LinearLayout).apply {
                    container.addView(this)
                }

            val hoursWorked = row.hoursWorked
            // Short weekday name and month-day, such as Mon and Jan 05, in the default locale.
            rowView.findViewById<TextView>(R.id.tvRecapDay).text = row.date.toString("EE")
            rowView.findViewById<TextView>(R.id.tvRecapDate).text = row.date.toString("MMM dd")
            rowView.findViewById<TextView>(R.id.tvRecapHoursWorked).text =
                TimeUtils.INSTANCE.formatDuration(hoursWorked)

            val llCycleReset = rowView.findViewById<View>(R.id.llRecapCycleReset)
            // Hidden by default so only flagged days show the reset line.
            llCycleReset.visibility = View.GONE

            if (row.isCycleReset) {
                llCycleReset.visibility = View.VISIBLE
                val dayOfWeek = row.date.toString("EEEE")
                val cycleResetPattern = appContext
                    .getString(R.string.hos_recap_cycle_reset)

                // The reset length comes from that day's own record, so it can differ from the one
                // shown in today's banner.
                val cycleResetHours = getCycleResetHours(hosAlg.getDailyForDate(row.date))

                val cycleResetTextTemplate = appContext
                    .getString(R.string.hos_recap_cycle_reset_on)

                // The reset-on template takes the formatted reset length first and the full
                // weekday name second.
                val resetText = String.format(
                    cycleResetTextTemplate,
                    String.format(cycleResetPattern, cycleResetHours),
                    dayOfWeek
                )

                rowView
                    .findViewById<TextView>(R.id.tvRecapCycleReset)
                    .text = resetText
            }
        }
    }

    /**
     * isCycleReset is set after construction, inside the loop in onCreateDialog.
     */
    private inner class PreviousDayRow(val date: LocalDate, val hoursWorked: Duration) {
        var isCycleReset: Boolean = false
    }

    companion object {
        fun create(): HosRecapDialog {
            return HosRecapDialog()
        }

        /**
         * Same as create: a new dialog with no arguments, since everything is read from hosAlg and
         * userPrefs when it opens.
         */
        fun newInstance(): HosRecapDialog = create()
    }
}
