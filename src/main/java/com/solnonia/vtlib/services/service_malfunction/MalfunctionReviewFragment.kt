/*
 * Shows the malfunction and diagnostic records for the current vehicle on one selected day. Arrows
 * step the day back, or forward but never past today. The selected date is the shared state: the
 * click listener changes it, updateDisplay restarts the loader and refreshes the header, and
 * onCreateLoader turns it into a time-range query. The query's cursor reaches the CursorAdapter
 * through the loader callbacks, and bindView formats each row's times and duration. The date is
 * carried across recreation through the saved-state bundle.
 */
package com.solnonia.vtlib.services.service_malfunction

import android.app.Activity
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

import com.solnonia.drivertraq.certify.DebouncedClickListener
import com.solnonia.format.TimeUtils
import com.solnonia.model.impl.EventType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.provider.adapters.AssetProvider
import com.solnonia.vtlib.provider.adapters.MalfunctionTable
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DeviceSessionHelper

import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate

class MalfunctionReviewFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private lateinit var eldMalfunctionDbHelper: MalfunctionTable
    private lateinit var assetDbHelper: AssetProvider
    private lateinit var editLogDateTV: TextView
    private lateinit var devicePrefs: AppPreferences
    private lateinit var rightArrowIB: ImageButton
    private lateinit var adapter: MonitorReviewCursorAdapter
    private val dateKey = "DATE"
    private val loaderId = 1
    /**
     * Defaults to today; onCreateView replaces it with a saved date when one exists.
     */
    private var editDate: LocalDate = LocalDate.now()

    private val clickListener = object : DebouncedClickListener() {
        override fun onSafeClick(v: View) {
            // The back arrow has no lower bound, so any past day can be reached.
            if (v.id == R.id.viewLogLeftArrowIB) {
                editDate = editDate.minusDays(1)
            } else if (v.id == R.id.viewLogRightArrowIB) {
                editDate = editDate.plusDays(1)
                // Clamps a step past today back to today, so the forward arrow can never select a
                // future day.
                if (editDate.isAfter(LocalDate.now())) editDate = LocalDate.now()
            }
            // Runs for every click, so the list and header always follow the new date.
            updateDisplay()
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        eldMalfunctionDbHelper = appComponent.eldMalfunctionDbHelper
        assetDbHelper = appComponent.assetDbHelper
        devicePrefs = appComponent.devicePrefs
    }

    override fun onSaveInstanceState(bundle: Bundle?) {
        super.onSaveInstanceState(bundle)
        if (bundle != null) {
            // LocalDate.toString gives the ISO yyyy-MM-dd form, which the LocalDate(String)
            // constructor in onCreateView parses back.
            bundle.putString(dateKey, editDate.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (savedInstanceState != null && savedInstanceState.getString(dateKey) != null)
            editDate = LocalDate(savedInstanceState.getString(dateKey))


        val v = inflater.inflate(R.layout.fragment_malfunction_review, container, false)
        adapter = MonitorReviewCursorAdapter(activity, null)
        val listView = v.findViewById(R.id.list) as ListView
        listView.adapter = adapter
        editLogDateTV = v.findViewById(R.id.viewLogDateTV)
        v.findViewById<View>(R.id.viewLogLeftArrowIB).setOnClickListener(clickListener)
        rightArrowIB = v.findViewById(R.id.viewLogRightArrowIB)
        rightArrowIB.setOnClickListener(clickListener)
        // The views must already be assigned before updateDisplay runs, because it writes to the
        // lateinit header and arrow fields.
        loaderManager.initLoader(loaderId, null, this)
        updateDisplay()
        return v
    }

    private fun updateDisplay() {
        // Restarting, rather than reusing, makes the loader call onCreateLoader again, so the
        // query uses the current editDate.
        loaderManager.restartLoader(loaderId, null, this)
        editLogDateTV.text = TimeUtils.INSTANCE.formatDayMmDdYy(editDate)
        // Disables the forward arrow only when the selected day is exactly today.
        rightArrowIB.isEnabled = !editDate.isEqual(LocalDate.now())
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        var loader: Loader<Cursor>? = null
        if (id == loaderId) {
            val vehicleAssetId: Long? = devicePrefs.vehicleAssetId
            // The user's own events plus unidentified-driving diagnostics, for this vehicle and day
            val slctions = arrayOf(
                    String.format("(user_id==? OR event_type=='%s')", EventType.DiagUnidentified),
                    "asset_id==?",
                    "begin_timestamp>=?",
                    "begin_timestamp<?")
            // Gives "(user_id==? OR event_type=='…') and asset_id==? and begin_timestamp>=? and
            // begin_timestamp<?". Its four placeholders are filled in order by the user id, asset
            // id, start millis and end millis below.
            val selection = TextUtils.join(" and ", slctions)
            // The range is half-open, from the start of the day up to one day later, so a record
            // beginning exactly at the next day's start is listed under the next day.
            val beginTime = hosAlgorithm.getDailyForDate(editDate).toStartOfDay()
            val endTime = beginTime.plusDays(1)
            val selectionArgs = arrayOf(userServerId.toString(), vehicleAssetId.toString(), beginTime.millis.toString(), endTime.millis.toString())
            val sortOrder = "begin_timestamp"
            // A null projection returns all columns, and rows are sorted ascending by begin time.
            loader = CursorLoader(activity, VtContract.EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, sortOrder)
        }
        // Stays null for any id other than loaderId.
        return loader
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // CursorAdapter.changeCursor closes the cursor it replaces.
        adapter.changeCursor(data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Releases the cursor so the adapter holds no reference to loader data that is being
        // reset.
        adapter.changeCursor(null)
    }

    private inner class MonitorReviewCursorAdapter(context: Context, c: Cursor?) : CursorAdapter(context, c, 0) {

        /**
         * Indexed by position % 2, so row 0 uses the even drawable, row 1 the odd one, and so on.
         */
        private val rowColors: IntArray = intArrayOf(R.drawable.list_view_even_row, R.drawable.list_view_odd_row)

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = LayoutInflater.from(context)
            val v = inflater.inflate(R.layout.list_row_malfunciton_review, parent, false)
            return v
        }

        override fun bindView(v: View, context: Context, cursor: Cursor) {
            val is24Hour = DateFormat.is24HourFormat(context)
            // Reuses a holder stored in the row's tag when present; otherwise it looks the views
            // up again.
            val holder = if (v.tag == null) {
                Holder(v)
            } else {
                v.tag as Holder
            }

            v.setBackgroundResource(rowColors[cursor.position % 2])
            val malfunction = eldMalfunctionDbHelper.readMalfunction(cursor)
            // Recomputes the same day start as onCreateLoader, to find the day's end.
            val beginTime = hosAlgorithm.getDailyForDate(editDate).toStartOfDay()
            val endTimestamp = malfunction.endTimestamp
            // Last millisecond of the selected day
            val midnight = beginTime.plusDays(1).minus(1L)
            // An open record, with no end timestamp, is measured up to the current time. For
            // example, a record that began at 10:00 shows 30 minutes at 10:30.
            val duration = Duration(malfunction.beginTimestamp, endTimestamp ?: DateTime.now())
            val eventTypeTv = DeviceSessionHelper.getStringResourceByName(context, malfunction.eventType.labelKey, malfunction.eventType.label)

            holder.eventTypeTv.text = eventTypeTv
            val asset = assetDbHelper.getById(malfunction.vehicleAssetId)
            holder.assetIdTv.text = asset.updatedMillis.toString()
            holder.userIdTv.text = malfunction.userServerId.toString()
            holder.startTimeTv.text = TimeUtils.INSTANCE.formatTimeWithSeconds(malfunction.beginTimestamp, is24Hour)
            // An open record shows a blank end time. An end after the selected day also shows its
            // date; for example, a record from 23:50 to 00:10 the next day shows the date with
            // 00:10. Otherwise only the time is shown.
            val endTimeStr = if (endTimestamp == null) {
                ""
            } else if (endTimestamp.isAfter(midnight)) {
                TimeUtils.INSTANCE.formatDateTime("MM/dd/yy hh:mm:ss a", "MM/dd/yy HH:mm:ss", endTimestamp, is24Hour)
            } else {
                TimeUtils.INSTANCE.formatTimeWithSeconds(endTimestamp, is24Hour)
            }
            holder.endTimeTv.text = endTimeStr
            holder.durationTv.text = TimeUtils.INSTANCE.formatHoursMinutesSeconds(duration)
        }

        /**
         * Holds the six looked-up text views of one row so bindView can fill them directly.
         */
        private inner class Holder(v: View) {
            internal val eventTypeTv: TextView
            internal val assetIdTv: TextView
            internal val userIdTv: TextView
            internal val startTimeTv: TextView
            internal val endTimeTv: TextView
            internal val durationTv: TextView

            init {
                eventTypeTv = v.findViewById(R.id.tv_event_type)
                assetIdTv = v.findViewById(R.id.tv_asset_id)
                userIdTv = v.findViewById(R.id.tv_user_id)
                startTimeTv = v.findViewById(R.id.tv_start_time)
                endTimeTv = v.findViewById(R.id.tv_end_time)
                durationTv = v.findViewById(R.id.viewLogDurationTv)
            }
        }
    }

    companion object {

        /**
         * Attaches an empty arguments bundle; the fragment reads no arguments.
         */
        fun newInstance(): MalfunctionReviewFragment {
            val f = MalfunctionReviewFragment()
            val args = Bundle()
            f.arguments = args
            return f
        }
    }
}
