/*
 * Shows a form for adding or editing an asset in an AlertDialog and passes the entered values to
 * an injected presenter. The companion factory stores a ChangeType and an id in the arguments.
 * onCreateDialog reads them, asks the presenter to load the asset when editing, and then fills the
 * spinners. Each spinner listener keeps one of the fields assetType, iftaState, regulationMode,
 * gpsSource or vbusDevice in step with its selection, and choosing a vbus device rebuilds the
 * device-specific config editors. The positive button validates the form and then calls
 * createEquipment or updateEquipment, and the presenter's result callbacks close the dialog only
 * on success.
 */
package com.solnonia.drivertraq.equipment.edit

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.SessionDialogFragment
import com.solnonia.model.IAsset
import com.solnonia.model.impl.AssetType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.IftaState
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.di.AppComponent
import com.solnonia.vtlib.di.DaggerEquipmentComponent
import com.solnonia.vtlib.dialogs.ErrorDialog
import com.solnonia.vtlib.model.impl.Asset
import com.solnonia.vtlib.model.impl.EldConfigParam
import com.solnonia.vtlib.model.impl.EldConfigParamEditor
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.services.service_vbus.EldDeviceType
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2 as VbusDeviceInfo
import com.solnonia.vtlib.util.AssetRepository
import com.solnonia.vtlib.util.DeviceSessionHelper
import com.solnonia.vtlib.util.VinValidator
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import javax.inject.Inject

/**
 * Acts as the view side of EquipmentContract. The presenter calls back into showEquipment,
 * showDuplicateNameError, onCreateResult and onUpdateResult.
 */
class AddOrEditEquipmentDialog() : SessionDialogFragment(), EquipmentContract.View2 {

    //region Properties
    @Inject
    lateinit var addOrEditEquipmentPresenter: EquipmentContract.Presenter

    /**
     * Read only for isDebugMode(), which decides which vbus devices the device spinner lists.
     */
    @Inject
    lateinit var devicePrefs: AppPreferences
    private var additionalDeviceFieldsLL: ViewGroup? = null
    private var vehicleAdditionalInfoLL: ViewGroup? = null
    /**
     * Defaults to Vehicle for a new asset, so the vehicle-only sections start visible. The asset
     * type spinner and showEquipment overwrite it.
     */
    private var assetType: AssetType = AssetType.Vehicle
    /**
     * Holds the AssetType values without User. Spinner positions index into this list, not into
     * AssetType.values().
     */
    private var assetTypeList: MutableList<AssetType>? = null
    private var assetTypesSpinner: Spinner? = null
    private var gpsSourceSpinner: Spinner? = null
    private var licensePlateStateSpinner: Spinner? = null
    private var regulationModeSpinner: Spinner? = null
    private var vbusDeviceSpinner: Spinner? = null
    private var changeType: ChangeType? = null
    /**
     * Stays empty until addDeviceFields runs. Validation and buildConfigParams both read whatever
     * editors are current.
     */
    private var configParamEditors: List<EldConfigParamEditor> = emptyList()
    private var equipment: IAsset? = null
    /**
     * Stays 0 when creating. It is read from the arguments only for MODIFY_EXITING_EQUIPMENT and
     * is passed only to updateEquipment.
     */
    private var equipmentId: Long = 0
    private var equipmentNameEt: EditText? = null
    private var licensePlateEt: EditText? = null
    private var odometerOffsetEt: EditText? = null
    private var odometerOffsetLL: LinearLayout? = null
    private var vinEt: EditText? = null
    private var gpsSource: GpsSource? = null
    private var iftaState: IftaState? = null
    private var regulationMode: RegulationMode? = null
    /**
     * Defaults to NONE. This decides which device type builds the config editors in
     * addDeviceFields.
     */
    private var vbusDevice: VbusDeviceInfo = VbusDeviceInfo.NONE
    /**
     * Holds enum names in the same order as the labels shown in the vbus spinner, so a position
     * can be turned back into a VbusDeviceInfo with valueOf.
     */
    private var vbusDeviceInfoList: MutableList<String>? = null
    private var useCalculatedEngineHrsSwitch: Switch? = null
    private var useGpsOdometerSwitch: Switch? = null
    private val assetTypeSelectedListener = AssetTypeSelectedListener()
    private val vbusDeviceSelectedListener = VbusDeviceSelectedListener()
    //endregion

