/*
 * Shows a dialog for entering a vehicle's odometer, prefilled from its stored asset status
 * converted from kilometres into the user's unit. On OK the typed value is converted back to an
 * asset-relative reading, stamped with the time and last location, saved to the asset status table
 * and pushed into app state. The result then goes to one receiver: the set listener, else the
 * target fragment, else an activity implementing the listener. Create it with newInstance, since
 * onCreateDialog reads the vehicle from its arguments.
 */
package com.solnonia.vtlib.dialogs.device

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import com.solnonia.drivertraq.dialogs.SessionDialogFragment
import com.solnonia.model.IAsset
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.impl.AssetStatus
import com.solnonia.vtlib.provider.adapters.AssetStatusTable
import com.solnonia.vtlib.util.DailyLogCalculator
import com.solnonia.vtlib.util.DeviceSessionHelper
import org.joda.time.DateTime
import java.util.Locale

class VbusOdometerInputDialog : SessionDialogFragment(), DialogInterface.OnClickListener {
	private lateinit var odometerValueEt: EditText
	private lateinit var selectedVehicle: IAsset
	private lateinit var odometerUnit: OdometerUnits
	private lateinit var assetStatusDbHelper: AssetStatusTable
	/**
	 * Null when app state holds no status for the vehicle; saveOdometer then creates one keyed by
	 * the vehicle's createdMillis.
	 */
	private var assetStatus: AssetStatus? = null
	private var listener: VbusOdometerInputDialogListener? = null

	fun setListener(listener: VbusOdometerInputDialogListener) {
		this.listener = listener
	}

	interface VbusOdometerInputDialogListener {
		fun onOdometerConfirmed(dlg: DialogFragment)
		fun onOdometerCancelled(dlg: DialogFragment)
	}

	override
	fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		selectedVehicle = arguments.getSerializable(ARG_SELECTED_VEHICLE) as IAsset

		// Looked up by createdMillis, the same key saveOdometer writes as vehicleAssetId.
		assetStatus = appState.getAssetStatus(selectedVehicle.createdMillis)
		assetStatusDbHelper = appComponent.assetStatusDbHelper

		odometerUnit = userPreferenceUtil.odometerUnits

		val activity = activity
		val inflater = activity.layoutInflater
		val rootView = inflater.inflate(R.layout.dialog_vbus_odometer_input, null)
		odometerValueEt = rootView.findViewById(R.id.odometerValueEt)

		val context = appContext
		// Without a stored status the field starts empty and the unit label keeps its layout
		// default.
		if (assetStatus != null) {
			val odometerKm = DeviceSessionHelper.convertOdometer(
				DailyLogCalculator.INSTANCE.currentOdometer(context, assetStatus!!.totalOdometerKm),
				OdometerUnits.KILOMETERS, odometerUnit)
			// The format rounds to a whole number in the device locale, e.g. 12345.6 shows as
			// 12346.
			odometerValueEt.setText(
				String.format(Locale.getDefault(),
					"%.0f", odometerKm))
			rootView.findViewById<TextView>(R.id.odometerUnitTv).text = odometerUnit.label
		}

		// Returning the generated dialog
		return AlertDialog.Builder(activity)
				.setTitle(context.resources.getString(R.string.vbus_odometer_input_title))
				.setNegativeButton(R.string.cancel, this)
				.setPositiveButton(R.string.ok, this)
				.setView(rootView)
				.create()
	}

	override fun onClick(dialog: DialogInterface, which: Int) {
		when (which) {
			DialogInterface.BUTTON_NEGATIVE -> {
				if (listener != null)
					listener!!.onOdometerCancelled(this)
				else if (targetFragment != null)
					// The button constant is passed as the result code (-2 here, -1 for OK), so
					// the target tells cancel from confirm by it.
					targetFragment!!.onActivityResult(targetRequestCode, which, Intent())
				else if (activity is VbusOdometerInputDialogListener)
					(activity as VbusOdometerInputDialogListener).onOdometerCancelled(this)
			}

			DialogInterface.BUTTON_POSITIVE -> {
				// Saved before notifying, so the receiver already sees the updated app state.
				saveOdometer()

				if (listener != null)
					listener!!.onOdometerConfirmed(this)
				else if (targetFragment != null)
					targetFragment!!.onActivityResult(targetRequestCode, which, Intent())
				else if (activity is VbusOdometerInputDialogListener)
					(activity as VbusOdometerInputDialogListener).onOdometerConfirmed(this)
			}
		}
		// Runs after either button; the dialog is not cancelable, so these buttons are the only
		// way to close it.
		dialog.cancel()
	}

	override fun onDestroyView() {
		if (dialog != null && retainInstance)
			// Keep the retained dialog from being dismissed when its view is destroyed
			dialog.setDismissMessage(null)

		super.onDestroyView()
	}

	private fun saveOdometer() {
		if (assetStatus == null) {
			assetStatus = AssetStatus()
			assetStatus?.vehicleAssetId = selectedVehicle.createdMillis
		}

		val odometerText = odometerValueEt.text.toString()
		val context = appContext
		// Nothing is saved for an inactive vehicle or blank input; text that does not parse as a
		// number is saved as 0.
		if (selectedVehicle.isActive && !TextUtils.isEmpty(odometerText)) {
			val odometerKm = DailyLogCalculator.INSTANCE.toAssetRelativeOdometer(context, odometerText.toDoubleOrNull() ?: .0, odometerUnit)
			val loc = appState.lastLocation
			if (assetStatus != null) {
				assetStatus!!.eventTime = DateTime.now()
				assetStatus!!.latitude = loc.latitude
				assetStatus!!.longitude = loc.longitude
				assetStatus!!.totalOdometerKm = odometerKm
			}

			assetStatusDbHelper.save(assetStatus)
			val mas = assetStatus!!
			appState.updateAssetStatus(mas)
		}
	}

	companion object {
		private val ARG_SELECTED_VEHICLE = "ARG_SELECTED_VEHICLE"

		fun newInstance(selectedVehicle: IAsset): VbusOdometerInputDialog {
			val dialog = VbusOdometerInputDialog()

			val args = Bundle()
			args.putSerializable(ARG_SELECTED_VEHICLE, selectedVehicle)
			dialog.arguments = args
			// Retained across configuration changes, which is why onDestroyView clears the dismiss
			// message.
			dialog.retainInstance = true
			dialog.isCancelable = false
			return dialog
		}
	}
}
