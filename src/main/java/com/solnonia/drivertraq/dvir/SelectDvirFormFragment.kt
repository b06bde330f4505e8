/*
 * Lets a driver pick an inspection type, an inspector type and a DVIR form for the day's vehicle
 * and each attached trailer, then start, view, email or delete inspections for that day. onAttach
 * resolves the driver daily, onCreate finds its vehicle, and onCreateView builds the form lists,
 * spinners and history list. Work then flows through background loads of form templates and past
 * DVIRs, which refill shared lists and adapters on the main thread. While resumed, content
 * observers reload the affected pieces when provider data changes. The chosen types and the
 * per-asset form choices are saved to shared preferences on pause and read back when views are
 * built or preferences change.
 */
package com.solnonia.drivertraq.dvir

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DialogFragment
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.solnonia.format.TimeUtils
import com.solnonia.drivertraq.certify.RapidClickGuard
import com.solnonia.drivertraq.dialogs.FormSelectionDialog
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity
import com.solnonia.hvat.arrayadapter.GenericArrayAdapter
import com.solnonia.model.IAsset
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.EventType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.di.AppComponent
import com.solnonia.vtlib.di.DaggerDvirComponent
import com.solnonia.vtlib.event.manual.OnDutyNoteEvent
import com.solnonia.vtlib.events.VbusDataEvent as VbusChangedEvent
import com.solnonia.vtlib.form.model.DvirStatus
import com.solnonia.vtlib.form.model.InspectionType
import com.solnonia.vtlib.form.model.InspectorType
import com.solnonia.vtlib.form.perform.PerformDvirActivity
import com.solnonia.vtlib.form.pdf.DvirPdfFragment
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.DvirForm
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AssetRepository
import com.solnonia.vtlib.util.BaseListFragment
import com.solnonia.vtlib.util.DvirManager
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.util.concurrent.Callable
import javax.inject.Inject