    //region LifeCycle Methods
    override fun injectComponent(applicationComponent: AppComponent) {
        // Builds the component with this dialog as the view and fills the lateinit @Inject fields.
        // This must run before onCreateDialog touches addOrEditEquipmentPresenter or devicePrefs,
        // or those accesses throw.
        DaggerEquipmentComponent.builder()
                .setAppComponent(applicationComponent)
                .setEquipment(this)
                .build()
                .inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(activity, R.layout.dialog_new_equipment, null)
        // The arguments come from createInstance. The cast needs CHANGE_TYPE_ARG to be present, so
        // the dialog has to be built through the companion factories.
        changeType = arguments.getSerializable(CHANGE_TYPE_ARG) as ChangeType
        additionalDeviceFieldsLL = view.findViewById(R.id.additionalDeviceFieldsLL)
        assetTypesSpinner = view.findViewById(R.id.assetTypesSpinner)
        vehicleAdditionalInfoLL = view.findViewById(R.id.vehicleAdditionalInfoLL)
        equipmentNameEt = view.findViewById(R.id.equipmentNameEt)
        licensePlateEt = view.findViewById(R.id.licensePlateEt)
        licensePlateStateSpinner = view.findViewById(R.id.licensePlateStateSpinner)
        odometerOffsetEt = view.findViewById(R.id.odometerOffsetEt)
        odometerOffsetLL = view.findViewById(R.id.odometerOffsetLL)
        val odometerUnitTV: TextView = view.findViewById(R.id.odometerUnitTV)
        // The odometer offset is entered and shown in the user's preferred units, which this label
        // names.
        odometerUnitTV.text = userPreferenceUtil.odometerUnits.label
        regulationModeSpinner = view.findViewById(R.id.regulationModeSpinner)
        gpsSourceSpinner = view.findViewById(R.id.gpsSourceSpinner)
        vbusDeviceSpinner = view.findViewById(R.id.vbusDeviceSpinner)
        vinEt = view.findViewById(R.id.vinEt)

        useCalculatedEngineHrsSwitch = view.findViewById(R.id.useCalculatedEngineHrsSwitch)
        useGpsOdometerSwitch = view.findViewById(R.id.useGpsOdometerSwitch)

        var title: Int = R.string.st_new_equipment_dialog_title
        var buttonText: Int = R.string.st_add
        if (changeType == ChangeType.MODIFY_EXITING_EQUIPMENT) {
            title = R.string.st_modify_equipment_dialog_title
            buttonText = R.string.st_save
            // The id is read only when editing; the -1 stored by newInstance() is never used.
            equipmentId = arguments.getLong(EQUIPMENT_ID_ARG)
            // The view fields are bound before this call so that showEquipment can fill them. If
            // the presenter answers during this call, assetType, vbusDevice and iftaState are set
            // before the setup methods below use them for their initial selections.
            addOrEditEquipmentPresenter.loadEquipment(equipmentId)
        }
        setupAssetTypeSpinner()
        setupVbusDeviceSpinner()
        setupIftaSpinner()
        setupRegulationModeSpinner()
        setupGpsSourceSpinner()
        // Builds the config editors for the starting vbusDevice, which is NONE for a new asset.
        addDeviceFields()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(buttonText, null)
                .setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        val dialog: AlertDialog? = dialog as AlertDialog?
        dialog?.getButton(Dialog.BUTTON_POSITIVE)?.setOnClickListener { saveEquipment() }
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            // Clear the dismiss message so the retained dialog is not dismissed along with its view
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * Copies the loaded asset into the selection fields and the edit texts. Spinners that are
     * already set up are not re-selected here.
     */
    override fun showEquipment(equipment: IAsset) {
        this.equipment = equipment
        assetType = equipment.assetType
        gpsSource = equipment.gpsSource
        iftaState = equipment.iftaState
        regulationMode = equipment.regulationMode
        // Only vehicles carry a vbus device; every other type falls back to NONE.
        vbusDevice = if (equipment.assetType == AssetType.Vehicle) AssetRepository.getVbusDeviceInfo(equipment) else VbusDeviceInfo.NONE
        if (assetType !== AssetType.Vehicle) {
            vehicleAdditionalInfoLL!!.visibility = View.GONE
            odometerOffsetLL!!.visibility = View.GONE
        }
        equipmentNameEt!!.setText(equipment.description)

        licensePlateEt!!.setText(equipment.code)
        // The stored mileage is treated as kilometres and converted to the user's units. It is
        // then rounded for display, so 12.6 shows as "13".
        val odometerOffsetKMs = DeviceSessionHelper.convertOdometer(equipment.mileage, OdometerUnits.KILOMETERS, userPreferenceUtil.odometerUnits)
        odometerOffsetEt!!.setText(Math.round(odometerOffsetKMs).toString())
        // The engine-hours switch mirrors equipment.isRetired and the GPS switch mirrors
        // equipment.isActive. saveEquipment reads the same two switches back.
        useCalculatedEngineHrsSwitch!!.isChecked = equipment.isRetired
        useGpsOdometerSwitch!!.isChecked = equipment.isActive
        val serial: String = equipment.serial
        // When the serial starts with AssetRepository.vinPrefix, its first character is dropped
        // before the serial is shown. Other serials are shown unchanged.
        vinEt!!.setText(if (serial.startsWith(AssetRepository.vinPrefix)) equipment.serial.substring(1) else equipment.serial)
        // If the asset's createdMillis equals the vehicle or trailer asset id stored in
        // preferences, the asset type spinner is locked.
        val disable = equipment.createdMillis == userPreferenceUtil.vehicleAssetId || equipment.createdMillis == userPreferenceUtil.trailerAssetId
        assetTypesSpinner!!.isEnabled = !disable
    }
//endregion

    //region Private Methods
    private fun setupAssetTypeSpinner() {
        // This is a copy, so removing User does not touch the enum itself.
        assetTypeList = ArrayList<AssetType>(AssetType.values().toList())
        assetTypeList!!.remove(AssetType.User)
        val assetTypes = ArrayList<String>()
        assetTypeList!!.forEach { assetTypes.add(it.name) }
        val assetTypesAdapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, assetTypes)
        assetTypesSpinner!!.adapter = assetTypesAdapter
        assetTypesSpinner!!.onItemSelectedListener = assetTypeSelectedListener
        // Selects the entry whose name matches the current assetType, which is Vehicle for a new
        // asset.
        assetTypesSpinner!!.setSelection(assetTypes.indexOf(assetType.name))
    }

