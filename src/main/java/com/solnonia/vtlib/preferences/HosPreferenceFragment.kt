/*
 * Shows and edits a driver's profile, carrier and home-terminal details and hours-of-service
 * options, then writes them back to user preferences and account properties when the fragment
 * pauses. onCreate gathers collaborators and the user record. onCreateView binds every widget,
 * then populateFields fills spinners from resource arrays and text fields from stored values. A
 * content observer, registered in onResume, refills the form when stored preferences, account
 * properties or user rows change; onPause unregisters it and saves. Most spinners map a selected
 * position to a parallel values array or enum order. Saving requests incremental syncs and, if
 * day-start, deferral, 34-hour reset or country changed, recalculates HOS from today's start.
 */
package com.solnonia.vtlib.preferences

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TableRow
import android.widget.Toast

import java8.util.function.Predicate
import java8.util.stream.StreamSupport

import com.solnonia.drivertraq.certify.RapidClickGuard
import com.solnonia.drivertraq.dialogs.AddExceptionDialog
import com.solnonia.model.IAsset
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.Cargo
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.Cycle
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.LockScreenStyle
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.AppFlags
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.dialogs.ChangePasswordDialog
import com.solnonia.vtlib.event2.NoteEvent
import com.solnonia.vtlib.events.VbusDataEvent
import com.solnonia.vtlib.model.impl.EmailSender
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.signature.SignatureActivity
import com.solnonia.vtlib.signature.SignatureChangeFragment
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DeviceSessionHelper
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.EmailUtils
import com.solnonia.vtlib.util.UserPermissions

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime

import java.util.Arrays

/**
 * Listens for clicks on the password, signature, exceptions and grid-editing controls, and for
 * focus loss on the carrier name and DOT number fields, where length validation happens.
 */
class HosPreferenceFragment : BaseFragment(), View.OnClickListener, View.OnFocusChangeListener {
    private lateinit var driverFirstNameET: EditText
    private lateinit var driverLastNameET: EditText
    private lateinit var driverSuffixET: EditText
    private lateinit var carrierNameET: EditText
    private lateinit var carrierDotNumberET: EditText
    private lateinit var driverEmailET: EditText
    private lateinit var mainOfficeStreetET: EditText
    private lateinit var mainOfficeCityET: EditText
    private lateinit var mainOfficeStateET: EditText
    private lateinit var mainOfficeZipET: EditText
    private lateinit var phoneET: EditText
    private lateinit var signatureIV: ImageView
    private lateinit var cdlIssuingStateET: EditText
    private lateinit var cdlNumberET: EditText
    private lateinit var homeTerminalStreetET: EditText
    private lateinit var homeTerminalCityET: EditText
    private lateinit var homeTerminalStateET: EditText
    private lateinit var homeTerminalZipET: EditText
    private lateinit var spinnerCargoType: Spinner
    private lateinit var spinnerHomeTerminalTimeZone: Spinner
    private lateinit var spinnerCountry: Spinner
    private lateinit var spinnerStartHourOfDay: Spinner
    private lateinit var spinnerUsaCycleType: Spinner
    private lateinit var spinnerCanCycleType: Spinner
    private lateinit var spinnerLockScreenStyle: Spinner
    private lateinit var spinnerGridViewEditingIncrement: Spinner
    private lateinit var spinnerEmailSender: Spinner
    private lateinit var displayStreetAddressSwitch: Switch
    private lateinit var performIntrastateSwitch: Switch
    private lateinit var use34HourResetSwitch: Switch
    private lateinit var useCanDeferralSwitch: Switch
    private lateinit var useGridViewEditing: Switch
    private lateinit var tableRowUsaCycleRow: TableRow
    private lateinit var tableRowCanCycleRow: TableRow
    private lateinit var use34HourResetRow: TableRow
    private lateinit var gridViewEditingTableRow: TableRow
    private lateinit var pdfReportDefaultEmailAddressET: EditText
    /**
     * Read from integer resources in onCreateView; the minimum length is used for both the carrier
     * name and the DOT number, in validation and in saving.
     */
    private var carrierNameMaxLength = 0
    private var carrierNameMinLength = 0
    private var carrierDotNumberMaxLength = 0
    /**
     * carrierEditable and isUserAdmin together decide whether carrier and home-terminal fields are
     * enabled and whether carrier info is saved; the content observer refreshes both.
     */
    private var carrierEditable = false
    private var isUserAdmin = false
    /**
     * Each values array is parallel to its spinner's options array, and savePreferences indexes it
     * with the spinner's selected position, so the two resource arrays must have the same length
     * and order.
     */
    private lateinit var hosUsaCargoValues: Array<String>
    private lateinit var hosUsaCycleValues: Array<String>
    private lateinit var hosCanCycleValues: Array<String>
    private lateinit var hosTimezoneValues: Array<String>
    private lateinit var gridViewEditingIncrementValues: Array<String>
    /**
     * Base64 text that loadSignature decodes into a bitmap; when blank, loadSignature falls back
     * to the stored signature, and savePreferences writes it back as the preference.
     */
    private var signatureData = ""
    /**
     * Differs from exceptionRequestCode (0), so onActivityResult can tell a signature result from
     * an exception dialog result.
     */
    private val signatureRequestCode = 1

