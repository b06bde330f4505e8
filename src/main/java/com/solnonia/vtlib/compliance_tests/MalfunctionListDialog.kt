/*
 * Shows a dialog listing open ELD malfunctions or data diagnostics, meaning rows with no end
 * timestamp that are not being deleted, and lets the user clear them one by one or, for
 * diagnostics, all at once. newInstance stores the mode and asset as arguments. onCreateDialog
 * builds the list and starts the loader for that mode, and onCursorLoaded feeds the adapter and
 * closes the dialog once no rows remain. Every clear goes through a ConfirmDialog targeted back at
 * this fragment, and onActivityResult then records MalfunctionClearEvent objects on an io thread
 * and requests an incremental sync. The clearingAll flag and progressDialog are shared by
 * clearAllMalfunctions, onResume and onPause.
 */
package com.solnonia.vtlib.compliance_tests

import android.app.Activity
import android.app.Dialog
import android.app.LoaderManager
import android.app.NotificationManager
import android.content.Context
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import android.support.v7.app.AlertDialog
import com.solnonia.format.TimeUtils
import com.solnonia.drivertraq.certify.DebouncedClickListener
import com.solnonia.drivertraq.dialogs.SessionDialogFragment
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ProgressDialogFragment
import com.solnonia.vtlib.events.malfunction.MalfunctionClearEvent
import com.solnonia.vtlib.events.VbusChangedEvent
import com.solnonia.vtlib.model.impl.EldMalfunction
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.provider.adapters.MalfunctionTable
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.util.DeviceSessionHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

/**
 * Implements LoaderCallbacks so the list follows the content provider, and the instance is
 * retained across activity recreation (see onAttach).
 */