    private fun setupIftaSpinner() {
        val licensePlateStates = ArrayList<String>()
        val iftaStates = ArrayList<IftaState?>()
        // Index 0 is a "None" entry that maps to a null iftaState. Every later index i maps to
        // IftaState.values()[i-1], so the two lists stay parallel.
        licensePlateStates.add(0, "None")
        iftaStates.add(0, null)
        IftaState.values().forEach {
            licensePlateStates.add("${it.stateName} (${it.name})")
            iftaStates.add(it)
        }
        val iftaStateAdapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, licensePlateStates)
        licensePlateStateSpinner!!.adapter = iftaStateAdapter
        licensePlateStateSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                iftaState = iftaStates[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // When iftaState is null, indexOf(null) finds the "None" entry at index 0.
        licensePlateStateSpinner!!.setSelection(iftaStates.indexOf(iftaState))
    }

    private fun setupRegulationModeSpinner() {
        val regModeAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, RegulationMode.listLabels())
        regModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        regulationModeSpinner!!.adapter = regModeAdapter
        // When editing, equipment must already be set by showEquipment, or the !! throws. A new
        // asset starts on ELD.
        val currentRegMode: RegulationMode = if (changeType == ChangeType.MODIFY_EXITING_EQUIPMENT) equipment!!.regulationMode else RegulationMode.ELD
        // The selection and the listener both map positions through RegulationMode.values(), so
        // listLabels() has to return the labels in that same order.
        regulationModeSpinner!!.setSelection(RegulationMode.values().indexOf(currentRegMode))
        regulationModeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                regulationMode = RegulationMode.values()[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // The mode can be viewed either way, but it can only be changed when the account property
        // allows it.
        regulationModeSpinner!!.isEnabled = accountPropertyUtil.isRegulationModeEditable
    }