    private lateinit var user: User
    private lateinit var daily: IDriverDaily
    private lateinit var resolver: ContentResolver
    private lateinit var userUtils: UserPermissions
    private lateinit var syncHelper: SyncRequestManager
    private lateinit var driverDailyUtil: DailyLogManager
    private lateinit var emailUtil: EmailUtils

    private var asset: IAsset? = null
    /**
     * Passed to the exception dialog as its target request code and compared first in
     * onActivityResult.
     */
    private var exceptionRequestCode = 0

    /**
     * retainInstance keeps these fields across configuration changes, so this setup runs only once
     * per fragment instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true

        // Fetched once, so the date handed to the exception dialog is the daily that covered
        // creation time, even if the screen stays open past midnight.
        daily = hosAlgorithm.getDailyAt(DateTime.now())
        resolver = appContext.contentResolver
        driverDailyUtil = appComponent.driverDailyUtil
        emailUtil = appComponent.emailUtil
        userUtils = appComponent.storage
        syncHelper = appComponent.syncHelper
        asset = VtApplication.from(appContext).asset
        // The !! throws NullPointerException if storage holds no user for userServerId.
        user = userUtils.getUser(userServerId)!!
    }

    /**
     * Binds every widget before populateFields runs, because populateFields and the helpers it
     * calls touch nearly all lateinit widget fields and would throw if any were unset.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.hos_preference_fragment, container, false)

        // Driver info
        driverFirstNameET = v.findViewById<View>(R.id.settingsDriverFirstNameET) as EditText
        driverLastNameET = v.findViewById<View>(R.id.settingsDriverLastNameET) as EditText
        driverSuffixET = v.findViewById<View>(R.id.settingsDriverSuffixET) as EditText
        driverEmailET = v.findViewById<View>(R.id.settingsDriverEmailET) as EditText
        val changePassword = v.findViewById<View>(R.id.changePasswordBtn) as Button

        // The password button is hidden whenever AppFlags.isEnabled() returns true.
        changePassword.visibility = if (AppFlags.isEnabled()) View.GONE else View.VISIBLE
        signatureIV = v.findViewById<View>(R.id.settingsSignatureIV) as ImageView
        val changeSignatureBtn = v.findViewById<View>(R.id.changeSignatureBtn) as ImageButton

        cdlIssuingStateET = v.findViewById<View>(R.id.settingsCdlIssuingStateET) as EditText
        cdlNumberET = v.findViewById<View>(R.id.settingsCdlNumberET) as EditText

        // Carrier info
        carrierNameET = v.findViewById<View>(R.id.settingsCarrierNameET) as EditText
        carrierDotNumberET = v.findViewById<View>(R.id.settingsCarrierDotNumberET) as EditText
        mainOfficeStreetET = v.findViewById<View>(R.id.settingsMainOfficeStreetET) as EditText
        mainOfficeCityET = v.findViewById<View>(R.id.settingsMainOfficeCityET) as EditText
        mainOfficeStateET = v.findViewById<View>(R.id.settingsMainOfficeStateET) as EditText
        mainOfficeZipET = v.findViewById<View>(R.id.settingsMainOfficeZipET) as EditText
        phoneET = v.findViewById<View>(R.id.settingsPhoneET) as EditText

        // Home terminal info
        homeTerminalStreetET = v.findViewById<View>(R.id.settingsHomeTerminalStreetET) as EditText
        homeTerminalCityET = v.findViewById<View>(R.id.settingsHomeTerminalCityET) as EditText
        homeTerminalStateET = v.findViewById<View>(R.id.settingsHomeTerminalStateET) as EditText
        homeTerminalZipET = v.findViewById<View>(R.id.settingsHomeTerminalZipET) as EditText
        // Both flags must be read before setCarrierFieldsEnabled below, which combines them; the
        // carrier and home-terminal fields it touches are already bound above.
        carrierEditable = accountPropertyUtil.isCarrierInformationEditable
        isUserAdmin = userUtils.isAccountAdmin(userServerId)
        // Only these two fields report focus changes to onFocusChange; no other field is validated
        // that way.
        carrierNameET.onFocusChangeListener = this
        carrierDotNumberET.onFocusChangeListener = this
        carrierNameMaxLength =
            resources.getInteger(R.integer.settings_carrier_max_length)
        carrierNameMinLength =
            resources.getInteger(R.integer.settings_carrier_name_dot_number_min_length)
        carrierDotNumberMaxLength =
            resources.getInteger(R.integer.carrier_dot_number_max_length)
        setCarrierFieldsEnabled()
        performIntrastateSwitch = v.findViewById<View>(R.id.settingsPerformIntrastateSwitch) as Switch

        // HOS Configuration
        spinnerUsaCycleType = v.findViewById<View>(R.id.spinnerUsaCycleType) as Spinner
        spinnerCanCycleType = v.findViewById<View>(R.id.spinnerCanCycleType) as Spinner
        spinnerCargoType = v.findViewById<View>(R.id.spinnerCargoType) as Spinner
        spinnerHomeTerminalTimeZone = v.findViewById<View>(R.id.spinnerTimeZone) as Spinner
        spinnerStartHourOfDay = v.findViewById<View>(R.id.spinnerStartHourOfDay) as Spinner
        spinnerCountry = v.findViewById<View>(R.id.spinnerCountry) as Spinner
        spinnerLockScreenStyle = v.findViewById<View>(R.id.spinnerLockScreenStyle) as Spinner
        spinnerGridViewEditingIncrement = v.findViewById<View>(R.id.spinnerGridViewEditIncrement) as Spinner
        tableRowUsaCycleRow = v.findViewById<View>(R.id.trUsaCycleType) as TableRow
        tableRowCanCycleRow = v.findViewById<View>(R.id.trCanCycleType) as TableRow
        useCanDeferralSwitch = v.findViewById<View>(R.id.settingsUseCanOffDutyDeferral) as Switch
        use34HourResetRow = v.findViewById<View>(R.id.use34HourResetRow) as TableRow
        use34HourResetSwitch = v.findViewById<View>(R.id.settingsUse34HourReset) as Switch
        useGridViewEditing = v.findViewById<View>(R.id.useGridViewEditing) as Switch
        gridViewEditingTableRow = v.findViewById<View>(R.id.gridViewEditingTableRow) as TableRow
        val exceptionsButton = v.findViewById<View>(R.id.settingsExceptionsBtn) as Button
        pdfReportDefaultEmailAddressET =
            v.findViewById<View>(R.id.pdfReportDefaultEmailAddressET) as EditText

        val displayStreetAddressRow = v.findViewById<View>(R.id.displayStreetAddressRow) as TableRow
        // The street-address row shows only for an AOBRD asset; a null asset hides it.
        displayStreetAddressRow.visibility = if (asset?.regulationMode == RegulationMode.AOBRD)
            View.VISIBLE else View.GONE
        displayStreetAddressSwitch = v.findViewById<View>(R.id.displayStreetAddressSwitch) as Switch
        spinnerEmailSender = v.findViewById<View>(R.id.spinnerEmailSender) as Spinner

        // Set click listeners
        changePassword.setOnClickListener(this)
        changeSignatureBtn.setOnClickListener(this)
        exceptionsButton.setOnClickListener(this)
        useGridViewEditing.setOnClickListener(this)

        // Runs last because it reads and writes nearly every widget bound above.
        populateFields()
        return v
    }

    /**
     * Handles results from the exception dialog (code 0) and the signature screen (code 1); non-OK
     * results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == exceptionRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val exceptions = userPreferences.hosExceptions

                // savePreferences drops OilFieldOperations whenever the saved USA cycle is not
                // US70hr8days, so the cycle spinner is moved to the position equal to that enum's
                // ordinal.
                if (exceptions.contains(HosException.OilFieldOperations)) {
                    spinnerUsaCycleType.setSelection(Cycle.US70hr8days.ordinal)
                }

                Toast.makeText(activity, "Exception saved", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == signatureRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra gives an empty string, which makes loadSignature fall back to
                // the stored signature.
                signatureData = data?.getStringExtra(SignatureChangeFragment.signatureExtraKey()) ?: ""
                loadSignature()
            }
        }
    }

    /**
     * One observer covers three URIs; with notifyForDescendants false, only changes reported on
     * those exact URIs reach it.
     */
    override fun onResume() {
        super.onResume()

        resolver.registerContentObserver(
            VtContract.UserPreference2.CONTENT_URI,
            false,
            contentObserver
        )
        resolver.registerContentObserver(
            VtContract.AccountProperty2.CONTENT_URI,
            false,
            contentObserver
        )
        resolver.registerContentObserver(VtContract.User2.CONTENT_URI, false, contentObserver)
    }

