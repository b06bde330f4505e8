/*
 * Lets the driver pick the vehicle and trailers for the daily log of one date, then saves the
 * choice with remarks and a note event, and may offer a vehicle inspection afterwards.
 * onCreateDialog reads the arguments, chooses spinners or autocomplete fields from the visible
 * asset count, and starts loadVehicles, which reads assets page by page on an IO thread and fills
 * the item lists on the main thread. The positive button, wired in onStart, runs a chain of checks
 * that ends in confirmSwitchIfNeeded and saveSwitch; saveSwitch then leads to
 * promptDvirAfterSwitch or showSwitchSuccess. The instance is retained, so lists, adapters,
 * selections and a running load outlive a recreated dialog. An asset content observer, registered
 * between onResume and onPause, reloads the lists when assets change.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.support.v7.app.AlertDialog
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import com.google.gson.Gson
import com.solnonia.drivertraq.certify.RapidClickGuard
import com.solnonia.drivertraq.certify.VehiclesUsedUtil
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity
import com.solnonia.drivertraq.dvir.SelectDvirFormFragment
import com.solnonia.drivertraq.equipment.manage.AssetAdapter
import com.solnonia.hvat.arrayadapter.GenericArrayAdapter
import com.solnonia.model.IAsset
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.AssetType
import com.solnonia.model.impl.EventType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ActionDialog
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorDialog
import com.solnonia.vtlib.di.AppComponent
import com.solnonia.vtlib.di.DaggerSwitchEquipmentDialogComponent as DaggerDialogComponent
import com.solnonia.vtlib.event2.NoteEvent
import com.solnonia.vtlib.events.VbusDataEvent as VbusDataChangedEvent
import com.solnonia.vtlib.form.model.InspectionType
import com.solnonia.vtlib.form.model.InspectorType
import com.solnonia.vtlib.model.impl.Asset
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AssetStatusSync
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceSessionHelper
import com.solnonia.vtlib.util.EnumParser
import com.solnonia.vtlib.util.AssetRepository as EquipmentUtil
import com.solnonia.vtlib.util.UserPermissions
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * hosAlgorithm, appState, userSession, appContext, userPreferenceUtil and accountPropertyUtil are
 * used here but not declared in this class. The class is also the touch listener for both
 * autocomplete fields.
 */
class SwitchEquipmentDialog : SessionDialogFragment(), View.OnTouchListener {

    /**
     * Supplies the title and the positive-button label as string resources; onCreateDialog parses
     * it from the KEY_ACTION_TYPE argument.
     */
    enum class DialogMode(val titleRes: Int, val buttonRes: Int){
        SWITCH(R.string.st_dialog_switch_title, R.string.st_dialog_switch_button),
        SELECT(R.string.st_dialog_select_title, R.string.st_dialog_select_button);
    }

    /**
     * These fields are filled by the component built in injectComponent and cannot be used before
     * inject has run.
     */
    @Inject
    lateinit var assetStatusUtil: AssetStatusSync
    @Inject
    lateinit var appUtils: DeviceSessionHelper
    @Inject
    lateinit var contentResolver: ContentResolver
    @Inject
    lateinit var devicePrefs: AppPreferences
    @Inject
    lateinit var driverDailyUtil: DailyLogManager
    @Inject
    lateinit var equipmentUtil: EquipmentUtil
    @Inject
    lateinit var syncHelper: SyncRequestManager
    @Inject
    lateinit var userUtils: UserPermissions

    /**
     * Daily log for editDate, fetched in onCreateDialog; saveSwitch changes this object and saves
     * it.
     */
    private lateinit var daily: IDriverDaily
    private lateinit var vehicleNameInput: AutoCompleteTextView
    private lateinit var trailerNameInput: AutoCompleteTextView
    private lateinit var vehicleNameSpinner: Spinner
    private lateinit var trailerNameSpinner: Spinner
    private lateinit var emptyTextView: TextView
    private lateinit var loadingLegend: TextView
    /**
     * Backs the trailer ListView and is built over attachedTrailers.
     */
    private lateinit var attachedTrailersAdapter: TrailerListAdapter

    /**
     * True when the visible asset count is at most PAGE_SIZE, which shows the spinners; false
     * shows the autocomplete fields. Set again on each onCreateDialog.
     */
    private var spinnerMode = true
    /**
     * Asset count for the visible ids. The paging loop stops once this many assets are loaded, and
     * the progress legend shows it as the denominator.
     */
    private var totalCount: Int = 0
    /**
     * Handle on the running or finished load. Once non-null, a recreated dialog does not start a
     * new load; onDestroy disposes it.
     */
    private var loadDisposable: Disposable? = null

    /**
     * Current picks. In spinner mode itemSelectedListener sets them; in text mode the add-trailer
     * button and validateManualInput resolve them from the typed names.
     */
    private var selectedVehicle: IAsset? = null
    private var selectedTrailer: IAsset? = null