    private fun setupGpsSourceSpinner() {
        val gpsSourceAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, GpsSource.listLabels())
        gpsSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        gpsSourceSpinner!!.adapter = gpsSourceAdapter
        // As with the regulation mode, editing needs equipment to be set already. A new asset
        // starts on EITHER_DEVICE, and positions map through GpsSource.values().
        val currentGpsSource: GpsSource = if (changeType == ChangeType.MODIFY_EXITING_EQUIPMENT) equipment!!.gpsSource else GpsSource.EITHER_DEVICE
        gpsSourceSpinner!!.setSelection(GpsSource.values().indexOf(currentGpsSource))
        gpsSourceSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                gpsSource = GpsSource.values()[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun setupVbusDeviceSpinner() {
        val deviceTypes: ArrayList<VbusDeviceInfo>
        // In debug mode every device type is offered; otherwise only the types the account allows
        // are offered.
        deviceTypes = if (devicePrefs.isDebugMode()) {
            VbusDeviceInfo.values().toList() as ArrayList<VbusDeviceInfo>
        } else {
            accountPropertyUtil.allowedVbusDevices as ArrayList<VbusDeviceInfo>
        }
        // Sorts by label with VbusDeviceDisplayComparator.
        Collections.sort(deviceTypes, VbusDeviceDisplayComparator)

        // Outside debug mode, NONE is added after sorting, so it always sits first, at index 0. In
        // debug mode NONE is already in the list and sits wherever its label sorts.
        if (!devicePrefs.isDebugMode() && !deviceTypes.contains(VbusDeviceInfo.NONE)) {
            deviceTypes.add(0, VbusDeviceInfo.NONE)
        }

        vbusDeviceInfoList = ArrayList()
        val vbusDeviceLabelList = ArrayList<String>()
        deviceTypes.forEach {
            vbusDeviceLabelList.add(it.getLabel())
            vbusDeviceInfoList!!.add(it.name)
        }
        val vbusDeviceAdapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, vbusDeviceLabelList)
        vbusDeviceSpinner!!.adapter = vbusDeviceAdapter
        vbusDeviceSpinner!!.onItemSelectedListener = vbusDeviceSelectedListener
        // Selects the entry whose enum name matches the current vbusDevice.
        vbusDeviceSpinner!!.setSelection(vbusDeviceInfoList!!.indexOf(vbusDevice.name))
    }

    private fun addDeviceFields() {
        // Clears the old editors first, so that changing the device replaces its fields instead of
        // adding more.
        additionalDeviceFieldsLL!!.removeAllViews()
        val deviceType: EldDeviceType = vbusDevice.getVbusDevice()
        // A new asset gets a fresh Asset, so the editors start from its values. Editing uses the
        // loaded equipment.
        val asset: IAsset = if (changeType == ChangeType.CREATE_NEW_EQUIPMENT) Asset() else equipment!!
        configParamEditors = deviceType.createConfigParamEditors(activity, asset)
        configParamEditors.forEach {
            additionalDeviceFieldsLL!!.addView(it as View)
            val key: String = it.getEldConfigParam().key
            // Only when creating, the editor keyed by generatedValueKey is seeded with a random
            // 10-character alphanumeric value. Editing keeps the stored value.
            if (changeType == ChangeType.CREATE_NEW_EQUIPMENT && key == EldConfigParam.generatedValueKey) {
                it.setValue(DeviceSessionHelper.randomAlphanumeric(10))
            }
        }
    }

    override fun showDuplicateNameError() {
        // The error dialog opens on top of this one, which stays open so the name can be changed.
        val errorDialog: ErrorDialog = ErrorDialog.newInstance(resources.getString(R.string.st_equipment_already_exist_msg))
        errorDialog.show(fragmentManager, "EquipmentExistsError")
    }
    //endregion

    //region EquipmentContract.View Methods
    override fun onCreateResult(success: Boolean) {
        // On failure the form stays open with its input, so the user can retry from the same
        // values.
        if (success) {
            Toast.makeText(activity, resources.getString(R.string.st_equipment_successfully_added_msg), Toast.LENGTH_LONG).show()
            dismiss()
        } else {
            val errorDialog: ErrorDialog = ErrorDialog.newInstance("Failed to create equipment. Please try again.")
            errorDialog.show(fragmentManager, "EquipmentError")
        }
    }

    override fun onUpdateResult(success: Boolean) {
        if (success) {
            Toast.makeText(activity, resources.getString(R.string.st_equipment_successfully_updated_msg), Toast.LENGTH_LONG).show()
            dismiss()
        } else {
            val errorDialog: ErrorDialog = ErrorDialog.newInstance("Failed to update equipment. Please try again.")
            errorDialog.show(fragmentManager, "EquipmentError")
        }
    }
    //endregion