    /**
     * Unregisters the observer from all three URIs, then saves, so leaving the screen in any way
     * persists the form.
     */
    override fun onPause() {
        super.onPause()
        resolver.unregisterContentObserver(contentObserver)
        saveOnPause()
    }

    /**
     * Taps that RapidClickGuard reports as rapid are dropped before any action runs.
     */
    override fun onClick(v: View) {
        // Guard against rapid clicks
        if (RapidClickGuard.INSTANCE.isRapidClick()) return
        val id = v.id

        when {
            id == R.id.changePasswordBtn -> {
                showChangePasswordDialog()
            }
            id == R.id.changeSignatureBtn -> {
                val intent = Intent(activity, SignatureActivity::class.java)
                startActivityForResult(intent, signatureRequestCode)
            }
            id == R.id.settingsExceptionsBtn -> {
                // Persists the current form first, so stored preferences match the screen before
                // the dialog opens and later reports back through onActivityResult.
                saveOnPause()
                val prefKey = getString(R.string.add_exception)
                AddExceptionDialog
                    .newInstance(prefKey, daily.localDate)
                    .apply { setTargetFragment(this@HosPreferenceFragment, exceptionRequestCode) }
                    .show(activity.fragmentManager, "AddException")
            }
            // Shows or hides the increment row to match the switch's new checked state.
            id == R.id.useGridViewEditing -> {
                updateGridViewRowVisibility()
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the fragment, so callbacks are
     * delivered there.
     */
    private val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            // Forwards a null URI, which matches no case below and falls to the full repopulate
            // branch.
            onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // isAdded guards against callbacks arriving after the fragment has left its activity,
            // when resources and views may be unusable.
            if (isAdded) {
                when (uri) {
                    // A user change only re-checks admin status; it does not reload field text.
                    VtContract.User2.CONTENT_URI -> {
                        isUserAdmin = userUtils.isAccountAdmin(userServerId)
                        setCarrierFieldsEnabled()
                    }
                    // Refills fields before re-enabling them; populateFields replaces any unsaved
                    // edits on screen with stored values.
                    VtContract.AccountProperty2.CONTENT_URI -> {
                        carrierEditable = accountPropertyUtil.isCarrierInformationEditable
                        populateFields()
                        setCarrierFieldsEnabled()
                    }
                    else -> populateFields()
                }
            }
        }
    }

    /**
     * Carrier and home-terminal fields are editable when the user is an account admin or the
     * account allows carrier edits. Home-terminal text is still saved by savePreferences
     * regardless of this flag.
     */
    private fun setCarrierFieldsEnabled() {
        carrierNameET.isEnabled = isUserAdmin || carrierEditable
        carrierDotNumberET.isEnabled = isUserAdmin || carrierEditable
        mainOfficeStreetET.isEnabled = isUserAdmin || carrierEditable
        mainOfficeCityET.isEnabled = isUserAdmin || carrierEditable
        mainOfficeStateET.isEnabled = isUserAdmin || carrierEditable
        mainOfficeZipET.isEnabled = isUserAdmin || carrierEditable
        phoneET.isEnabled = isUserAdmin || carrierEditable

        homeTerminalStreetET.isEnabled = isUserAdmin || carrierEditable
        homeTerminalCityET.isEnabled = isUserAdmin || carrierEditable
        homeTerminalStateET.isEnabled = isUserAdmin || carrierEditable
        homeTerminalZipET.isEnabled = isUserAdmin || carrierEditable

        setCarrierTextColors()
    }

    /**
     * Text color depends only on isUserAdmin, so a non-admin sees gray44 text even when
     * carrierEditable enables the fields. Home-terminal fields are not recolored.
     */
    private fun setCarrierTextColors() {
        val resColor: Int = if (isUserAdmin) {
            R.color.Black
        } else {
            R.color.gray44
        }
        val color = ContextCompat.getColor(appContext, resColor)
        carrierNameET.setTextColor(color)
        carrierDotNumberET.setTextColor(color)
        mainOfficeStreetET.setTextColor(color)
        mainOfficeCityET.setTextColor(color)
        mainOfficeStateET.setTextColor(color)
        mainOfficeZipET.setTextColor(color)
        phoneET.setTextColor(color)
    }

    /**
     * setupCycleSpinners runs applyCountryLayout, which may install a single-option cargo adapter;
     * setupCargoSpinner then replaces it with the full list. The restricted list returns only when
     * the country or USA cycle spinner's selection listener runs. Text fields are overwritten with
     * stored values.
     */
    private fun populateFields() {
        setupCycleSpinners()
        setupCargoSpinner()
        setupCountrySpinner()
        setupTimeZoneSpinner()
        setupStartHourSpinner()
        setupLockScreenSpinner()
        setupIncrementSpinner()
        setupEmailSenderSpinner()

        // Driver info
        driverFirstNameET.setText(user.firstName)
        driverLastNameET.setText(user.lastName)
        driverSuffixET.setText(user.getSuffix())
        cdlNumberET.setText(userPreferences.cdlNumber)
        cdlIssuingStateET.setText(userPreferences.cdlIssuingState)
        driverEmailET.setText(user.getEmail())

        // Carrier info
        carrierNameET.setText(accountPropertyUtil.carrier)
        carrierDotNumberET.setText(accountPropertyUtil.carrierUsDotNumber)
        mainOfficeStreetET.setText(accountPropertyUtil.mainOfficeStreet)
        mainOfficeCityET.setText(accountPropertyUtil.mainOfficeCity)
        mainOfficeStateET.setText(accountPropertyUtil.mainOfficeState)
        mainOfficeZipET.setText(accountPropertyUtil.mainOfficeZip)
        phoneET.setText(accountPropertyUtil.mainOfficePhone)

        // Home terminal info
        homeTerminalStreetET.setText(userPreferences.homeTerminalStreet)
        homeTerminalCityET.setText(userPreferences.homeTerminalCity)
        homeTerminalStateET.setText(userPreferences.homeTerminalState)
        homeTerminalZipET.setText(userPreferences.homeTerminalZip)

        displayStreetAddressSwitch.isChecked = accountPropertyUtil.isDisplayStreetAddress
        performIntrastateSwitch.isChecked = userPreferences.isPerformIntrastate
        useCanDeferralSwitch.isChecked = userPreferences.isUseCanDeferral
        use34HourResetSwitch.isChecked = userPreferences.isUse34HourReset
        useGridViewEditing.isChecked = userPreferences.useGridViewEditing
        // Called after the switch is set from preferences so the increment row matches the stored
        // flag.
        updateGridViewRowVisibility()
        pdfReportDefaultEmailAddressET.setText(userPreferences.pdfReportDefaultEmailAddress)
        loadSignature()
    }

    private fun showChangePasswordDialog() {
        val frag = ChangePasswordDialog.newInstance()
        frag.show(activity.fragmentManager, "ChangePasswordDialog")
    }

    /**
     * Recreates the adapter and values array each time, so it also restores the full cargo list
     * after a single-option list. Cargo.valueOf throws IllegalArgumentException if a resource
     * value is not a Cargo name. There is no break, so the last match wins; if none match, the
     * spinner keeps its default position.
     */
    private fun setupCargoSpinner() {
        val adapter = ArrayAdapter.createFromResource(
            activity, R.array.hos_cargo_options,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // savePreferences indexes this array with the cargo spinner's position even while the
        // single-option adapter is installed, so position 0 there is saved as
        // hosUsaCargoValues[0].
        hosUsaCargoValues = resources.getStringArray(R.array.hos_cargo_values)
        spinnerCargoType.adapter = adapter

        val selectedCargo = userPreferences.cargo
        for (i in hosUsaCargoValues.indices) {
            if (selectedCargo == Cargo.valueOf(
                    hosUsaCargoValues[i]
                )
            ) {
                spinnerCargoType.setSelection(i)
            }
        }
    }

    /**
     * Labels from listLabels() must line up with LockScreenStyle.values() order, because
     * savePreferences turns the selected position straight into values()[position].
     */
    private fun setupLockScreenSpinner() {
        val adapter = ArrayAdapter(
            activity, android.R.layout.simple_spinner_item,
            LockScreenStyle.listLabels()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLockScreenStyle.adapter = adapter
        val selectedStyle = userPreferences.lockScreenStyle

        for (i in LockScreenStyle.values().indices) {
            if (selectedStyle == LockScreenStyle.values()[i]) {
                spinnerLockScreenStyle.setSelection(i)
            }
        }
    }

    /**
     * Each values entry is parsed as minutes; Integer.parseInt throws NumberFormatException on a
     * non-numeric entry. The stored increment selects the index whose parsed value equals it.
     */
    private fun setupIncrementSpinner() {
        val adapter = ArrayAdapter.createFromResource(
            activity, R.array.gridview_edit_increment_options,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        gridViewEditingIncrementValues = resources.getStringArray(R.array.gridview_edit_increment_values)
        spinnerGridViewEditingIncrement.adapter = adapter
        val curIncrement = userPreferences.gridViewEditIncrement

        for (i in gridViewEditingIncrementValues.indices) {
            if (curIncrement == Integer.parseInt(gridViewEditingIncrementValues[i])) {
                spinnerGridViewEditingIncrement.setSelection(i)
            }
        }
    }

    /**
     * The adapter shows each enum constant's toString(), and savePreferences maps the position
     * back through EmailSender.values().
     */
    private fun setupEmailSenderSpinner() {
        val values = EmailSender.values()
        val adapter = ArrayAdapter(
            activity, android.R.layout.simple_spinner_item,
            values
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerEmailSender.adapter = adapter

        val selectedSender = userPreferences.emailSender

        values.indices.forEach {
            if (selectedSender == values[it]) {
                spinnerEmailSender.setSelection(it)
            }
        }
    }

    private fun updateGridViewRowVisibility() {
        val isVisible = useGridViewEditing.isChecked
        gridViewEditingTableRow.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Entries follow Country.values() order, so the spinner position doubles as the enum index
     * here and in savePreferences.
     */
    private fun setupCountrySpinner() {
        val adapter = ArrayAdapter(
            activity, android.R.layout.simple_spinner_item,
            Country.values()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCountry.adapter = adapter

        val selectedCountry = userPreferences.country

        for (i in Country.values().indices) {
            if (selectedCountry == Country.values()[i]) {
                spinnerCountry.setSelection(i)
            }
        }

        // Each selection, including one made in code, re-applies the country layout and its cargo
        // and switch restrictions.
        spinnerCountry.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val country = Country.values()[position]
                applyCountryLayout(country)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Sets up the USA and Canada cycle spinners from their parallel options and values arrays.
     * Each stops at the first value whose Cycle matches the stored cycle; Cycle.valueOf throws
     * IllegalArgumentException on an unknown name. It finishes by laying out rows for the stored
     * country, not the country spinner's current position.
     */
    private fun setupCycleSpinners() {
        val cycleUsaAdapter = ArrayAdapter.createFromResource(
            activity, R.array.hos_cycle_usa_options,
            android.R.layout.simple_spinner_item
        )
        cycleUsaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        hosUsaCycleValues = resources.getStringArray(R.array.hos_cycle_usa_values)
        spinnerUsaCycleType.adapter = cycleUsaAdapter

        val selectedUsaCycle = userPreferences.currentCycle

        for (i in hosUsaCycleValues.indices) {
            if (selectedUsaCycle == Cycle.valueOf(
                    hosUsaCycleValues[i]
                )
            ) {
                spinnerUsaCycleType.setSelection(i)
                break
            }
        }

        // A new USA cycle selection can switch the cargo spinner between the full list and the
        // single special option.
        spinnerUsaCycleType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                updateCargoTypeForCycleSelection()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        val cycleCanadaAdapter = ArrayAdapter.createFromResource(
            activity, R.array.hos_cycle_canada_options,
            android.R.layout.simple_spinner_item
        )
        cycleCanadaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        hosCanCycleValues = resources.getStringArray(R.array.hos_cycle_canada_values)
        spinnerCanCycleType.adapter = cycleCanadaAdapter

        val selectedCycle = userPreferences.secondaryCycle

        for (i in hosCanCycleValues.indices) {
            if (selectedCycle == Cycle.valueOf(
                    hosCanCycleValues[i]
                )
            ) {
                spinnerCanCycleType.setSelection(i)
                break
            }
        }

        applyCountryLayout(userPreferences.country)
    }

    /**
     * Texas70hr7days and California80hr8days force a single disabled cargo option. Any other cycle
     * rebuilds the full list through setupCargoSpinner, which reselects the stored cargo rather
     * than the one last shown on screen.
     */
    private fun updateCargoTypeForCycleSelection() {
        val selectedCargoPosition = spinnerUsaCycleType.selectedItemPosition
        val selectedCycle = Cycle.valueOf(hosUsaCycleValues[selectedCargoPosition])
        if (selectedCycle == Cycle.Texas70hr7days || selectedCycle == Cycle.California80hr8days) {
            val singleCargoAdapter = ArrayAdapter.createFromResource(
                activity, R.array.hos_special_cargo_option,
                android.R.layout.simple_spinner_item
            )
            singleCargoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerCargoType.adapter = singleCargoAdapter
            spinnerCargoType.isEnabled = false
        } else {
            setupCargoSpinner()
            spinnerCargoType.isEnabled = true
        }
    }

    /**
     * USA shows the USA cycle and 34-hour reset rows, disables deferral and reapplies the cycle's
     * cargo rule. Every other country shows the Canada cycle row, hides the reset row and enables
     * deferral. Only Canada also forces the single disabled cargo option.
     */
    private fun applyCountryLayout(country: Country) {

        if (country == Country.USA) {
            tableRowUsaCycleRow.visibility = View.VISIBLE
            tableRowCanCycleRow.visibility = View.GONE
            use34HourResetRow.visibility = View.VISIBLE
            useCanDeferralSwitch.isEnabled = false
            use34HourResetSwitch.isEnabled = true
            updateCargoTypeForCycleSelection()
        } else {
            tableRowUsaCycleRow.visibility = View.GONE
            tableRowCanCycleRow.visibility = View.VISIBLE
            use34HourResetRow.visibility = View.GONE
            useCanDeferralSwitch.isEnabled = true
            use34HourResetSwitch.isEnabled = false
        }

        if (country == Country.Canada) {
            val specialCargoAdapter = ArrayAdapter.createFromResource(
                activity, R.array.hos_special_cargo_option,
                android.R.layout.simple_spinner_item
            )
            specialCargoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerCargoType.adapter = specialCargoAdapter
            spinnerCargoType.isEnabled = false
        }
    }

    /**
     * Matches by reference (!==), so a position is selected only when forID returns the same
     * instance as the stored zone; forID throws IllegalArgumentException for an ID it does not
     * know. With no match, the spinner keeps its default position.
     */
    private fun setupTimeZoneSpinner() {
        val adapter = ArrayAdapter.createFromResource(
            activity, R.array.hos_timezone_options,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        hosTimezoneValues = resources.getStringArray(R.array.hos_timezone_values)
        spinnerHomeTerminalTimeZone.adapter = adapter

        val selectedTimezone = userPreferences.timeZone

        for (i in hosTimezoneValues.indices) {
            if (selectedTimezone !== DateTimeZone.forID(hosTimezoneValues[i])) continue
            spinnerHomeTerminalTimeZone.setSelection(i)
            break
        }
    }

    /**
     * The spinner position is the hour of day: the stored start hour selects that index, and
     * savePreferences reads the position back as the hour, so each options array must list hours 0
     * to 23 in order.
     */
    private fun setupStartHourSpinner() {
        val use24Hour = DateFormat.is24HourFormat(appContext)

        val adapter = ArrayAdapter.createFromResource(
            activity,
            if (use24Hour)
                R.array.hos_start_hour_options_24hours_format
            else
                R.array.hos_start_hour_options,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStartHourOfDay.adapter = adapter
        spinnerStartHourOfDay.setSelection(userPreferences.startTime.hourOfDay)
    }

    /**
     * Carrier info is saved only when the fields are editable. Dailies are refreshed after
     * preferences are written, first for the current session and then for every session in
     * appState.
     */
    private fun saveOnPause() {
        if (isUserAdmin || carrierEditable) {
            saveCarrierInfo()
        }
        savePreferences()

        driverDailyUtil.updateTodaysDaily(userSession)
        driverDailyUtil.updateDailiesForSessions(appState.userSessions)
    }

    /**
     * Non-empty values whose trimmed length is below carrierNameMinLength are skipped silently, so
     * the previously stored value stays; if the minimum were 3, " ab " trims to 2 and is not
     * saved. Accepted values are stored untrimmed. Address and phone fields are stored as typed,
     * then an account-property sync is requested.
     */
    private fun saveCarrierInfo() {
        if (TextUtils.isEmpty(carrierNameET.text) || TextUtils.getTrimmedLength(carrierNameET.text) >= carrierNameMinLength) {
            accountPropertyUtil.carrier = carrierNameET.text.toString()
        }
        if (TextUtils.isEmpty(carrierDotNumberET.text) || TextUtils.getTrimmedLength(carrierDotNumberET.text) >= carrierNameMinLength) {
            accountPropertyUtil.carrierUsDotNumber = carrierDotNumberET.text.toString()
        }
        accountPropertyUtil.mainOfficeStreet = mainOfficeStreetET.text.toString()
        accountPropertyUtil.mainOfficeCity = mainOfficeCityET.text.toString()
        accountPropertyUtil.mainOfficeState = mainOfficeStateET.text.toString()
        accountPropertyUtil.mainOfficeZip = mainOfficeZipET.text.toString()
        accountPropertyUtil.mainOfficePhone = phoneET.text.toString()

        syncHelper.requestAccountPropertySync(RequestType.INCREMENTAL_SYNC, userSession)
    }

    /**
     * Writes every form value into userPreferences, reading spinner positions through the parallel
     * arrays and enum orders, then requests a user-preference sync and, when needed, an HOS
     * recalculation.
     */
    private fun savePreferences() {
        userPreferences.signature = signatureData
        userPreferences.homeTerminalStreet = homeTerminalStreetET.text.toString()
        userPreferences.homeTerminalCity = homeTerminalCityET.text.toString()
        userPreferences.homeTerminalState = homeTerminalStateET.text.toString()
        userPreferences.homeTerminalZip = homeTerminalZipET.text.toString()
        userPreferences.secondaryCycle = Cycle.valueOf(hosCanCycleValues[spinnerCanCycleType.selectedItemPosition])
        userPreferences.cargo = Cargo.valueOf(hosUsaCargoValues[spinnerCargoType.selectedItemPosition])
        val timeZone = DateTimeZone.forID(hosTimezoneValues[spinnerHomeTerminalTimeZone.selectedItemPosition])
        userPreferences.timeZone = timeZone

        val usaCycle = Cycle.valueOf(hosUsaCycleValues[spinnerUsaCycleType.selectedItemPosition])
        userPreferences.currentCycle = usaCycle

        // OilFieldOperations is kept only while the USA cycle is US70hr8days; any other cycle
        // removes it and writes the set back.
        if (usaCycle != Cycle.US70hr8days) {
            val exceptions = userPreferences.hosExceptions
            exceptions.remove(HosException.OilFieldOperations)
            userPreferences.hosExceptions = exceptions
        }

        val emailEntry = pdfReportDefaultEmailAddressET.text.toString().trim { it <= ' ' }
        val emailArray = emailEntry.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Keep the entries that are not blank and fail email validation
        val invalidEmails = StreamSupport.stream(Arrays.asList(*emailArray))
            .filter(Predicate<String> { email -> !TextUtils.isEmpty(email.trim { it <= ' ' }) && !emailUtil.isValidEmail(email) })
            .toArray()

        if (invalidEmails.isNotEmpty()) {
            val invalidEmailsStr = invalidEmails.joinToString(",")
            val errorMessage = if (invalidEmails.size > 1) {
                getString(R.string.invalid_emails_format)
            } else {
                getString(R.string.invalid_email_format)
            }
            Toast.makeText(
                appContext,
                errorMessage.format(invalidEmailsStr),
                Toast.LENGTH_LONG
            ).show()
        }

        // The whole entry is saved even when some addresses failed validation; the toast is the
        // only feedback.
        userPreferences.pdfReportDefaultEmailAddress = emailEntry

        val resetDayHourOfDay = spinnerStartHourOfDay.selectedItemPosition

        val country = Country.values()[spinnerCountry.selectedItemPosition]
        val countryChanged = country != userPreferences.country

        // Both change checks run before the preferences below are overwritten; comparing
        // afterwards would always find no change.
        val hosAlgChanged = resetDayHourOfDay != userPreferences.startTime.hourOfDay
                || useCanDeferralSwitch.isChecked != userPreferences.isUseCanDeferral
                || use34HourResetSwitch.isChecked != userPreferences.isUse34HourReset

        if (resetDayHourOfDay != userPreferences.startTime.hourOfDay) {
            // The spinner position becomes the hour, so position 6 gives 06:00, and a note event
            // records the change.
            val startTime = LocalTime(resetDayHourOfDay, 0)
            userPreferences.startTime = startTime

            postStartTimeChangedEvent(startTime)
        }

        userPreferences.isPerformIntrastate = performIntrastateSwitch.isChecked
        userPreferences.isUse34HourReset = use34HourResetSwitch.isChecked
        userPreferences.isUseCanDeferral = useCanDeferralSwitch.isChecked
        userPreferences.country = country
        userPreferences.useGridViewEditing = useGridViewEditing.isChecked
        val selectedEmailSender = spinnerEmailSender.selectedItemPosition
        userPreferences.emailSender = EmailSender.values()[selectedEmailSender]

        // Save lock-screen style
        val selectedLockScreenStyle = spinnerLockScreenStyle.selectedItemPosition
        userPreferences.lockScreenStyle = LockScreenStyle.values()[selectedLockScreenStyle]

        // Save grid-view increment
        val selectedIncrement = spinnerGridViewEditingIncrement.selectedItemPosition
        val minutes = Integer.parseInt(gridViewEditingIncrementValues[selectedIncrement])
        userPreferences.gridViewEditIncrement = minutes

        syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, userSession)

        // Recalculation starts at the start of the daily covering now, so today's HOS results
        // reflect the new settings.
        if (hosAlgChanged || countryChanged) {
            val startOfDay = hosAlgorithm.getDailyAt(DateTime.now()).toStartOfDay()
            hosAlgUpdateManager.recalculateFrom(startOfDay)
        }
    }

    /**
     * Requires a sticky VbusDataEvent to have been posted; its vehicle data goes into a NoteEvent
     * stamped with the current time. The "ha" pattern prints the clock hour and half-day marker,
     * so 06:00 becomes "6AM" in an English locale.
     */
    private fun postStartTimeChangedEvent(startTime: LocalTime) {
        val dataEvent: VbusDataEvent =
            EventBus.getDefault().getStickyEvent(VbusDataEvent::class.java)
        val vbusData = dataEvent.vbusData
        val note = "New Start Time Of Day: " + startTime.toString("ha")
        NoteEvent(
            userSession,
            vbusData,
            note,
            DateTime.now()
        ).recordEvent()
    }

    /**
     * A signature picked on the signature screen stays in signatureData; only a blank value
     * reloads the stored one before decoding.
     */
    private fun loadSignature() {
        if (signatureData.isBlank()) {
            signatureData = userPreferences.signature
        }
        signatureIV.setImageBitmap(DeviceSessionHelper.decodeBase64ToBitmap(signatureData))
    }

    /**
     * On focus loss, a non-empty field whose trimmed length is below carrierNameMinLength gets an
     * error built from the minimum and that field's maximum, and focus is requested back. The
     * return after a name error skips the DOT check on that call.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (isAdded) {
            val errorMsg = getString(R.string.settings_carrier_error_msg)
            if (!hasFocus) {
                when (v.id) {
                    carrierNameET.id -> if (!TextUtils.isEmpty(carrierNameET.text) && TextUtils.getTrimmedLength(carrierNameET.text) < carrierNameMinLength) {
                        val formattedError = String.format(
                            errorMsg,
                            carrierNameMinLength,
                            carrierNameMaxLength
                        )
                        carrierNameET.error = formattedError
                        requestFocusOnView(carrierNameET)
                        return
                    }
                }
            }
            if (!hasFocus) {
                when (v.id) {
                    carrierDotNumberET.id -> if (!TextUtils.isEmpty(carrierDotNumberET.text) && TextUtils.getTrimmedLength(
                            carrierDotNumberET.text
                        ) < carrierNameMinLength
                    ) {
                        val formattedError = String.format(
                            errorMsg, carrierNameMinLength,
                            carrierDotNumberMaxLength
                        )
                        carrierDotNumberET.error = formattedError
                        requestFocusOnView(carrierDotNumberET)
                    }
                }
            }
        }
    }

    /**
     * Run through view.post, so focus is requested from the view's message queue after the current
     * focus-change callback has returned.
     */
    private class RequestFocusRunnable(private val view: View) : Runnable {
        override fun run() {
            view.requestFocus()
        }
    }

    private fun requestFocusOnView(view: View) {
        view.post(RequestFocusRunnable(view))
    }

    companion object
}
