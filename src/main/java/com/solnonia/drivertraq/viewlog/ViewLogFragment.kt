package com.solnonia.drivertraq.viewlog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import com.solnonia.drivertraq.dialogs.EditNoteDialog
import com.solnonia.drivertraq.dialogs.HistoryChangeDialog
import com.solnonia.drivertraq.dialogs.ReassignDrivingTimeDialog
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.model.IDriverHos
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.RecordStatus
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.OnHosAlgChangeListener
import com.solnonia.vtlib.util.BaseFragment
import org.joda.time.LocalDate

/**
 * One day's log: the duty-status grid and the day's events. A tap on an event edits it, a long
 * tap edits its note (or, for driving, reassigns the driving time to a co-driver). An event type
 * picked for a new event is an unsaved change until the driver adds the event.
 */
class ViewLogFragment : BaseFragment(), OnHosAlgChangeListener {

    /** Holds the edit in progress on this day's log. */
    class Editor {
        var editEventType: EventType? = null
    }

    val editor = Editor()

    /** The event type picked for a new event; every assignment reaches the editor. */
    var pickedEventType: EventType? by EditEventTypeObserver(null, this)

    private lateinit var logDate: LocalDate
    private lateinit var gridView: GridView
    private lateinit var eventsAdapter: ArrayAdapter<String>
    private val events = ArrayList<IDriverHos>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logDate = arguments.getSerializable(ARG_DATE) as LocalDate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_view_log, container, false)
        gridView = rootView.findViewById(R.id.gridView)

        eventsAdapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, ArrayList<String>())
        val eventList = rootView.findViewById<ListView>(android.R.id.list)
        eventList.adapter = eventsAdapter
        // only the records in force (Active) are edited; replaced ones stay as they are
        eventList.setOnItemClickListener { _, _, position, _ ->
            if (events[position].recordStatus === RecordStatus.Active)
                HistoryChangeDialog.modifyEvent(logDate, events[position].createdMillis).show(fragmentManager, "HistoryChangeDialog")
        }
        eventList.setOnItemLongClickListener { _, _, position, _ ->
            val event = events[position]
            if (event.recordStatus !== RecordStatus.Active) return@setOnItemLongClickListener true
            if (event.eventType == EventType.Driving) {
                ReassignDrivingTimeDialog.newInstance(event.createdMillis).show(fragmentManager, "ReassignDrivingTimeDialog")
            } else {
                EditNoteDialog.newInstance(event.createdMillis).show(fragmentManager, "EditNoteDialog")
            }
            true
        }

        val eventTypes = EventType.values().filter { it.isDutyStatus }
        val typeSpinner = rootView.findViewById<Spinner>(R.id.eventTypeSpinner)
        typeSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item,
                listOf(getString(R.string.select_event_type)) + eventTypes.map { it.label })
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                pickedEventType = if (position == 0) null else eventTypes[position - 1]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                pickedEventType = null
            }
        }

        rootView.findViewById<Button>(R.id.addEventBtn).setOnClickListener {
            HistoryChangeDialog.createNewEvent(logDate, editor.editEventType).show(fragmentManager, "HistoryChangeDialog")
            typeSpinner.setSelection(0)
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        refresh()
        // an event added or edited from this day (its dialogs leave the screen resumed) is shown
        // once the HOS calculation has taken it in
        hosAlgUpdateManager.addChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        hosAlgUpdateManager.removeChangeListener(this)
    }

    override fun onHosAlgChanged(hosAlg: IHosAlgorithm) = refresh()

    /** Reloads the day's events from the HOS calculation and redraws the grid. */
    fun refresh() {
        val hosAlgorithm = hosAlgorithm
        events.clear()
        // The record's localDate holds its certification date: the day is the log date of its time.
        events.addAll(hosAlgorithm.hosList.filter { hosAlgorithm.getLogDate(it.eventTime) == logDate })
        eventsAdapter.clear()
        // as the daily log: a record not in force gets "/" and its status label
        eventsAdapter.addAll(events.map { "${it.eventTime.toString("HH:mm")}  ${it.eventType.label}" +
                if (it.recordStatus === RecordStatus.Active) "" else "/" + it.recordStatus.label })
        gridView.setDaily(hosAlgorithm.getDailyForDate(logDate)).invalidate()
    }

    fun hasUnsavedChanges(): Boolean = editor.editEventType != null

    companion object {
        private const val ARG_DATE = "logDate"

        @JvmStatic
        fun newInstance(logDate: LocalDate): ViewLogFragment {
            val fragment = ViewLogFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_DATE, logDate) }
            return fragment
        }
    }
}