    //region Private methods
    private fun validateInput(): Boolean {
        // Trimming with it <= ' ' strips spaces and control characters at both ends.
        val equipmentVin: String = vinEt!!.text.toString().trim { it <= ' ' }
        val equipmentName: String = equipmentNameEt!!.text.toString().trim { it <= ' ' }
        var isValid = true
        // The checks run in order and stop at the first failure. For example, an empty name marks
        // only the name field; the VIN and the config params are not checked in that pass.
        when {
            TextUtils.isEmpty(equipmentName) -> {
                // Set error message for equipment name
                equipmentNameEt!!.error = getString(R.string.error_required_name)
                equipmentNameEt!!.setBackgroundResource(R.drawable.edit_text_error_style)
                isValid = false
            }
            // NAME_PATTERN allows 1 to 10 ASCII letters or digits. For example, "Truck12" passes,
            // while "Truck-1" and "ABCDEFGHIJK" (11 characters) fail.
            !isValidName(equipmentName) -> {
                // Set error message for alphanumeric equipment name
                equipmentNameEt!!.error = resources.getString(R.string.st_equipment_name_alphanumeric_error)
                equipmentNameEt!!.setBackgroundResource(R.drawable.edit_text_error_style)
                isValid = false
            }
            else -> // Update background for valid equipment name edit text
            {
                equipmentNameEt!!.setBackgroundResource(R.drawable.edit_text_style)
                when {
                    // Only vehicles need a valid VIN; other types skip this check.
                    assetType === AssetType.Vehicle && !VinValidator.isValidVin(equipmentVin) -> {
                        // Set error message for invalid VIN
                        vinEt!!.error = getString(R.string.error_incorrect_vin)
                        vinEt!!.setBackgroundResource(R.drawable.edit_text_error_style)
                        isValid = false
                    }
                    else -> {
                        // Update background for valid equipment vin
                        vinEt!!.setBackgroundResource(R.drawable.edit_text_style)
                        // The config editors decide the result only when the name and the VIN both
                        // pass.
                        isValid = allConfigParamsValid()
                    }
                }
            }
        }
        return isValid
    }

    /**
     * Returns true when there are no editors, since all() over an empty list is true.
     */
    private fun allConfigParamsValid(): Boolean = configParamEditors.all { it.isValid() }

    /**
     * An empty VIN, a VIN that already starts with the prefix, or a trailer's VIN is returned
     * unchanged. Any other VIN gets AssetRepository.vinPrefix in front of it.
     */
    private fun addVinPrefix(originalVin: String): String =
            if (TextUtils.isEmpty(originalVin) || originalVin.startsWith(AssetRepository.vinPrefix) || assetType === AssetType.Trailer) originalVin else AssetRepository.vinPrefix + originalVin

    private fun saveEquipment() {
        if (validateInput()) {
            val equipmentName: String = equipmentNameEt!!.text.toString().trim { it <= ' ' }
            val licensePlate: String = licensePlateEt!!.text.toString().trim { it <= ' ' }
            // Text that is blank or not a number, such as "abc", becomes an offset of 0.0.
            val odometerOffset: Double = odometerOffsetEt!!.text.toString().toDoubleOrNull() ?: 0.0
            val useEldMainDeviceGps: Boolean = useGpsOdometerSwitch!!.isChecked
            val useEldMainDeviceEngineHours: Boolean = useCalculatedEngineHrsSwitch!!.isChecked
            // The VIN is upper-cased before the prefix is added, so it is stored in upper case.
            val equipmentVin: String = vinEt!!.text.toString().trim { it <= ' ' }.uppercase()
            val equipmentVinWithPrefix: String = addVinPrefix(equipmentVin)
            val configParams: MutableMap<String, String> = buildConfigParams()
            // The offset is converted from the user's units by milesToKilometers. showEquipment
            // converts the stored mileage back from kilometres for display.
            val odometerOffsetMi: Double = DeviceSessionHelper.milesToKilometers(odometerOffset, userPreferenceUtil.odometerUnits)
            when (changeType) {
                // gpsSource and regulationMode are asserted non-null here. iftaState may be null
                // when "None" is selected.
                ChangeType.CREATE_NEW_EQUIPMENT -> addOrEditEquipmentPresenter.createEquipment(
                        assetType,
                        equipmentName,
                        configParams,
                        licensePlate,
                        odometerOffsetMi,
                        gpsSource!!,
                        iftaState,
                        regulationMode!!,
                        useEldMainDeviceGps,
                        useEldMainDeviceEngineHours,
                        equipmentVinWithPrefix,
                        userSession.visibleIds) //Create a new equipment
                ChangeType.MODIFY_EXITING_EQUIPMENT -> addOrEditEquipmentPresenter.updateEquipment(
                        assetType,
                        equipmentId,
                        equipmentName,
                        configParams,
                        licensePlate,
                        odometerOffsetMi,
                        gpsSource!!,
                        iftaState,
                        regulationMode!!,
                        useEldMainDeviceGps,
                        useEldMainDeviceEngineHours,
                        equipmentVinWithPrefix) //Modify existing equipment
                else -> {}
            }
        }
    }

