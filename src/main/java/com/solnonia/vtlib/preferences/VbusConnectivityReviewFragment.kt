/*
 * Shows, for one chosen day, the periods when the connection status was DISCONNECTED for the
 * current user, as a list of rows with begin, end and duration, plus a total time disconnected.
 * onCreateView restores the date, wires the adapter and the arrow buttons, and starts the loader.
 * Each date change goes through updateDateViews, which restarts the loader. onCreateLoader then
 * queries rows overlapping the daily span hosAlgorithm gives for editDate. onLoadFinished hands
 * the cursor to displayCursor, which sums clipped durations and passes the cursor to the adapter,
 * whose bindView clips each row again; editDate is the state all of these read.
 */
package com.solnonia.vtlib.preferences

import android.app.LoaderManager
import android.content.Context
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import com.solnonia.format.TimeUtils
import com.solnonia.drivertraq.certify.DebouncedClickListener
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.util.BaseFragment

import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate
import org.joda.time.format.PeriodFormatterBuilder

class VbusConnectivityReviewFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private val loaderId = 1
    /**
     * Positions in projection (2 is begin_timestamp, 3 is end_timestamp); reordering projection
     * means updating both indexes.
     */
    private val beginDateColumnIndex = 2
    private val endDateColumnIndex = 3
    /**
     * Bundle key under which editDate is saved as its string form and read back in onCreateView.
     */
    private val dateKey = "DATE"
    private val projection = arrayOf(
        "_id",
        "connection_status",
        "begin_timestamp",
        "end_timestamp"
    )

    /**
     * Set in onCreateView; displayCursor and updateDateViews assume they are already initialised.
     */
    private lateinit var beginEndDateListAdapter: DeviceManagerConnectionStatusCursorAdapter
    private lateinit var viewLogDurationTv: TextView
    private lateinit var rightArrowIB: ImageButton
    private lateinit var dateTV: TextView

    /**
     * The day under review; the right arrow clamps it to today, while the left arrow has no lower
     * bound.
     */
    private var editDate: LocalDate = LocalDate.now()

    companion object {
        fun newInstance(): VbusConnectivityReviewFragment {
            return VbusConnectivityReviewFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        displayCursor(loader, data)
    }

    /**
     * Binds one cursor row per list item, clipping each disconnection to the reviewed day before
     * showing it.
     */
    private inner class DeviceManagerConnectionStatusCursorAdapter(context: Context, c: Cursor?) :
        CursorAdapter(context, c, 0) {

        private inner class Holder(v: View) {
            val beginDateView: TextView = v.findViewById(R.id.tv_begin_date)
            val endDateView: TextView = v.findViewById(R.id.tv_end_date)
            val durationView: TextView = v.findViewById(R.id.viewLogDurationTv)
        }

        /**
         * Chosen by row parity, so position 0 gets the even drawable and position 1 the odd one.
         */
        private val rowBackgrounds = intArrayOf(
            R.drawable.list_view_even_row,
            R.drawable.list_view_odd_row
        )

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return LayoutInflater.from(context).inflate(
                R.layout.list_row_vbus_connection_status,
                parent,
                false
            )
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val is24HourFormat = DateFormat.is24HourFormat(context)

            // Reuses a Holder found in the view tag, otherwise looks the three text views up
            // again.
            val holder = if (view.tag == null) Holder(view) else view.tag as Holder
            val rowBgId = rowBackgrounds[cursor.position % 2]

            view.setBackgroundResource(rowBgId)

            var beginDate = DateTime(cursor.getLong(beginDateColumnIndex))
            val daily = hosAlgorithm.getDailyForDate(editDate)
            // A null end marks a disconnection still open; it is shown with a blank end time.
            var endDate = if (cursor.isNull(endDateColumnIndex)) null else DateTime(cursor.getLong(endDateColumnIndex))

            // A disconnection that began the previous evening is shown from the start of the daily
            // span, e.g. 22:00 becomes 00:00.
            if (beginDate.isBefore(daily.toStartOfDay())) {
                beginDate = daily.toStartOfDay()
            }

            // One day after the clipped begin, minus 1 millisecond; the end bound is measured from
            // the begin, not from the end of the daily span.
            val finalLogBoundaryTime = beginDate.plusDays(1).minus(1)

            if (endDate != null && endDate.isAfter(finalLogBoundaryTime)) {
                endDate = finalLogBoundaryTime
            }

            // An open-ended disconnection lasts until now
            val duration = Duration(beginDate, endDate ?: DateTime.now())

            holder.beginDateView.text = TimeUtils.INSTANCE.formatTimeWithSeconds(beginDate, is24HourFormat)
            // Open rows show an empty end time rather than the current time.
            holder.endDateView.text = endDate?.let { TimeUtils.INSTANCE.formatTimeWithSeconds(it, is24HourFormat) } ?: ""
            holder.durationView.text = TimeUtils.INSTANCE.formatHoursMinutesSeconds(duration, true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(dateKey, editDate.toString())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing saved date yields today
        editDate = LocalDate(savedInstanceState?.getString(dateKey))

        val v = inflater.inflate(R.layout.fragment_vbus_connectivity_review, container, false)

        viewLogDurationTv = v.findViewById(R.id.viewLogDurationTv)

        // Starts without a cursor; displayCursor supplies one when the loader delivers.
        beginEndDateListAdapter = DeviceManagerConnectionStatusCursorAdapter(activity, null)
        val lv = v.findViewById<ListView>(R.id.list)
        lv.adapter = beginEndDateListAdapter

        dateTV = v.findViewById(R.id.viewLogDateTV)
        v.findViewById<View>(R.id.viewLogLeftArrowIB).setOnClickListener(clickListener)
        rightArrowIB = v.findViewById(R.id.viewLogRightArrowIB)
        rightArrowIB.setOnClickListener(clickListener)

        // updateDateViews restarts this loader right after, so the query runs with the restored
        // editDate.
        loaderManager.initLoader(loaderId, Bundle(), this)

        updateDateViews()

        return v
    }

    private fun updateDateViews() {
        // Restarting rather than reusing the loader makes onCreateLoader rebuild the query for the
        // current editDate.
        loaderManager.restartLoader(loaderId, Bundle(), this)

        dateTV.text = TimeUtils.INSTANCE.formatDayMmDdYy(editDate)

        // Do we need to disable the right arrow?
        rightArrowIB.isEnabled = !editDate.isEqual(LocalDate.now())
    }

    /**
     * Selects rows that overlap the day: begin before the next day's start and end at or after
     * this day's start, or still open. A row from 23:00 yesterday to 01:00 today matches; one
     * ending exactly at day start also matches. Results are sorted by begin_timestamp; any other
     * loader id yields null.
     */
    override fun onCreateLoader(loaderId: Int, args: Bundle): Loader<Cursor>? {
        return when (loaderId) {
            this.loaderId -> {
                val whereClauses = arrayOf(
                    "connection_status = ?",
                    "begin_timestamp < ?",
                    "(end_timestamp >= ? OR end_timestamp IS NULL)",
                    "user_id = ?"
                )

                val dailyStart = hosAlgorithm.getDailyForDate(editDate).toStartOfDay()
                val dailyEnd = dailyStart.plusDays(1)

                // Values must stay in the same order as the ? placeholders in whereClauses.
                val whereArgs = arrayOfNulls<String>(whereClauses.size).apply {
                    this[0] = ConnectionStatus.DISCONNECTED.name
                    this[1] = dailyEnd.millis.toString()
                    this[2] = dailyStart.millis.toString()
                    this[3] = userServerId.toString()
                }

                CursorLoader(
                    activity,
                    VtContract.ConnectionStatusEntity.CONTENT_URI,
                    projection,
                    TextUtils.join(" and ", whereClauses),
                    whereArgs,
                    "begin_timestamp"
                )
            }
            else -> null
        }
    }

    private fun displayCursor(loader: Loader<Cursor>, cursor: Cursor) {
        var totalDisconnectedTime = Duration.millis(0)

        // The total is clipped to the hosAlgorithm daily span for editDate, the same span the
        // query uses. The list rows are also clipped from the hosAlgorithm daily start.
        val editDateStart = hosAlgorithm.getDailyForDate(editDate).toStartOfDay()
        // Last millisecond of the span, so the bound is inclusive.
        val editDateEnd = editDateStart.plusDays(1).minus(1)

        // Rewinds before the sum, since the adapter may have moved the same cursor on an earlier
        // delivery.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            var beginTime = DateTime(cursor.getLong(beginDateColumnIndex))
            var endTime = if (cursor.isNull(endDateColumnIndex)) DateTime.now() else DateTime(cursor.getLong(endDateColumnIndex))

            if (beginTime.isBefore(editDateStart)) {
                beginTime = editDateStart
            }

            // A row from 23:00 to 02:00 the next day contributes 23:00 to 23:59:59.999, just under
            // one hour.
            if (endTime.isAfter(editDateEnd)) {
                endTime = editDateEnd
            }

            // An open disconnection counts up to now, within the day, so the total only grows
            // when the loader delivers again.
            totalDisconnectedTime = totalDisconnectedTime.plus(Duration(beginTime, endTime))

        }

        // Prints hours and minutes; a zero field is shown only if it is the last one and
        // everything else is zero. 5400000 ms prints as "1 hour and 30 minutes" and an empty total
        // prints as "0 minutes".
        val formatter = PeriodFormatterBuilder()
            .printZeroRarelyLast().appendHours().appendSuffix(" hour", " hours").appendSeparator(" and ").printZeroRarelyLast().appendMinutes().appendSuffix(" minute", " minutes").toFormatter()

        // In whole minutes: seconds left in the period would keep the formatter from printing a zero
        viewLogDurationTv.text = "Total Time Disconnected: ${formatter.print(totalDisconnectedTime.toPeriod().withSeconds(0).withMillis(0))}"

        cursor.moveToFirst() // Reset cursor before adapter swap
        // Cursor to display
        beginEndDateListAdapter.swapCursor(cursor)
    }

    /**
     * changeCursor also closes the old cursor, unlike the swapCursor used in displayCursor.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        beginEndDateListAdapter.changeCursor(null)
    }

    /**
     * Moves editDate by one day per arrow press; moving right past today clamps back to today.
     */
    private val clickListener = object : DebouncedClickListener() {
        override fun onSafeClick(v: View) {
            when (v.id) {
                R.id.viewLogLeftArrowIB -> {
                    editDate = editDate.minusDays(1)
                }
                R.id.viewLogRightArrowIB -> {
                    editDate = editDate.plusDays(1)
                    if (editDate.isAfter(LocalDate.now())) {
                        editDate = LocalDate.now()
                    }
                }
            }

            // Runs after every click, reloading data and refreshing the date label and arrow
            // state.
            updateDateViews()
        }
    }
}