class MalfunctionListDialog : SessionDialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * True lists malfunctions only. False lists data diagnostics, adds the Clear All button, and
     * also filters the query by user and asset.
     */
    private var isMalFunctionMode = false
    /**
     * Read from the arguments in onCreate and used only as a selection argument of the diagnostic
     * query.
     */
    private var assetToClear: Long = 0
    /**
     * Taken from the fragment manager under the tag "ProgressDialog" if one is already there,
     * otherwise created once in onActivityCreated.
     */
    private var progressDialog: ProgressDialogFragment? = null
    /**
     * True from the start of clearAllMalfunctions until its background work completes on the main
     * thread, so onResume knows to show the progress dialog again.
     */
    private var clearingAll = false
    lateinit private var emptyView: TextView
    lateinit private var adapter: MfAdapter
    lateinit private var dao: MalfunctionTable

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        dao = appComponent.eldMalfunctionDbHelper
        // Keeps this fragment, with clearingAll and progressDialog, alive across configuration
        // changes. onDestroyView depends on this flag.
        retainInstance = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val currentFragment = activity!!.fragmentManager.findFragmentByTag("ProgressDialog")
        progressDialog = currentFragment as ProgressDialogFragment?

        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance("",
                "Clearing all diagnostics", false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both arguments are required. The !! throws if the fragment was not built through
        // newInstance.
        assetToClear = arguments!!.getLong(PARAM_ASSET_ID)
        isMalFunctionMode = arguments!!.getBoolean(PARAM_MALFUNC)

        // Only diagnostic mode calls storePreference with false. Malfunction mode leaves the
        // preference as it is.
        if (!isMalFunctionMode) {
            val malfuncNotifier = MalfunctionNotifier()
            malfuncNotifier.storePreference(userPrefs, false)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = activity!!.layoutInflater
            .inflate(R.layout.dialog_malfunction_clear_list, null)

        // Despite its name this holds the loader id, either LOADER_M_F or LOADER_DIAG.
        val layoutId = if (isMalFunctionMode) LOADER_M_F else LOADER_DIAG
        // Starts with no cursor. Rows appear when onLoadFinished hands over the loader's cursor.
        adapter = MfAdapter(activity!!, null)
        emptyView = dialogView.findViewById(android.R.id.empty) as TextView
        val malList = dialogView.findViewById(R.id.list) as ListView
        malList.adapter = adapter

        // initLoader reuses an existing loader with the same id, so a retained instance does not
        // query again on rebuild.
        loaderManager.initLoader(layoutId, null, this)

        val builder = AlertDialog.Builder(activity!!, R.style.AppTheme_Dialog_Large)
        builder.apply {
            setTitle(if (isMalFunctionMode) getString(R.string.malfunctions)
            else getString(R.string.data_diagnostics))
            setView(dialogView)
            setNegativeButton(android.R.string.cancel, null)
            if (!isMalFunctionMode) {
                // Passed with a null listener. The real listener is attached in onStart, so the
                // dialog does not close on its own when the button is tapped.
                setNeutralButton(R.string.clear_all, null)
            }
        }

        return builder.create()
    }

    /**
     * Runs after the dialog is shown, when its buttons exist. A tap on Clear All opens a
     * ConfirmDialog whose answer comes back through onActivityResult with REQ_CL_ALL.
     */
    override fun onStart() {
        super.onStart()

        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val dialog = ConfirmDialog.newInstance(
                        getString(R.string.clear_all),
                        getString(R.string.clear_all_confirmation_message),
                        resources.getString(R.string.yes),
                        resources.getString(R.string.no),
                        null)
                    dialog.setTargetFragment(this@MalfunctionListDialog, REQ_CL_ALL)
                    dialog.show(activity!!.fragmentManager, null)
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // After a pause during a bulk clear, the progress indicator is shown again until the
        // background work ends.
        if (clearingAll && null != progressDialog) {
            progressDialog!!.show(activity!!.fragmentManager)
        }
    }

    override fun onPause() {
        super.onPause()
        if (null != progressDialog) {
            // Hidden on every pause. onResume brings it back if clearingAll is still set.
            progressDialog!!.dismissIfShown()
        }
    }

    /**
     * Each branch joins its clauses with " and ". Event types are written into the SQL as
     * literals, and the remaining values are bound to the ? marks in order. Any other id returns
     * null.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {

        var loader: Loader<Cursor>? = null

        if (id == LOADER_M_F) {

            // The malfunction query has no user or asset clause, so it lists open malfunctions for
            // every user and asset.
            val datadiagSelectList = arrayOf(

                    "event_type in ('${EventType.MalPower}','${EventType.MalSync}',"
                    + "'${EventType.MalTime}','${EventType.MalPos}','${EventType.MalRecord}','${EventType.MalTransfer}',"
                    + "'${EventType.MalOther}')",
                    "rest_state!=?",
                    "end_timestamp IS NULL")

            val dSelectArgs = arrayOf(RestState.DELETING.name)

            loader = CursorLoader(
                    appContext,
                    VtContract.EldMalfunction2.CONTENT_URI,
                    null,
                    datadiagSelectList.joinToString(" and "),
                    dSelectArgs,
                    "begin_timestamp DESC")

        } else if (id == LOADER_DIAG) {

            // A diagnostic row must belong to the session user, unless its type is
            // DiagUnidentified, which is listed for any user. It must also belong to assetToClear.
            val selectList = arrayOf("event_type in ('${EventType.DiagPower}','${EventType.DiagSync}',"
                    + "'${EventType.DiagMissing}','${EventType.DiagTransfer}','${EventType.DiagUnidentified}',"
                    + "'${EventType.DiagOther}')",
                    "(user_id==? OR event_type=='${EventType.DiagUnidentified}')",
                    "asset_id==?",
                    "rest_state!=?",
                    "end_timestamp IS NULL")

            // Matches the ? marks in order: user_id, asset_id, then rest_state.
            val selectArgs = arrayOf(userServerId.toString(),
                assetToClear.toString(),
                RestState.DELETING.name)

            loader = CursorLoader(
                    appContext,
                    VtContract.EldMalfunction2.CONTENT_URI,
                    null,
                    selectList.joinToString(" and "),
                    selectArgs,
                    "begin_timestamp DESC")
        }

        return loader
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // changeCursor closes the previous cursor, so the adapter holds no cursor once the loader
        // is reset.
        adapter.changeCursor(null)
    }

    private fun cancelNotification() {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels only the notification that belongs to this dialog's mode.
        nm.cancel(if (isMalFunctionMode) MalfunctionNotifier.malfunctionNotificationId
            else MalfunctionNotifier.diagnosticNotificationId)
    }

    /**
     * Each row is rebuilt as an EldMalfunction through dao, and its button opens a confirmation
     * for that one record.
     */
    private inner class MfAdapter(context: Context, cursor: Cursor?)
        : CursorAdapter(context, cursor, 0) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val rowColors = intArrayOf(R.drawable.list_view_even_row,
            R.drawable.list_view_odd_row)

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return inflater.inflate(R.layout.list_row_malfunction_clear_list, parent, false)
        }

        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val holder = if (row.tag == null) {
                Holder(row)
            } else {
                row.tag as Holder
            }

            // Striped rows.
            val colorPos = cursor.getPosition() % 2
            row.setBackgroundResource(rowColors[colorPos])

            // Reads the record at the cursor's current position, which the CursorAdapter has
            // already moved to this row.
            val eldMalfunction = dao.readMalfunction(cursor)
            holder.codeView.text = eldMalfunction.eventType.malDiagCode.toString()

            val dt = eldMalfunction.beginTimestamp
            val localDate = dt.toLocalDate()

            holder.dateView.text = TimeUtils.instance.formatDayMmDdYy(localDate)
            holder.timeView.text = TimeUtils.instance.formatTimeWithSeconds(eldMalfunction.beginTimestamp,
                DateFormat.is24HourFormat(this@MalfunctionListDialog.appContext))
            // Looks up a string resource by the event type's key and falls back to its built-in
            // description.
            var description: String = DeviceSessionHelper.getStringResourceByName(
                    this@MalfunctionListDialog.appContext,
                    eldMalfunction.eventType.descriptionKey,
                    eldMalfunction.eventType.description)

            // For these two types driverHistoryUUID must be set, or the !! throws while the row is
            // being bound.
            if (eldMalfunction.eventType == EventType.DiagMissing || eldMalfunction.eventType == EventType.DiagSync) {
                // Show the note of the related driver HOS entry instead of the generic description
                val he = this@MalfunctionListDialog.hosAlgorithm
                        .getHosForDriver(eldMalfunction.driverHistoryUUID!!)
                // Uses the note of the first returned HOS entry. If none are returned, the generic
                // description stays.
                if (he.isNotEmpty()) description = he[0].note
            }

            holder.descriptionView.text = description

            // Replaced on each bind, so the listener always carries the record currently shown in
            // this row.
            holder.actionButton.setOnClickListener(object : DebouncedClickListener() {
                override fun onSafeClick(v: View) {

                    val parms = Bundle()
                    // onActivityResult reads the record back from the result Intent under this
                    // same key.
                    parms.putSerializable(PARAM_MALF_CLEARME, eldMalfunction)

                    val caption = if (isMalFunctionMode)
                        this@MalfunctionListDialog.getString(R.string.clear_malfunction)
                     else
                        this@MalfunctionListDialog.getString(R.string.clear_data_diagnostic)

                    val description = DeviceSessionHelper.getStringResourceByName(
                            this@MalfunctionListDialog.appContext,
                            eldMalfunction.eventType.descriptionKey,
                            eldMalfunction.eventType.description)

                    val messageTemplate = this@MalfunctionListDialog.getString(
                            R.string.clear_malfunction_confirmation_message_format)
                    // The template gets the localized description first and then the event type's
                    // code.
                    val message = String.format(messageTemplate, description, eldMalfunction.eventType.malDiagCode)
                    val dialog = ConfirmDialog.newInstance(caption,
                            message,
                            this@MalfunctionListDialog.resources.getString(R.string.yes),
                            this@MalfunctionListDialog.resources.getString(R.string.no),
                            parms)

                    dialog.setTargetFragment(this@MalfunctionListDialog, REQ_CLEAR)
                    dialog.show(activity!!.fragmentManager, null)
                }
            })
        }

        private inner class Holder (itemView: View) {
            val codeView = itemView.findViewById(R.id.mf_code) as TextView
            val dateView = itemView.findViewById(R.id.mf_date) as TextView
            val timeView = itemView.findViewById(R.id.mf_time) as TextView
            val descriptionView = itemView.findViewById(R.id.mf_description) as TextView
            val actionButton = itemView.findViewById(R.id.mf_action) as Button
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        onCursorLoaded(loader, data)
    }

    /**
     * Also called from outside the loader callback. An empty result cancels the mode's
     * notification and dismisses the dialog, and onDismiss then finishes the host activity.
     */
    fun onCursorLoaded(loader: Loader<Cursor>, cursor: Cursor) {

        adapter.changeCursor(cursor)
        emptyView.visibility = if (adapter.count > 0) View.GONE else View.VISIBLE

        if (adapter.isEmpty) {
            cancelNotification()
            if (dialog != null) {
                dialog.dismiss()
            }
        }
    }

    /**
     * The result code is compared with the positive button id, so any other answer does nothing.
     * Recording and the sync request run on an io thread and are not tied to the fragment's
     * lifecycle.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQ_CLEAR) {
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                Observable.fromCallable<Boolean> {
                    val m = data!!.getSerializableExtra(PARAM_MALF_CLEARME) as EldMalfunction
                    // Takes the latest sticky VbusChangedEvent for the vbus data stored with the
                    // clear event.
                    val vbusData = EventBus.getDefault()
                            .getStickyEvent(VbusChangedEvent::class.java).vbusData
                    MalfunctionClearEvent(userSession, vbusData, m, DateTime.now()).recordEvent()
                    appComponent.syncAdapterHelper.requestSync(
                            RequestType.INCREMENTAL_SYNC, userSession)
                    true
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe()
            }
        } else if (requestCode == REQ_CL_ALL) {
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                clearAllMalfunctions()
            }
        }
    }

    private fun clearAllMalfunctions() {

        // Set before any work starts, so a pause and resume in between shows the progress dialog
        // again.
        clearingAll = true
        if (null != progressDialog) {
            progressDialog!!.show(activity!!.fragmentManager)
        }

        // Every row currently in the adapter gets its own clear event. The rows are read here, on
        // the main thread that binds the list with the same cursor. A single sync is requested
        // after all of them are recorded.
        val allItems = (0 until adapter.count).map { i ->
            val cursor = adapter.getItem(i) as Cursor
            dao.readMalfunction(cursor)
        }
        // All events share one vbus snapshot, but each gets its own DateTime.now() when it is
        // recorded.
        Observable.fromCallable {
            val vbusData = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java).vbusData
            allItems.forEach {
                MalfunctionClearEvent(userSession, vbusData, it, DateTime.now()).recordEvent()
            }
            appComponent.syncAdapterHelper.requestSync(RequestType.INCREMENTAL_SYNC, userSession)
            true

        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Runs on the main thread after the callable returns, which ends the state
                    // that onResume checks.
                    clearingAll = false
                    if (null != progressDialog) {
                        progressDialog!!.dismissIfShown()
                    }
                }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Any dismissal, whether by cancel or by an empty list in onCursorLoaded, also finishes
        // the hosting activity.
        activity?.finish()
    }

    // Drop the dismiss message so the retained dialog is not dismissed along with its view
    override fun onDestroyView() {
        val dialog = dialog
        // Only matters for a retained instance, whose dialog would otherwise be dismissed along
        // with its view and so reach onDismiss.
        if (null != dialog && retainInstance) {
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    companion object {
        private val PARAM_ASSET_ID = "asset_id"
        private val PARAM_MALFUNC = "is_malfunction"
        /**
         * Loader ids and request codes share numbers, but they are matched in separate places:
         * onCreateLoader and onActivityResult.
         */
        private val LOADER_M_F = 1
        private val LOADER_DIAG = 2
        private val REQ_CLEAR = 1
        private val REQ_CL_ALL = 2
        private val PARAM_MALF_CLEARME = "malfunction_to_clear"

        /**
         * The only supported way to build this dialog. onCreate reads both values and throws if
         * they are missing.
         */
        fun newInstance(assetId: Long, isMalfunctionMode: Boolean): MalfunctionListDialog {
            val dialog = MalfunctionListDialog()

            val parms = Bundle()
            parms.putLong(PARAM_ASSET_ID, assetId)
            parms.putBoolean(PARAM_MALFUNC, isMalfunctionMode)

            dialog.arguments = parms
            return dialog
        }
    }
}