class SelectDvirFormFragment : BaseListFragment(), View.OnClickListener,
    DvirPdfFragment.PdfListener {

    /**
     * Headless fragment that builds the PDF before emailing; this fragment receives its
     * onSuccess/onError callbacks.
     */
    private lateinit var pdfDvirFragment: DvirPdfFragment

    @Inject lateinit var dvirUtil: DvirManager
    @Inject lateinit var equipmentUtil: AssetRepository
    @Inject lateinit var contentResolver: ContentResolver
    @Inject lateinit var syncHelper: SyncRequestManager

    /**
     * Read once in onAttach and used for every date and time shown in this screen.
     */
    private var is24HourFormat: Boolean = false
    private var dvirHistoryLoadSubscription: io.reactivex.disposables.Disposable? = null
    private var dvirFormsLoadSubscription: io.reactivex.disposables.Disposable? = null

    /**
     * The driver daily being inspected, set in onAttach and replaced when the DriverDaily2 table
     * changes.
     */
    private lateinit var daily: IDriverDaily
    /**
     * Vehicle on the daily; null when none is assigned, in which case only trailers are listed.
     */
    private var selectedAsset: IAsset? = null
    private lateinit var dvirListArrayAdapter: DvirListArrayAdapter
    /**
     * True when the host asked to close once an inspection returns RESULT_OK.
     */
    private var finishAfterSave: Boolean = false
    private var dvirSelectionAdapter: AssetDvirSelectionAdapter? = null

    /**
     * Forms offered for trailers, with the "select form" placeholder always at index 0.
     */
    private val dvirForms: MutableList<DvirForm> = mutableListOf()
    /**
     * Forms offered for the vehicle: the same placeholder at index 0, then every template whose
     * name lacks "Trailer".
     */
    private val vehicleDvirForms: MutableList<DvirForm> = mutableListOf()

    private lateinit var inspectionTypeSpinner: Spinner
    private lateinit var inspectorTypeSpinner: Spinner
    private lateinit var assetDvirSelectionListView: ListView
    private lateinit var progressBar: ProgressBar
    private lateinit var dvirFormsLoadingView: View
    private lateinit var switchTruckBtn: Button
    private lateinit var dvirHistoryBtn: Button
    private lateinit var trailerFormAdapter: FormListAdapter
    private lateinit var vehicleFormAdapter: FormListAdapter

    private lateinit var selectedInspectionType: InspectionType
    private lateinit var selectedInspectorType: InspectorType

    private lateinit var sharedPrefs: SharedPreferences

    /**
     * Maps an asset's createdMillis to the createdMillis of the form last chosen for it; persisted
     * as JSON under selectedFormsKey.
     */
    @SuppressLint("UseSparseArrays")
    private var lastSelectedForms: HashMap<Long, Long> = HashMap()

    /**
     * Registered only between onResume and onPause, with notifyForDescendants false, so it sees
     * changes only to the exact URIs compared here.
     */
    private val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri) {
            if (uri == VtContract.DvirForm2.CONTENT_URI || uri == VtContract.DvirFormMediaMap.CONTENT_URI) {
                loadDvirForms()
            } else if (uri == VtContract.DriverDaily2.CONTENT_URI) {
                // Re-read the daily for the same date, then its vehicle, because either may change
                // after an edit or an equipment switch.
                daily = hosAlgorithm.getDailyForDate(daily.localDate)
                selectedAsset = equipmentUtil.getVehicleAsset(daily)
                setupAdapters()
            } else if (uri == VtContract.UserPreference2.CONTENT_URI) {
                // Preferences are reloaded before the adapters are rebuilt, so the spinners pick
                // up the restored types.
                restorePreferences()
                loadDvirHistory()
                setupAdapters()
            } else if (uri == VtContract.Dvir2.CONTENT_URI) {
                loadDvirHistory()
            }
        }

        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, VtContract.DbUser.USER_CONTENT_URI)
        }
    }

    override fun onComponentReady(appComponent: AppComponent) {
        DaggerDvirComponent.builder()
            .setAppComponent(appComponent)
            .setDvir(this)
            .build()
            .inject(this)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // DateFormat.is24HourFormat follows the device's 12/24-hour clock setting.
        is24HourFormat = DateFormat.is24HourFormat(appContext)

        val dateArg = arguments?.getString(SelectDvirFormActivity.editDateArgName)
        // newInstance stores "" for a null date, so that case and a missing argument both fall
        // back to the current HOS date.
        val localDate: LocalDate = if (dateArg.isNullOrEmpty()) hosAlgorithm.getLocalDate(DateTime.now()) else LocalDate.parse(dateArg)
        daily = hosAlgorithm.getDailyForDate(localDate)

        // Reads the same arguments Bundle that supplied the date above.
        finishAfterSave = arguments.getBoolean(SelectDvirFormActivity.forceCloseArgName, false)

        val fragmentTag = pdfFragmentTag
        val fm = fragmentManager
        // Reusing the fragment found by tag avoids adding a second PDF fragment when this fragment
        // is attached again.
        pdfDvirFragment = fm.findFragmentByTag(fragmentTag) as DvirPdfFragment?
            ?: DvirPdfFragment.newInstance().also {
                fm.beginTransaction().add(it, fragmentTag)
                    .commit()
            }
        // Set on every attach so callbacks reach this instance, which survives recreation because
        // retainInstance is true.
        pdfDvirFragment.setListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps daily, the lists and the subscriptions across configuration
        // changes; onAttach still runs again for the new activity.
        retainInstance = true
        setHasOptionsMenu(true)
        sharedPrefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        syncHelper.requestDvirFormTemplateSync(RequestType.INCREMENTAL_SYNC, userSession)
        syncHelper.requestAssetSync(RequestType.INCREMENTAL_SYNC, userSession)
        // Depends on daily, which onAttach sets before onCreate runs.
        selectedAsset = equipmentUtil.getVehicleAsset(daily)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_select_inspection_type, container, false)

        val inspectionDateTV = v.findViewById(R.id.inspectionDateTV) as TextView
        // The date shown is the same one given to a new DVIR's start time, including the next-day
        // shift.
        inspectionDateTV.text = TimeUtils.instance.formatDateWithZone(computeInspectionDateTime(), is24HourFormat)

        assetDvirSelectionListView = v.findViewById(R.id.assetDvirSelectionListView) as ListView
        dvirFormsLoadingView = v.findViewById(R.id.dvirFormsLoadingTv)
        dvirHistoryBtn = v.findViewById(R.id.dvirHistoryBtn) as Button
        dvirHistoryBtn.setOnClickListener(this)
        progressBar = v.findViewById(R.id.progress_bar) as ProgressBar
        inspectionTypeSpinner = v.findViewById(R.id.inspectionTypeSpinner) as Spinner
        inspectorTypeSpinner = v.findViewById(R.id.inspectorTypeSpinner) as Spinner
        switchTruckBtn = v.findViewById(R.id.btnSwitchEquipment) as Button
        switchTruckBtn.setOnClickListener(this)


        // The form adapters must exist before loadDvirForms and setupAdapters, which notify them
        // and hand them to the selection list.
        trailerFormAdapter = FormListAdapter(activity, dvirForms)
        vehicleFormAdapter = FormListAdapter(activity, vehicleDvirForms)

        // Restoring first gives setupAdapters the saved inspection and inspector types and the
        // per-asset form map.
        restorePreferences()
        loadDvirForms()

        setupAdapters()

        // Starts empty; loadDvirHistory fills it once onResume runs.
        dvirListArrayAdapter = DvirListArrayAdapter(activity, 0, ArrayList())
        listAdapter = dvirListArrayAdapter
        return v
    }

    /**
     * Uses the daily's date at the current clock time, moved one day later if that falls before
     * the daily's end time. For example, at 10:00 with a daily ending later than 10:00 on that
     * date, the result is 10:00 on the following day.
     */
    private fun computeInspectionDateTime(): DateTime {
        val lastLogTime = daily.endTime
        var inspectionTime = daily.localDate.toDateTimeAtCurrentTime()
        if (inspectionTime.isBefore(lastLogTime)) inspectionTime = inspectionTime.plusDays(1)
        return inspectionTime
    }

    override fun onResume() {
        super.onResume()
        // History is reloaded on each resume, so a DVIR finished in PerformDvirActivity shows up
        // on return.
        loadDvirHistory()
        contentResolver.registerContentObserver(VtContract.UserPreference2.CONTENT_URI, false, contentObserver)
        contentResolver.registerContentObserver(VtContract.DriverDaily2.CONTENT_URI, false, contentObserver)
        contentResolver.registerContentObserver(VtContract.Dvir2.CONTENT_URI, false, contentObserver)
        contentResolver.registerContentObserver(VtContract.DvirForm2.CONTENT_URI, false, contentObserver)
        contentResolver.registerContentObserver(VtContract.DvirFormMediaMap.CONTENT_URI, false, contentObserver)
    }

    override fun onPause() {
        super.onPause()
        // One call removes the observer from all five URIs.
        contentResolver.unregisterContentObserver(contentObserver)
        // Saved here because the spinners' current selections and lastSelectedForms exist only in
        // memory until then.
        savePreferences()
    }

    private fun restorePreferences() {
        val inspectionTypeSetting = sharedPrefs.getString(inspectionTypeKey, InspectionType.PRE_TRIP.name)
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        selectedInspectionType = InspectionType.valueOf(inspectionTypeSetting)

        val inspectorTypeSetting = sharedPrefs.getString(inspectorTypeKey, InspectorType.DRIVER.name)
        selectedInspectorType = InspectorType.valueOf(inspectorTypeSetting)

        val gson = Gson()
        // The default is the current map serialized, so a missing key leaves the map as it was.
        // JSON object keys are strings; the type token turns them back into Long keys.
        lastSelectedForms = gson.fromJson<HashMap<Long, Long>>(sharedPrefs.getString(selectedFormsKey, gson.toJson(lastSelectedForms)), HostLongMapTypeToken().type)
    }

    private fun savePreferences() {
        val editor = sharedPrefs.edit()
        // Reads the spinners rather than the selected* fields, so whatever the user last picked is
        // what gets stored.
        editor.putString(inspectionTypeKey, getSelectedInspectionType().name)
        editor.putString(inspectorTypeKey, getSelectedInspectorType().name)
        val gson = Gson()
        val serializedForm: String = gson.toJson(lastSelectedForms)
        editor.putString(selectedFormsKey, serializedForm)
        editor.apply()
    }

    /**
     * Each call makes new adapters and selects selectedInspectionType and selectedInspectorType,
     * the values restorePreferences last set.
     */
    private fun setupAdapters() {
        setupInspectionTypeSpinner()
        setupInspectorTypeSpinner()
        setupDvirSelectionList()
    }

    private fun loadDvirHistory() {
        // A new load starts only when there is no previous subscription or it is disposed.
        // This keeps overlapping loads from both writing the adapter.
        if (dvirHistoryLoadSubscription == null || dvirHistoryLoadSubscription!!.isDisposed) {
            // The query runs on the io scheduler and the adapter is touched only on the main
            // thread.
            dvirHistoryLoadSubscription = io.reactivex.Observable
                .fromCallable(Callable<List<Dvir>> {
                    val assetIds = mutableListOf<Long>()
                    if (selectedAsset != null) {
                        // Asset ids are the assets' createdMillis: the vehicle first, if present,
                        // then every attached trailer.
                        assetIds.add(selectedAsset!!.createdMillis)
                    }
                    assetIds.addAll(equipmentUtil.getAttachedTrailers(daily).map(IAsset::getCreatedMillis).toList())

                    // The search window runs from the daily's end time to one day after it.
                    val start = daily.endTime
                    dvirUtil.getDvirsByAssetIds(assetIds, timestamp, start, start.plusDays(1))
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.functions.Consumer<List<Dvir>> { dvirs ->
                    dvirListArrayAdapter.clear()
                    dvirListArrayAdapter.addAll(dvirs)
                    dvirListArrayAdapter.notifyDataSetChanged()
                })
        }
    }

    private fun loadDvirForms() {
        // Same single-load guard as loadDvirHistory: a call made while a load is still running is
        // dropped.
        if (dvirFormsLoadSubscription == null || dvirFormsLoadSubscription!!.isDisposed) {
            // The progress views are hidden only by the success consumer below.
            progressBar.visibility = View.VISIBLE
            dvirFormsLoadingView.visibility = View.VISIBLE
            dvirFormsLoadSubscription = io.reactivex.Observable
                .fromCallable(Callable<List<DvirForm>> { dvirUtil.listDvirFormTemplates() })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.functions.Consumer<List<DvirForm>> { result ->
                    val hiddenForms = arrayOf(
                        "Hauler-Tanker",
                        "Passenger Bus",
                        "Pickup Truck",
                        "Ready-Mix Truck",
                        "Tractor",
                        "Tractor-Trailer",
                        "Truck"
                    )
                    // Both lists are cleared and refilled in place, so they stay the same objects
                    // that were handed to the form adapters in onCreateView.
                    dvirForms.clear()
                    vehicleDvirForms.clear()
                    // The placeholder has createdMillis -1. buildDvirList, onFormSelected and
                    // onSpinnerTouched treat -1 as "no form chosen", and showFormPickerDialog
                    // drops index 0 to leave it out.
                    val selectFormOption = DvirForm()
                        .setName(appContext.getString(R.string.select_form))
                    selectFormOption.setCreatedMillis(-1L)
                    dvirForms.add(selectFormOption)
                    vehicleDvirForms.add(selectFormOption)
                    for (dvirForm in result) {
                        // The vehicle list leaves out any name containing "Trailer", in any case.
                        // "Tractor-Trailer" is also on the hidden list, so it appears in neither
                        // list.
                        if (!dvirForm.getName().contains("Trailer", ignoreCase = true)) vehicleDvirForms.add(dvirForm)
                        // The trailer list drops only exact, case-sensitive matches of the hidden
                        // names.
                        if (!hiddenForms.asList().contains(dvirForm.getName())) dvirForms.add(dvirForm)
                    }
                    trailerFormAdapter.notifyDataSetChanged()
                    vehicleFormAdapter.notifyDataSetChanged()
                    // Null until setupDvirSelectionList has run.
                    dvirSelectionAdapter?.notifyDataSetChanged()
                    dvirFormsLoadingView.visibility = View.GONE
                    progressBar.visibility = View.GONE
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == deleteRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // data is expected to carry the Dvir that confirmDeleteDvir put into the dialog's
                // bundle under argsDvirToDelete.
                val dvirToDelete = data!!.getSerializableExtra(argsDvirToDelete) as Dvir
                dvirUtil.deleteDvir(dvirToDelete, userSession)
                Toast.makeText(activity, resources.getString(R.string.message_dvir_deleted), Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == performRequestCode) {
            // The host is closed only when the inspection came back RESULT_OK, forceClose was
            // requested and the host is SelectDvirFormActivity.
            if (activity is SelectDvirFormActivity && resultCode == Activity.RESULT_OK && finishAfterSave) {
                activity.finish()
            }
        } else if (requestCode == equipmentRequestCode && resultCode == SwitchEquipmentDialog.RESULT_MANAGE) {
            val intent = Intent(activity, EquipmentActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onClick(view: View) {
        // Taps that RapidClickGuard reports as rapid repeats are dropped before any screen or
        // dialog opens.
        if (RapidClickGuard.INSTANCE.isRapidClick) return
        if (view.id == dvirHistoryBtn.id) {
            val intent = Intent(activity, DvirHistoryActivity::class.java)
            startActivity(intent)
        } else if (view.id == switchTruckBtn.id) {
            val dialogFragment = SwitchEquipmentDialog.newInstance(true, daily.localDate, false, SwitchEquipmentDialog.DialogMode.SWITCH)
            // Setting the target fragment routes the dialog's result to onActivityResult with
            // equipmentRequestCode.
            dialogFragment.setTargetFragment(this, equipmentRequestCode)
            dialogFragment.show(fragmentManager, "switchTruckDialogFragment")
        }
    }

    /**
     * Called after the PDF fragment finishes generating a PDF started from the row menu's email
     * item; the DVIR is emailed only at that point.
     */
    override fun onSuccess(certifiedDvir: Dvir) {
        dvirUtil.emailDvir(certifiedDvir, userSession)
    }

    override fun onError(failedCertifyDvir: Dvir) {}

    /**
     * Both the closed and the dropdown view use the platform dropdown item layout and show each
     * enum's label.
     */
    private inner class InspectionTypeSpinnerAdapter(context: Context) : GenericArrayAdapter<InspectionType>(context, 0, InspectionType.values()) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            }
            (convertView!! as TextView).text = getItem(position).getLabel(context)
            return convertView
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            }
            (convertView!! as TextView).text = getItem(position).getLabel(context)
            return convertView
        }
    }

    private fun setupInspectionTypeSpinner() {
        val spinnerAdapter = InspectionTypeSpinnerAdapter(activity)
        inspectionTypeSpinner.adapter = spinnerAdapter
        // getPosition looks up the enum constant in InspectionType.values(), so any saved constant
        // maps to its own row.
        inspectionTypeSpinner.setSelection(spinnerAdapter.getPosition(selectedInspectionType))
    }

    private fun setupInspectorTypeSpinner() {
        val spinnerAdapter = InspectorTypeSpinnerAdapter(activity)
        inspectorTypeSpinner.adapter = spinnerAdapter
        inspectorTypeSpinner.setSelection(spinnerAdapter.getPosition(selectedInspectorType))
    }

    private inner class InspectorTypeSpinnerAdapter(context: Context) :
        GenericArrayAdapter<InspectorType>(context, 0, InspectorType.values()) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            }
            (convertView as TextView).text = getItem(position).getLabel(context)
            return convertView
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            }
            (convertView as TextView).text = getItem(position).getLabel(context)
            return convertView
        }
    }

    private fun getSelectedInspectionType(): InspectionType {
        return inspectionTypeSpinner.selectedItem as InspectionType
    }

    private fun getSelectedInspectorType(): InspectorType {
        return inspectorTypeSpinner.selectedItem as InspectorType
    }

    /**
     * Returns one form created from the template for the asset at the daily's date and the current
     * clock time. The -1 placeholder gives an empty list.
     */
    private fun buildDvirList(dvirForm: DvirForm, asset: IAsset): List<DvirForm> {
        val selectedForms: MutableList<DvirForm> = mutableListOf()

        val inspectionTime = daily.localDate.toDateTimeAtCurrentTime()
        if (dvirForm.getCreatedMillis() > -1) {
            val trailerForm = dvirUtil.createDvirFormFromTemplate(dvirForm, asset.createdMillis, inspectionTime)
            selectedForms.add(trailerForm)
        }

        return selectedForms
    }

    private fun startInspection(asset: IAsset, dvirForm: DvirForm) {
        // On an off-duty daily, no DVIR is created; the uncertify dialog opens instead.
        if (daily.isOffDuty) {
            showUncertifyDialog()
        } else {
            val list = buildDvirList(dvirForm, asset)
            val dvir = dvirUtil.createDvir(list, getSelectedInspectionType(), getSelectedInspectorType())
            val lastHos = hosAlgorithm.lastHos

            // When the daily is complete and the last HOS event is OffDuty, the driver is first
            // asked to go on duty; otherwise the inspection opens at once.
            if (daily.isComplete && lastHos.eventType == EventType.OffDuty)
                confirmInspectVehicle(dvir) else
                startPerformDvir(dvir)
        }
    }

    private fun startPerformDvir(dvir: Dvir) {
        // Only a new DVIR is given a status, start time and signature and saved. Existing DVIRs,
        // opened from the row menu's view item, go straight to PerformDvirActivity unchanged.
        if (dvir.getStatus() == DvirStatus.NOT_STARTED) {
            dvir.setStatus(DvirStatus.IN_PROGRESS)
            dvir.setStartTime(computeInspectionDateTime())
            dvir.setSignature(dvirUtil.getDvirMedia(userPreferenceUtil, dvir))
            dvirUtil.saveDvir(dvir)
        }

        val intent = Intent(activity, PerformDvirActivity::class.java)
        // PerformDvirActivity gets only the id, so the DVIR must be saved before this line.
        intent.putExtra("dvirId", dvir.getCreatedMillis())
        startActivityForResult(intent, performRequestCode)
    }

    private fun showUncertifyDialog() {
        val uncertifyLogDialog = UncertifyLogDialog.newInstance(daily.localDate)
        uncertifyLogDialog.show(activity.fragmentManager, "ConfirmUncertifyDialog")
    }

    private fun confirmInspectVehicle(dvir: Dvir) {
        val cd = ConfirmDialog.newInstance("Inspect", "You need to be on-duty to do DVIR.\nWould like to switch your status to on-duty?", "Yes", "No", null)
        val listener = object : ConfirmDialog.ConfirmListener {
            override fun onPositiveClicked(dialog: DialogFragment) {
                // Uses the most recent sticky VbusDataEvent posted on the default EventBus.
                val vbusData = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java).vbusData
                // The on-duty event is recorded at the current time before the inspection screen
                // opens.
                OnDutyNoteEvent(userSession, vbusData, DateTime.now()).execute()
                startPerformDvir(dvir)
            }

            override fun onNegativeClicked(dialog: DialogFragment) {
                // noop
            }

            override fun onNeutralClicked(dialog: DialogFragment) {
                // noop
            }
        }
        cd.setListener(listener)
        cd.show(activity.fragmentManager, "ConfirmInspectVehicle")
    }

    /**
     * Rebuilds the asset rows: the vehicle first at index 0, then each trailer attached to the
     * daily.
     */
    private fun setupDvirSelectionList() {
        val assets = mutableListOf<IAsset>()
        if (selectedAsset != null) assets.add(0, selectedAsset!!)
        assets.addAll(equipmentUtil.getAttachedTrailers(daily))

        // Each row gets the trailer or vehicle form adapter and lastSelectedForms, which holds the
        // last form chosen for that asset.
        dvirSelectionAdapter = AssetDvirSelectionAdapter(activity, 0, assets, lastSelectedForms, trailerFormAdapter, vehicleFormAdapter)
        dvirSelectionAdapter!!.setListener(object : AssetDvirSelectionAdapter.AssetSelectionListener {

            override fun onAssetFormSelected(asset: IAsset, dvirForm: DvirForm) {
                startInspection(asset, dvirForm)
            }

            override fun onFormSelected(dvirFormSelected: DvirForm, equipment: IAsset) {
                // The placeholder is never recorded, so choosing "select form" leaves the asset's
                // saved choice in place.
                if (dvirFormSelected.getCreatedMillis() != -1L)
                    lastSelectedForms.put(equipment.createdMillis, dvirFormSelected.getCreatedMillis())
            }

            override fun onSpinnerTouched(dvirFormSpinner: Spinner, motionEvent: MotionEvent) {
                // Reacts only on ACTION_UP, so a single tap opens one picker or one confirmation,
                // not one per touch event.
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    val selectedForm = dvirFormSpinner.selectedItem as DvirForm
                    if (selectedForm.getCreatedMillis() == -1L) {
                        showFormPicker(dvirFormSpinner)
                    } else {
                        // Asks for confirmation before changing an asset that already has a form
                        // chosen.
                        val cd = ConfirmDialog.newInstance(getString(R.string.warning_change_dvir_form_title), getString(R.string.warning_change_dvir_form_message), null)
                        val listener = object : ConfirmDialog.ConfirmListener {
                            override fun onPositiveClicked(dialog: DialogFragment) {
                                showFormPicker(dvirFormSpinner)
                            }

                            override fun onNegativeClicked(dialog: DialogFragment) {
                                // noop
                            }

                            override fun onNeutralClicked(dialog: DialogFragment) {
                                // noop
                            }
                        }
                        cd.setListener(listener)
                        cd.show(fragmentManager, "newFormSelection")
                    }
                }
            }
        })

        assetDvirSelectionListView.adapter = dvirSelectionAdapter
        dvirSelectionAdapter!!.notifyDataSetChanged()
    }

    private fun showFormPicker(dvirFormSpinner: Spinner) {
        // Works only with spinners backed by FormListAdapter; for any other adapter, nothing
        // happens.
        if (dvirFormSpinner.adapter is FormListAdapter) {
            val formAdapter = dvirFormSpinner.adapter as FormListAdapter
            val forms = formAdapter.forms
            // The vehicle-form title is used for vehicle and trailer rows alike.
            showFormPickerDialog(dvirFormSpinner, appContext.getString(R.string.select_vehicle_dvir_form), forms)
        }
    }

    private fun showFormPickerDialog(anchorView: Spinner, dialogTitle: String, forms: List<DvirForm>) {
        val selectableForms = mutableListOf<DvirForm>()
        selectableForms.addAll(forms)
        // Index 0 is the -1 placeholder that loadDvirForms always inserts first. The copy keeps
        // the spinner's own list unchanged.
        selectableForms.removeAt(0) // Remove select form option from list
        val adapter = FormListAdapter(activity, selectableForms)
        val formSelectionDialog = FormSelectionDialog.newInstance(adapter, dialogTitle)
            .setAnchorView(anchorView)
            .setListener(SpinnerDvirFormListener(anchorView))
        formSelectionDialog.show(activity.fragmentManager, "LogFormDialog")
    }

    private inner class DvirListArrayAdapter(context: Context, resource: Int, prevDvirs: List<Dvir>) :
        GenericArrayAdapter<Dvir>(context, resource, prevDvirs) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Uses the view-holder pattern: a new row is inflated only when convertView is null,
         * otherwise its Holder is taken from the view's tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView: View

            val holder: Holder
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.drivertraq_driver_log_inspection_list_row, parent, false)
                holder = Holder(rowView)
                rowView.tag = holder
            } else {
                rowView = convertView
                holder = convertView.tag as Holder
            }

            val dvir = getItem(position)

            holder.timeView.text = TimeUtils.instance.formatTimeWithSeconds(dvir.getStartTime(), is24HourFormat)
            holder.statusView.text = dvir.getStatus().getLabel(appContext)
            holder.typeView.text = dvir.getInspectionType().getLabel(appContext)

            // The listener is set again on each bind, so a recycled row's menu always acts on the
            // DVIR now at this position.
            holder.menuButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val popupMenu = PopupMenu(activity, v)
                    val inflater = popupMenu.menuInflater
                    inflater.inflate(R.menu.inspection_overflow_menu, popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            if (item.itemId == R.id.view) {
                                startPerformDvir(dvir)
                            } else if (item.itemId == R.id.email) {
                                // With attachments, the DVIR is emailed right away. Otherwise a
                                // PDF is generated first and onSuccess sends the email.
                                if (dvirUtil.hasAttachments(dvir, userSession)) {
                                    dvirUtil.emailDvir(dvir, userSession)
                                } else {
                                    pdfDvirFragment.setDvir(dvir)
                                        .startGeneration()
                                }
                            } else if (item.itemId == R.id.remove) {
                                confirmDeleteDvir(dvir)
                            }
                            return true
                        }
                    })
                    // Remove is enabled only for an uncertified DVIR on a day that is not
                    // off-duty, and email only for a certified one.
                    popupMenu.menu.findItem(R.id.remove).isEnabled = !dvir.isCertified() && !daily.isOffDuty
                    popupMenu.menu.findItem(R.id.email).isEnabled = dvir.isCertified()
                    popupMenu.show()
                }
            })

            // Rows alternate backgrounds: even positions use the even-row drawable, odd positions
            // the odd-row one.
            if (position % 2 == 0) {
                rowView.setBackgroundResource(R.drawable.list_view_even_row)
            } else {
                rowView.setBackgroundResource(R.drawable.list_view_odd_row)
            }

            return rowView
        }

        inner class Holder(rowView: View) {
            val typeView: TextView = rowView.findViewById(R.id.inspectionListType) as TextView
            val timeView: TextView = rowView.findViewById(R.id.inspectionListTime) as TextView
            val statusView: TextView = rowView.findViewById(R.id.inspectionListStatus) as TextView
            val menuButton: ImageButton = rowView.findViewById(R.id.inspectionOverflowMenuBtn) as ImageButton
        }
    }

    private fun confirmDeleteDvir(dvir: Dvir) {
        val bundle = Bundle()
        // The DVIR travels in the dialog's bundle and returns through onActivityResult, where the
        // delete happens only on RESULT_OK.
        bundle.putSerializable(argsDvirToDelete, dvir)

        val dialogFragment = ConfirmDialog.newInstance(resources.getString(R.string.delete_dvir), resources.getString(R.string.warning_confirm_delete_dvir), bundle)
        // The target fragment and deleteRequestCode route the confirmation result to
        // onActivityResult.
        dialogFragment.setTargetFragment(this, deleteRequestCode)
        dialogFragment.show(activity.fragmentManager, null)
    }

    companion object {

        val prefsName = "com.solnonia.drivetraq.dvir.pref"
        val inspectionTypeKey = "KEY_PREFS_LAST_INSPECTION_TYPE"
        val inspectorTypeKey = "KEY_PREFS_LAST_INSPECTOR_TYPE"
        val selectedFormsKey = "KEY_PREFS_LAST_SELECTED_DVIR_FORMS"

        /**
         * Request codes that onActivityResult uses to tell apart results from the delete dialog,
         * PerformDvirActivity and the equipment dialog.
         */
        private val deleteRequestCode = 1
        private val performRequestCode = 2
        private val equipmentRequestCode = 3
        private val argsDvirToDelete = "ARGS_DVIR_TO_DELETE"
        private val pdfFragmentTag = "pdfDvirFragment"

        fun newInstance(editDate: LocalDate?, forceClose: Boolean): SelectDvirFormFragment {
            val f = SelectDvirFormFragment()
            val args = Bundle()
            // A null date is stored as "", which onAttach treats as "use the current HOS date".
            args.putString(SelectDvirFormActivity.editDateArgName, editDate?.toString() ?: "")
            args.putBoolean(SelectDvirFormActivity.forceCloseArgName, forceClose)
            f.arguments = args
            return f
        }
    }
}