    private fun isValidName(equipmentName: String): Boolean = equipmentName.matches(NAME_PATTERN.toRegex())

    /**
     * Other asset types get an empty map. For a vehicle, the map holds the device name under
     * EldConfigParam.getDevice() plus each editor's key and value. Because it is a HashMap, a
     * later entry with the same key replaces an earlier one.
     */
    private fun buildConfigParams(): MutableMap<String, String> = HashMap<String, String>().also { arrayParam ->
        // Custom config params are supported only for vehicles
        if (assetType === AssetType.Vehicle) {
            arrayParam[EldConfigParam.getDevice()] = vbusDevice.name
            configParamEditors.forEach {
                val configParam: EldConfigParam = it.getEldConfigParam()
                arrayParam[configParam.key] = configParam.value
            }
        }
    }
//endregion

    //region Inner Classes and Objects
    private inner class AssetTypeSelectedListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
            // Positions index assetTypeList, which has no User entry.
            assetType = assetTypeList!![position]
            // Shows or hides the vehicle-only info and odometer sections on every selection, so
            // switching back to Vehicle makes them visible again.
            if (assetType !== AssetType.Vehicle) {
                vehicleAdditionalInfoLL!!.visibility = View.GONE
                odometerOffsetLL!!.visibility = View.GONE
            } else {
                vehicleAdditionalInfoLL!!.visibility = View.VISIBLE
                odometerOffsetLL!!.visibility = View.VISIBLE
            }
        }

        override fun onNothingSelected(parentView: AdapterView<*>) {}
    }

    private inner class VbusDeviceSelectedListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
            // The position is turned back into the enum through the parallel name list. The
            // editors are then rebuilt for the new device.
            vbusDevice = VbusDeviceInfo.valueOf(vbusDeviceInfoList!![position])
            addDeviceFields()
        }

        override fun onNothingSelected(parentView: AdapterView<*>) {}
    }

    /**
     * Saved in the arguments as a Serializable. It tells onCreateDialog which title, which button
     * text and which presenter call to use.
     */
    private enum class ChangeType {
        CREATE_NEW_EQUIPMENT,
        MODIFY_EXITING_EQUIPMENT
    }

    private object VbusDeviceDisplayComparator : Comparator<VbusDeviceInfo> {
        /**
         * Compares labels in plain String order, which is case-sensitive, so for example "Zeta"
         * sorts before "alpha".
         */
        override fun compare(first: VbusDeviceInfo, second: VbusDeviceInfo): Int =
                first.getLabel().compareTo(second.getLabel())
    }
    //endregion

    companion object {
        /**
         * The whole name must be 1 to 10 ASCII letters or digits, because the pattern is anchored
         * at both ends.
         */
        private val NAME_PATTERN: String = "^[0-9a-zA-Z]{1,10}$"
        private val SENTINEL_MIN = -2
        private val SENTINEL_NONE = -1
        private val CHANGE_TYPE_ARG = "changeType"
        private val EQUIPMENT_ID_ARG = "equipmentId"

        /**
         * Uses -1 as the id for a new asset. The id is never read in create mode.
         */
        fun newInstance(): AddOrEditEquipmentDialog =
                createInstance(-1, ChangeType.CREATE_NEW_EQUIPMENT)

        fun newInstanceForEdit(equipmentId: Long): AddOrEditEquipmentDialog =
                createInstance(equipmentId, ChangeType.MODIFY_EXITING_EQUIPMENT)

        fun newInstance(equipmentId: Long): AddOrEditEquipmentDialog = newInstanceForEdit(equipmentId)

        private fun createInstance(equipmentId: Long, changeType: ChangeType?): AddOrEditEquipmentDialog {
            val args = Bundle().also {
                // A null changeType falls back to CREATE_NEW_EQUIPMENT.
                it.putSerializable(CHANGE_TYPE_ARG, changeType ?: ChangeType.CREATE_NEW_EQUIPMENT)
                it.putLong(EQUIPMENT_ID_ARG, equipmentId)
            }
            return AddOrEditEquipmentDialog().also {
                it.arguments = args
                // The instance is retained across configuration changes. onDestroyView clears the
                // dismiss message for this case.
                it.retainInstance = true
            }
        }
    }
}