    private var successListener: ActionDialog.ActionListener? = null

    /**
     * Backing lists of the two AssetAdapters; each completed load clears and refills them.
     */
    private lateinit var trailerSpinnerItems: MutableList<IAsset>
    private lateinit var vehicleSpinnerItems: MutableList<IAsset>
    /**
     * Null until the first onCreateDialog. Because the instance is retained, a later
     * onCreateDialog keeps these adapters and the items they already hold.
     */
    private var trailerSpinnerAdapter: AssetAdapter? = null
    private var vehicleSpinnerAdapter: AssetAdapter? = null
    /**
     * Date whose daily is edited; it is also passed to UncertifyLogDialog.
     */
    private lateinit var editDate: LocalDate

    /**
     * List of trailers that will be attached to the selected vehicle.
     */
    private val attachedTrailers = ArrayList<IAsset>()

    /**
     * Receives the Manage click from the host activity or the target fragment. A target fragment
     * that does not implement it gets RESULT_MANAGE through onActivityResult instead.
     */
    interface ManageClickListener {
        /**
         * Called when the "Manage" button is clicked within the dialog. Will either be invoked on the
         * calling Activity or its target Fragment.
         */
        fun onManageClicked(dialog: DialogFragment)
    }

    /**
     * Handler() binds to the looper of the thread that builds the fragment, so onChange is
     * delivered on that thread.
     */
    private val assetObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            // The callback without a URI is forwarded as if the asset URI changed, so both
            // callback forms trigger a reload.
            onChange(selfChange, VtContract.DbAsset.ASSET_CONTENT_URI)
        }

        override fun onChange(selfChange: Boolean, uri: Uri) {
            if (VtContract.DbAsset.ASSET_CONTENT_URI == uri) {
                // loadVehicles returns at once while a load is still running, so a burst of
                // changes runs at most one load at a time.
                loadVehicles()
            }
        }
    }

    /**
     * True when the last HOS event is Driving or a vehicle connection exists; either case blocks
     * the positive button with an error.
     */
    private fun hasDrivingEvent(): Boolean {
        return hosAlgorithm.lastEvent.eventType == EventType.Driving || appState.vehicleConnection != null
    }

    override fun injectComponent(applicationComponent: AppComponent) {
        DaggerDialogComponent.builder()
            .setAppComponent(applicationComponent)
            .setDialog(this)
            .build()
            .inject(this@SwitchEquipmentDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity.layoutInflater

        // Inflated with no parent because the view is handed to the AlertDialog builder below.
        val view = inflater.inflate(R.layout.dialog_switch_equipment, null)

        // Retaining keeps the fields across a configuration change. The null checks on the
        // adapters and on loadDisposable, and onDestroyView, depend on this.
        retainInstance = true

        val modeName = arguments.getString(KEY_ACTION_TYPE)
        // Bundle.getString with a default returns the default when the key is missing or maps to
        // null. A null date from newInstance therefore becomes today's HOS local date, in the ISO
        // form that LocalDate.toString gives.
        val editDateStr = arguments.getString(KEY_EDIT_DATE, hosAlgorithm.getLocalDate(DateTime.now()).toString())
        val msg = arguments.getString(KEY_MSG, null)
        val showManageButton = arguments.getBoolean(KEY_SHOW_MANAGE_BUTTON)
        // SWITCH is passed as the fallback mode for parseEnum.
        val mode = EnumParser.parseEnum(DialogMode::class.java, modeName, DialogMode.SWITCH)

        // An empty string also falls back to today; any other value must be in the ISO form that
        // LocalDate.parse accepts.
        editDate = if (TextUtils.isEmpty(editDateStr)) {
            hosAlgorithm.getLocalDate(DateTime.now())
        } else {
            LocalDate.parse(editDateStr)
        }

        daily = hosAlgorithm.getDailyForDate(editDate)
        totalCount = equipmentUtil.countAssetsByVisibilitySets(userSession.visibleIds)
        // Example: 250 visible assets give spinners; 251 give autocomplete fields.
        spinnerMode = totalCount <= PAGE_SIZE

        // Locate and hook up all view elements

        loadingLegend = view.findViewById<TextView>(R.id.switchTruckLoading)
        val msgView = view.findViewById<TextView>(R.id.msg)
        // Only one control of each pair is visible: the autocomplete fields when spinnerMode is
        // false, the spinners when it is true.
        vehicleNameInput = view.findViewById<AutoCompleteTextView>(R.id.vehicleNameACT).also {
            it.visibility = if (spinnerMode) View.GONE else View.VISIBLE
        }
        vehicleNameSpinner = view.findViewById<Spinner>(R.id.vehicleNameSpinner).also {
            it.visibility = if (spinnerMode) View.VISIBLE else View.GONE
        }

        trailerNameInput = view.findViewById<AutoCompleteTextView>(R.id.trailerNameACT).also {
            it.visibility = if (spinnerMode) View.GONE else View.VISIBLE
        }
        trailerNameSpinner = view.findViewById<Spinner>(R.id.trailerNameSpinner).also {
            it.visibility = if (spinnerMode) View.VISIBLE else View.GONE
        }

        attachedTrailersAdapter = TrailerListAdapter(activity, attachedTrailers)
        emptyTextView = view.findViewById(android.R.id.empty)
        val trailerList = view.findViewById<ListView>(R.id.trailerList)
        trailerList.adapter = attachedTrailersAdapter

        // Adds the current trailer pick to attachedTrailers. An unresolved pick shows an error,
        // 'None' is ignored, and a trailer already in the list is not added again.
        view.findViewById<Button>(R.id.addTrailerButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                if (!spinnerMode) {
                    // In text mode the pick is the first loaded trailer whose description equals
                    // the typed text exactly. The loaded list also holds 'None'.
                    selectedTrailer = trailerSpinnerItems.firstOrNull {
                        it.description == trailerNameInput.text.toString()
                    }
                }

                if (selectedTrailer == null) {
                    trailerNameInput.setBackgroundResource(R.drawable.edit_text_error_style)

                    ErrorDialog.newInstance(appContext.getString(R.string.error_equipment_name_not_found))
                        .show(activity.fragmentManager, "ErrorSelectVehicle")
                } else if (selectedTrailer!!.description.equals(EquipmentUtil.TRAILER_NONE
                        .description, true)) {
                    // The 'None' option is not added as an actual trailer.
                } else if (!attachedTrailers.contains(selectedTrailer!!)) {
                    // The contains check above relies on IAsset equality to reject duplicates.
                    attachedTrailers.add(selectedTrailer!!)
                    attachedTrailersAdapter.notifyDataSetChanged()
                    updateEmptyView()
                }
            }
        })

        // Initialize vehicle and trailer selection adapters. They will only be populated when load completes.
        if (trailerSpinnerAdapter == null) {
            // The items list and its adapter are created together, so a retained adapter always
            // has its list.
            trailerSpinnerItems = ArrayList()
            trailerSpinnerAdapter = AssetAdapter(activity, R.layout.switchtruck_spinner_item, trailerSpinnerItems)
            trailerSpinnerAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        if (vehicleSpinnerAdapter == null) {
            vehicleSpinnerItems = ArrayList()
            vehicleSpinnerAdapter = AssetAdapter(activity, R.layout.switchtruck_spinner_item , vehicleSpinnerItems)
            vehicleSpinnerAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // Create and configure the Dialog
        val builder = AlertDialog.Builder(activity)
            .setTitle(mode.titleRes)
            .setView(view)
            .setPositiveButton(mode.buttonRes, null)

        // Manage appears only when the caller asked for it, the user is a fleet or asset admin,
        // the default log is in use and the account enables equipment management.
        if (showManageButton && userUtils.isFleetOrAssetAdmin(userServerId)
            && userPreferenceUtil.isDefaultLog
            && accountPropertyUtil.isEquipmentManageEnabled()) {
            // The listener is null here because onStart installs the real handler.
            builder.setNeutralButton(R.string.st_dialog_manage_button, null)
        }

        // Cancel appears only when the fragment is cancelable.
        if (isCancelable) builder.setNegativeButton(android.R.string.cancel, null)
        if (msg != null) {
            msgView.text = msg
            msgView.visibility = View.VISIBLE
        }

        // Preselects the daily's current vehicle only when nothing is selected yet, so a pick that
        // survived recreation is kept.
        if (selectedVehicle == null) selectedVehicle = equipmentUtil.getVehicleAsset(daily)

        // Both spinners share itemSelectedListener; their adapters stay empty until a load
        // completes.
        if (spinnerMode) {
            trailerNameSpinner.adapter = trailerSpinnerAdapter
            trailerNameSpinner.onItemSelectedListener = itemSelectedListener
            vehicleNameSpinner.adapter = vehicleSpinnerAdapter
            vehicleNameSpinner.onItemSelectedListener = itemSelectedListener
        } else {
            trailerNameInput.setAdapter(trailerSpinnerAdapter)
            // With a threshold of 1, suggestions appear after the first typed character.
            trailerNameInput.threshold = 1
            // Touching a field clears the error style that a failed validation set on it.
            trailerNameInput.setOnTouchListener(this)

            vehicleNameInput.setAdapter(vehicleSpinnerAdapter)
            vehicleNameInput.threshold = 1
            vehicleNameInput.setOnTouchListener(this)

            updateTextFields()
        }

        // Only the first onCreateDialog starts a load; a recreated dialog reuses the retained
        // lists or the load that is still running.
        if (loadDisposable == null) {
            loadVehicles()
        }

        return builder.create()
    }

    /**
     * The dialog has been shown by onStart, so its buttons exist and can be rewired here.
     */
    override fun onStart() {
        super.onStart()

        // Override listener to keep dialog open if selected vehicle is not set and error is displayed.
        val d = dialog as AlertDialog
        val manage = d.getButton(AlertDialog.BUTTON_NEUTRAL)
        val positive = d.getButton(AlertDialog.BUTTON_POSITIVE)

        // Setting the button view's own listener bypasses AlertDialog's handler, which would
        // dismiss the dialog. This path closes it only through saveSwitch.
        positive.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Taps that RapidClickGuard reports as rapid are ignored.
                if (RapidClickGuard.INSTANCE.isRapidClick()) return

                // The checks run in order. Driving gives an error, an off-duty daily opens
                // UncertifyLogDialog for editDate, and otherwise the mode picks the validator.
                // Example: while a vehicle connection exists, nothing is validated or saved.
                when {
                    hasDrivingEvent() -> {
                        ErrorDialog.newInstance(appContext.getString(R.string.st_dialog_currently_driving_msg))
                            .show(activity.fragmentManager, "MessageDialog")
                    }
                    daily.isOffDuty -> {
                        UncertifyLogDialog.newInstance(editDate)
                            .show(activity.fragmentManager, "ConfirmUncertifyDialog")
                    }
                    spinnerMode -> validateVehicleSelected()
                    else -> validateManualInput()
                }
            }
        })

        manage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The target fragment takes precedence. Only when there is none is the activity
                // asked, and only if it implements ManageClickListener.
                when (targetFragment) {
                    null -> {
                        val listener = activity
                        if (listener is ManageClickListener) {
                            listener.onManageClicked(this@SwitchEquipmentDialog)
                        }
                    }
                    is ManageClickListener -> {
                        val listener = targetFragment as? ManageClickListener
                        listener?.onManageClicked(this@SwitchEquipmentDialog)
                    }
                    else -> {
                        // A target that does not implement the interface gets RESULT_MANAGE with
                        // no data Intent.
                        targetFragment?.onActivityResult(
                            targetRequestCode, RESULT_MANAGE, null
                        )
                    }
                }
                // The dialog closes after any Manage click, whether or not a listener was reached.
                dismiss()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // notifyForDescendants is false, so only changes to this exact URI are reported.
        contentResolver.registerContentObserver(VtContract.DbAsset.ASSET_CONTENT_URI, false, assetObserver);
    }

    override fun onPause() {
        super.onPause()
        contentResolver.unregisterContentObserver(assetObserver)
    }

    /**
     * Restores the normal field style that a validation error replaced.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        v.setBackgroundResource(R.drawable.edit_text_style)
        // Returning false leaves the touch unconsumed, so the field still takes focus and shows
        // its suggestions.
        return false
    }

    override fun onDestroyView() {
        // Clearing the dismiss message keeps the dialog's dismissal callback from firing when the
        // view is torn down during recreation, so the retained fragment is not removed.
        if (dialog != null && retainInstance) {
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a load still running when the fragment is finally destroyed.
        loadDisposable?.dispose()
    }

    /**
     * Loads all vehicle and trailer assets into the adapter in the background.
     * Will load in background thread while showing a progress indicator in the UI.
     */
    private fun loadVehicles() {
        val existingLoad = loadDisposable

        // Rx marks the observer disposed once the load completes or fails, so a finished load no
        // longer blocks a new one.
        if (existingLoad != null && !existingLoad.isDisposed) {
            return
        }

        showLoadingState()
        // Counted again on each load, so a reload after an asset change (the start's sync bringing
        // the fleet to a dialog opened before it) reads the assets that came.
        totalCount = equipmentUtil.countAssetsByVisibilitySets(userSession.visibleIds)

        // Filled on the IO thread and read only in doOnComplete, which runs after the worker has
        // stopped adding.
        val assetsAttached: MutableList<IAsset> = ArrayList()
        val assetsForVisibility: MutableList<IAsset> = ArrayList()

        loadDisposable = Observable.create(object : ObservableOnSubscribe<Int> {
            override fun subscribe(emitter: ObservableEmitter<Int>) {
                // Emitting 0 first makes the legend show [0/total] before the first page arrives.
                emitter.onNext(0)

                // Pages are fetched until the loaded count reaches the count taken when the load
                // started or a page comes back empty, using the count so far as the offset. For example, 600 assets are
                // read as 250 at offset 0, 250 at offset 250 and 100 at offset 500, and progress
                // reports 250, 500 and 600.
                while (assetsForVisibility.size < totalCount) {
                    val page = equipmentUtil.getAssetsPage(PAGE_SIZE, assetsForVisibility.size,
                        userSession.visibleIds)
                    // An empty page ends the loop when fewer assets exist than were counted, which
                    // would otherwise repeat the same offset forever.
                    if (page.isEmpty()) break
                    assetsForVisibility.addAll(page)
                    emitter.onNext(assetsForVisibility.size)
                }

                // Resolves the trailer names stored on the daily into assets for the attached
                // list.
                assetsAttached.addAll(equipmentUtil.getAssetsByNames(daily.attachedTrailerNames))
                emitter.onComplete()
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(Consumer<Throwable> {
                // Logs the error, hides the legend and reports the failure by toast; the lists
                // keep their previous contents.
                Log.e(TAG, "Unknown Error Occurred", it)
                hideLoadingState()
                Toast.makeText(appContext, "Unable to load equipment list.", Toast.LENGTH_LONG).show()
            })
            .doOnNext(Consumer<Int> {
                // Each emitted count updates the progress legend on the main thread.
                showLoadingProgress(it)
            })
            .doOnComplete(Action {
                hideLoadingState()

                // A null activity means the fragment is detached, so the lists and views are left
                // alone.
                if (activity != null) {
                    vehicleSpinnerItems.clear()
                    trailerSpinnerItems.clear()

                    // Ensure that the 'None' option is always there.
                    trailerSpinnerItems.add(EquipmentUtil.TRAILER_NONE)

                    // Sort the loaded assets into the trailer and vehicle lists.
                    for (asset in assetsForVisibility) {
                        // Assets with no type are skipped, and types other than Trailer and
                        // Vehicle are dropped; 'None' stays first in the trailer list.
                        when (asset.assetType ?: continue) {
                            AssetType.Trailer -> trailerSpinnerItems.add(asset)
                            AssetType.Vehicle -> vehicleSpinnerItems.add(asset)
                            else -> { /* Option not supported */ }
                        }
                    }

                    vehicleSpinnerAdapter?.notifyDataSetChanged()
                    trailerSpinnerAdapter?.notifyDataSetChanged()

                    // The attached list is rebuilt from the daily, so any trailers added or
                    // removed in the dialog before a reload are replaced.
                    attachedTrailers.clear()
                    attachedTrailers.addAll(assetsAttached)
                    attachedTrailersAdapter.notifyDataSetChanged()
                    updateEmptyView()

                    if (spinnerMode) {
                        // Spinners need their selection set again after the items change.
                        selectVehicleSpinner()
                    } else {
                        // Text mode asks both adapters to refresh their filters over the new
                        // lists.
                        trailerSpinnerAdapter?.refreshFilter()
                        vehicleSpinnerAdapter?.refreshFilter()
                    }
                }
            })
            .subscribe(Consumer<Int> { }, Consumer<Throwable> { })
    }

    /**
     * Shows the loading state, and displays a general "Loading ..." message.
     */
    private fun showLoadingState() {
        // The empty text is hidden while loading so it does not show next to the legend.
        emptyTextView.visibility = View.GONE
        loadingLegend.text = appContext.getString(R.string.loading_vehicle_list_ellipsis)
        loadingLegend.visibility = View.VISIBLE
    }

    /**
     * Shows the loading state, and updates the progress message with the current progress
     * loading the full asset list.
     *
     * @param current Number of assets loaded so far
     */
    private fun showLoadingProgress(current: Int) {
        // Example: 250 of 600 loaded shows the loading string followed by [250/600].
        loadingLegend.text = String.format(
            appContext.getString(R.string.loading_vehicle_list_ellipsis) + " [%1\$d/%2\$d]",
            current, totalCount
        )
        loadingLegend.visibility = View.VISIBLE
    }

    /**
     * Hides the loading legend once asset loading has completed.
     */
    private fun hideLoadingState() {
        loadingLegend.visibility = View.GONE
    }

    private fun updateEmptyView() {
        // The empty text shows only while no trailer is attached.
        emptyTextView.visibility = if (attachedTrailers.size > 0) View.GONE else View.VISIBLE
    }

    /**
     * Compares the picks with the daily's equipment, writes remarks and trailer names, saves the
     * daily, may update preferences and vehicle data, logs a note event when something changed,
     * then closes the dialog.
     */
    private fun saveSwitch() {
        val originalVehicle = equipmentUtil.getVehicleAsset(daily)
        val originalTrailers = equipmentUtil.getAttachedTrailers(daily)

        var changed = false
        var vehicleChanged = false
        val remarks = StringBuilder("Switched ")

        // Save vehicle change to remarks
        if (selectedVehicle != originalVehicle) {
            daily.remarkList = VehiclesUsedUtil.addFirstUnique(daily.remarkList, selectedVehicle?.description)
            changed = true
            vehicleChanged = true
            // Example: A to B gives 'Switched vehicle A to vehicle B'; with no original vehicle
            // the first name is blank.
            remarks.append("vehicle ").append(originalVehicle?.description ?: "").append(" to vehicle ")
                .append(selectedVehicle?.description)
        }

        // Save trailer changes to remarks.
        if (attachedTrailers != originalTrailers || !originalTrailers.containsAll(attachedTrailers)) {
            changed = true

            // Each attached trailer description goes into legacyNotes through addFirstUnique.
            attachedTrailers.forEach {
                daily.legacyNotes = VehiclesUsedUtil.addFirstUnique(daily.legacyNotes, it.description)
            }

            remarks.append(if (vehicleChanged) ", " else "").append("trailer ")
                .append(originalTrailers.map { it.description }.joinToString(", "))
                .append(" to trailer ")
                .append(attachedTrailers.map { it.description }.joinToString(", "))
        }

        // createdMillis acts as the asset id stored in user preferences.
        val createdMillis: MutableList<Long> = ArrayList()
        val descriptions: MutableList<String> = ArrayList()

        attachedTrailers.forEach {
            createdMillis.add(it.createdMillis)
            descriptions.add(it.description)
        }

        // Only a complete daily updates the stored equipment ids, sessions and preference sync.
        // isComplete is then set to the vehicle's active flag, so an inactive vehicle makes the
        // check below take the remark branch instead of the DVIR prompt.
        if (daily.isComplete) {
            userPreferenceUtil.vehicleAssetId = selectedVehicle!!.createdMillis
            userPreferenceUtil.attachedTrailerAssetIds = createdMillis
            daily.isComplete = selectedVehicle!!.isActive
            equipmentUtil.syncSessions(userSession)
            appState.notifyEquipmentChanged()
            syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, userSession)
        }

        // The trailer names are written and the daily is saved even when nothing changed.
        daily.attachedTrailerNames = descriptions

        driverDailyUtil.saveDaily(userSession, daily)

        if (vehicleChanged) {
            // Post empty vbus data for the newly selected vehicle.
            EventBus.getDefault().postSticky(VbusDataChangedEvent(VbusData()))
            // Fetches status for the new vehicle for the session's account, using its
            // createdMillis id.
            assetStatusUtil.fetchAssetStatus(userSession.account, selectedVehicle!!.createdMillis)
        }

        // With nothing changed, no note event is created; only a toast appears before the dialog
        // closes.
        if (!changed) {
            Toast.makeText(
                appContext, appContext.getString(R.string.no_changes), Toast.LENGTH_LONG)
                .show()
        } else {
            if (daily.isComplete) {
                promptDvirAfterSwitch()
            } else {
                // An incomplete daily adds its date to the remark in 'MMM dd, yyyy' form followed
                // by ' log'.
                remarks.append(" for ").append(daily.localDate.toString("MMM dd, yyyy")).append(" log")
            }

            // After a vehicle change this reads the empty vbus data posted above, so the note
            // carries no readings from the old vehicle.
            val event = EventBus.getDefault().getStickyEvent(VbusDataChangedEvent::class.java)
            val vbusData = event.vbusData
            val remarksStr = remarks.toString()
            NoteEvent(userSession, vbusData, remarksStr, DateTime.now()).execute()

            Toast.makeText(
                appContext, appContext.getString(R.string.changes_saved), Toast.LENGTH_LONG).show()
        }

        // Dialogs opened above are separate fragments on the activity's manager, so they stay open
        // after this one is dismissed.
        dismiss()
    }

    private fun promptDvirAfterSwitch() {
        // The DVIR preferences are reset before asking, so a form picker opened from here starts
        // with pre-trip, driver and no forms chosen.
        saveInspectionPrefs()

        val confirmListener: ConfirmDialog.ConfirmListener = object : ConfirmDialog.ConfirmListener {
            override fun onPositiveClicked(dialog: DialogFragment) {
                val intent = Intent(appContext, SelectDvirFormActivity::class.java)
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(intent)
            }

            override fun onNegativeClicked(dialog: DialogFragment) {}
            override fun onNeutralClicked(dialog: DialogFragment) {}
        }

        // The inspection prompt needs an attached activity, DVIR enabled on the account and the
        // promptInspectVehicle argument; otherwise only the success message appears.
        if (activity == null || !(accountPropertyUtil.isDvirEnabled()
                    && arguments.getBoolean(KEY_PROMPT_INSPECT_VEHICLE))) {
            showSwitchSuccess()
        } else {
            val message = appContext.getString(R.string.confirm_dvir_after_equipment_switched)

            ConfirmDialog.newInstance(appContext.getString(R.string.do_switch_equipment), message,
                appContext.getString(R.string.yes), appContext.getString(R.string.no), null)
                .apply { setListener(confirmListener) }
                .show(activity.fragmentManager, "ConfirmInspectVehicle")
        }
    }

    private fun showSwitchSuccess() {
        // Without an activity no dialog can be shown, so a toast takes its place.
        if (activity == null) {
            Toast.makeText(appContext, "Switch equipment successful.", Toast.LENGTH_SHORT).show()
        } else {
            ActionDialog.newInstance(appContext.getString(R.string.do_switch_equipment),
                "Switch equipment successful.", appContext.getString(android.R.string.yes), null)
                .apply { setListener(successListener) }
                .show(activity.fragmentManager, "SwitchSuccessfulMessage")
        }
    }

    private fun saveInspectionPrefs() {
        val prefs = appContext.getSharedPreferences(SelectDvirFormFragment.prefsName, Context.MODE_PRIVATE)

        // Gson writes the empty map as '{}', which clears any forms chosen earlier.
        prefs.edit()
            .putString(SelectDvirFormFragment.inspectionTypeKey, InspectionType.PRE_TRIP.name)
            .putString(SelectDvirFormFragment.inspectorTypeKey, InspectorType.DRIVER.name)
            .putString(SelectDvirFormFragment.selectedFormsKey, Gson().toJson(HashMap<Long, Long>()))
            .apply()
    }

    private fun updateTextFields() {
        // A missing pick leaves the field blank.
        trailerNameInput.setText(selectedTrailer?.description ?: "")
        vehicleNameInput.setText(selectedVehicle?.description ?: "")
    }

    private fun selectVehicleSpinner() {
        // With no selection the first item is chosen; otherwise the index comes from indexOf on
        // the loaded vehicles.
        val selectedVehicleIndex = if (selectedVehicle == null) 0 else vehicleSpinnerItems.indexOf(selectedVehicle!!)
        vehicleNameSpinner.setSelection(selectedVehicleIndex, true)
    }

    private fun validateVehicleSelected() {
        // In spinner mode the vehicle comes only from itemSelectedListener, so a null value means
        // nothing has been picked yet.
        if (selectedVehicle == null) {
            ErrorDialog.newInstance(appContext.getString(R.string.error_required_vehicle))
                .show(activity.fragmentManager, "ErrorSelectVehicle")
        } else {
            confirmSwitchIfNeeded()
        }
    }

    private fun validateManualInput() {
        // Trimming drops spaces and every control character below the space character at both
        // ends.
        val vehicleName = vehicleNameInput.text.toString().trim { it <= ' ' }
        val trailerName = trailerNameInput.text.toString().trim { it <= ' ' }

        if (TextUtils.isEmpty(vehicleName)) {
            vehicleNameInput.setBackgroundResource(R.drawable.edit_text_error_style)

            ErrorDialog.newInstance(appContext.getString(R.string.error_required_vehicle_name))
                .show(activity.fragmentManager, "ErrorSelectVehicle")
        } else {
            // The user has selected a vehicle locally or entered a name into the field. Find the vehicle in the cache
            // and abort if it does not already exist - we do not support creating new vehicles in this dialog.
            selectedVehicle = equipmentUtil.getAssetByNameAndType(vehicleName, AssetType.Vehicle)

            // Vehicles are looked up in the repository by name and type; this dialog does not
            // create new vehicles.
            if (selectedVehicle == null) {
                vehicleNameInput.setBackgroundResource(R.drawable.edit_text_error_style)

                ErrorDialog.newInstance(appContext.getString(R.string.error_equipment_name_not_found))
                    .show(activity.fragmentManager, "ErrorSelectVehicle")
            } else {
                // Ensure Trailer Name is valid, if provided. No trailer name selects the 'None' trailer.
                if (!TextUtils.isEmpty(trailerName)) {
                    // Trailers are also looked up in the repository rather than in the loaded
                    // spinner list.
                    selectedTrailer = equipmentUtil.getAssetByNameAndType(trailerName, AssetType.Trailer)

                    // If the trailer is not found, we will allow users to explicitly enter and save the 'None' trailer.
                    if (selectedTrailer == null
                        && trailerName.equals(EquipmentUtil.TRAILER_NONE.description, true)) {
                        // Typing 'None' in any case selects the None trailer when no real trailer
                        // has that name.
                        selectedTrailer = EquipmentUtil.TRAILER_NONE
                    }
                } else {
                    selectedTrailer = EquipmentUtil.TRAILER_NONE
                }

                // A trailer name that cannot be resolved stops the save with an error on the
                // trailer field.
                if (selectedTrailer == null) {
                    trailerNameInput.setBackgroundResource(R.drawable.edit_text_error_style)

                    ErrorDialog.newInstance(appContext.getString(R.string.error_equipment_name_not_found))
                        .show(activity.fragmentManager, "ErrorSelectVehicle")
                } else {
                    confirmSwitchIfNeeded()
                }
            }
        }
    }

    private fun confirmSwitchIfNeeded() {
        // The current vehicle is read from the daily again, not from the selection made earlier.
        val originalVehicle = equipmentUtil.getVehicleAsset(daily)

        // Confirmation is needed only when vbus was started before and the vehicle id changes.
        // Example: original id X, selected id Y, vbus started before: ask; without an original
        // vehicle: save directly.
        if (devicePrefs.isVbusPreviouslyStarted
            && originalVehicle != null
            && originalVehicle.createdMillis != selectedVehicle?.createdMillis) {
            confirmDisconnectPrevious()
        } else {
            saveSwitch()
        }
    }

    private fun confirmDisconnectPrevious() {
        val confirmListener: ConfirmDialog.ConfirmListener = object : ConfirmDialog.ConfirmListener {
            override fun onPositiveClicked(dialog: DialogFragment) {
                // On Yes the vbus service is stopped before saving. On No nothing happens and the
                // dialog stays open.
                appUtils.stopVbusService(true, userSession)
                saveSwitch()
            }

            override fun onNegativeClicked(dialog: DialogFragment) {}
            override fun onNeutralClicked(dialog: DialogFragment) {}
        }

        val message = appContext.getString(R.string.confirm_disconnect_previous_vehicle)

        ConfirmDialog.newInstance("Disconnect", message,
            appContext.getString(R.string.yes), appContext.getString(R.string.no), null)
            .apply { setListener(confirmListener) }
            .show(activity.fragmentManager, "ConfirmInspectVehicle")
    }

    /**
     * Both spinners share this listener, and the parent view id tells them apart. It is declared
     * after onCreateDialog but is set at construction, so it already exists when assigned.
     */
    private val itemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            when (parent.id) {
                // Items are cast to the concrete Asset class.
                vehicleNameSpinner.id -> selectedVehicle = parent.getItemAtPosition(position) as Asset
                trailerNameSpinner.id -> selectedTrailer = parent.getItemAtPosition(position) as Asset
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    /**
     * Shows each attached trailer with a delete button and alternating row backgrounds.
     */
    private inner class TrailerListAdapter constructor(
        context: Context,
        trailers: MutableList<IAsset>
    ) : GenericArrayAdapter<IAsset>(
        context, R.layout.dialog_switch_equipment_trailer_row, trailers
    ) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            var holder: Holder

            // View holder pattern: a new row stores its Holder as its tag, and a recycled row
            // reuses the tag.
            if (row == null) {
                row = inflater.inflate(R.layout.dialog_switch_equipment_trailer_row, parent, false)
                holder = Holder(row)
                row.tag = holder
            } else {
                holder = row.tag as Holder
            }

            val trailerName = getItem(position)!!.description
            holder.trailerNameView.text = trailerName
            // The listener is bound again on every call, so a recycled row removes the position it
            // now shows.
            holder.deleteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Removes the trailer from attachedTrailers, the list this adapter was built
                    // over, then refreshes the rows and the empty text.
                    attachedTrailers.removeAt(position)
                    this@TrailerListAdapter.notifyDataSetChanged()
                    updateEmptyView()
                }
            })

            // Even positions use the even background and odd positions the odd one.
            if (position % 2 == 0) {
                row.setBackgroundResource(R.drawable.list_view_even_row)
            } else {
                row.setBackgroundResource(R.drawable.list_view_odd_row)
            }

            return row
        }

        private inner class Holder constructor(row: View) {
            val trailerNameView: TextView = row.findViewById(R.id.trailerName)
            val deleteButton: Button = row.findViewById(R.id.deleteTrailerButton)
        }
    }

    companion object {
        private val TAG = SwitchEquipmentDialog::class.java.simpleName
        private const val RESULT_OK = Activity.RESULT_OK
        private const val RESULT_ABORT = -2
        /**
         * Result code sent through onActivityResult when Manage is clicked and the target fragment
         * does not implement ManageClickListener.
         */
        val RESULT_MANAGE = -3

        /**
         * Serves both as the largest count still shown with spinners and as the page size used by
         * loadVehicles.
         */
        private const val PAGE_SIZE = 250
        private const val KEY_ACTION_TYPE = "ARG_ACTION_TYPE"
        private const val KEY_EDIT_DATE = "ARG_EDIT_DATE"
        private const val KEY_MSG = "ARG_MSG"
        private const val KEY_SHOW_MANAGE_BUTTON = "ARG_SHOW_MANAGE_BUTTON"
        private const val KEY_PROMPT_INSPECT_VEHICLE = "ARG_PROMPT_INSPECT_VEHICLE"

        /**
         * Creates a new instance with an optional message field to display as the body.
         *
         * @param showManageButton if the manage button will be shown
         * @param date Date to edit
         * @param promptInspectVehicle If vehicle inspection should be prompted after switch
         * @param mode Equipment dialog mode
         * @param message Message to display in the dialog
         * @return Dialog
         */
        fun newInstance(
            showManageButton: Boolean,
            date: LocalDate?,
            promptInspectVehicle: Boolean,
            mode: DialogMode?,
            message: String? = null
        ): SwitchEquipmentDialog {
            return SwitchEquipmentDialog().apply {
                arguments = Bundle().also {
                    // A null mode is stored as SWITCH.
                    it.putString(KEY_ACTION_TYPE, (mode ?: DialogMode.SWITCH).name)
                    // A null date is stored as null, which onCreateDialog turns into today's date.
                    it.putString(KEY_EDIT_DATE, date?.toString())
                    it.putString(KEY_MSG, message)
                    it.putBoolean(KEY_PROMPT_INSPECT_VEHICLE, promptInspectVehicle)
                    it.putBoolean(KEY_SHOW_MANAGE_BUTTON, showManageButton)
                }
            }
        }
    }
}
