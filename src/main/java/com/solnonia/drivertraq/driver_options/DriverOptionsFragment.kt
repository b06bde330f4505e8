/*
 * Builds the driver options screen from an account-configured set of buttons and routes each tap
 * to a dialog, an activity or a log action. onCreate caches the log manager, sync helper and
 * regulation mode. onCreateView loads the button configuration for the current orientation and
 * binds it to views found by tag, and a content observer registered between onResume and onPause
 * rebinds them when account properties change. onClick looks up the tapped view's tag in that same
 * configuration to pick an action. Dialogs that reply are given this fragment as target with a
 * request code, and onActivityResult handles their results.
 */
package com.solnonia.drivertraq.driver_options

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.solnonia.drivertraq.certify.RapidClickGuard
import com.solnonia.drivertraq.dialogs.AddExceptionDialog
import com.solnonia.drivertraq.dialogs.AddRemarkDialog
import com.solnonia.drivertraq.dialogs.ChooseDriverDialog
import com.solnonia.drivertraq.dialogs.GainTimeDialog
import com.solnonia.drivertraq.dialogs.HosRecapDialog
import com.solnonia.drivertraq.dialogs.ShippingDocsDialog
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog
import com.solnonia.drivertraq.dialogs.TimeRemainingClocksDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.driver_documents.DriverDocumentListActivity
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity
import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity
import com.solnonia.drivertraq.logreview.RoadsideInspectionStartActivity
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.dialogs.ActionDialog
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.MenuConfig
import com.solnonia.vtlib.util.MenuConfig.MenuAction
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * Implements SwitchEquipmentDialog.ManageClickListener so the equipment dialog, whose target is
 * this fragment, can open the equipment screen through onManageClicked.
 */
open class DriverOptionsFragment : BaseFragment(), View.OnClickListener,
		SwitchEquipmentDialog.ManageClickListener {

	companion object {
		/**
		 * Intent extra keys under which the shipping docs result carries the manifest number and
		 * shipper commodity; onActivityResult reads both.
		 */
		val DRIVER_MANIFEST_NO = "manifestNumber"
		val DRIVER_SHIPPER_COMMODITY = "shipperCommodity"
		/** The two keys as Java callers read them (getDriverManifestNo, getDriverShipperCommodity). */
		val driverManifestNo get() = DRIVER_MANIFEST_NO
		val driverShipperCommodity get() = DRIVER_SHIPPER_COMMODITY
		/**
		 * Request codes tie each targeted dialog's result to one branch of onActivityResult, so
		 * they must stay distinct; the equipment dialog uses 0, which matches no branch.
		 */
		private val REQUEST_CODE_SHIPPING_DOCS = 1
		private val REQUEST_CODE_ADD_EXCEPTION = 2
		private val REQUEST_CODE_ADD_REMARKS = 3
		private val REQUEST_CODE_CONFIRM_SEND_LOGS = 4

		/**
		 * retainInstance keeps this fragment and its cached fields across activity recreation,
		 * such as on rotation.
		 */
		fun newInstance(): DriverOptionsFragment {
			val f = DriverOptionsFragment()
			f.retainInstance = true
			return f
		}
	}

	private lateinit var driverDailyUtil: DailyLogManager
	private lateinit var syncHelper: SyncRequestManager
	private lateinit var hosConfiguredButtons: MenuConfig
	private lateinit var regulationMode: RegulationMode

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		driverDailyUtil = appComponent.driverDailyUtil
		val asset = appState.currentAsset
		// With no current asset the screen behaves as ELD, so data transfer shows its configured
		// label and opens the transfer dialog.
		regulationMode = asset?.regulationMode ?: RegulationMode.ELD
		syncHelper = appComponent.syncHelper
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.driver_options_fragment, container, false)

		// The button set depends on orientation, so it is reloaded each time the view is created;
		// it must be assigned before bindButtons and before any click, since onClick reads it.
		hosConfiguredButtons = accountPropertyUtil.getConfiguredButtons(
				appContext.resources.configuration.orientation)
		bindButtons(view)

		return view
	}

	// Rebuilds the buttons when the account properties change
	private val observer = object : ContentObserver(Handler()) {

		// Forwards to the two-argument callback with the logged-in user URI; the rebuild below
		// runs only when the URI equals the account property URI.
		override fun onChange(selfChange: Boolean) {
			onChange(selfChange, VtContract.DbLoggedInUser.LOGGED_IN_USER_CONTENT_URI)
		}

		override fun onChange(selfChange: Boolean, uri: Uri) {
			// bindButtons ignores a null view, so a change arriving after the view is gone only
			// refreshes the stored configuration.
			if (uri == VtContract.AccountProperty2.CONTENT_URI) {
				hosConfiguredButtons = accountPropertyUtil.getConfiguredButtons(
					appContext.resources.configuration.orientation)
				bindButtons(view)
			}
		}
	}

	/**
	 * For each configured entry, finds the view whose tag equals the entry key. If the entry has
	 * no action or is hidden by account settings, the button is blanked and disabled. Otherwise
	 * its label, enabled state and click listener are set. Keys with no matching view are skipped.
	 */
	private fun bindButtons(rootView: View?) {
		if(rootView != null)
		{
			val currentView = rootView
			val buttons = hosConfiguredButtons.driverOptionButtons
			val entries = buttons.allButtons.entries
			for ((key, buttonTag) in entries) {
				val btn: Button? = currentView.findViewWithTag(key)
				if (btn != null) {
					val action = buttonTag.type
					if (action == null || !isButtonVisible(action)) {
						btn.text = ""
						btn.isEnabled = false
					} else {
						// DATA_TRANSFER under AOBRD gets the email logs label because onClick then
						// emails certified logs instead of opening the transfer dialog; every
						// other case uses the configured label.
						val btnLabel: String = if (action == MenuAction.DATA_TRANSFER) {
							if(RegulationMode.AOBRD === regulationMode){
								appContext.getString(R.string.ri_email_logs_btn)
							}else{
								buttonTag.getLabel(appContext)
							}
						} else {
							buttonTag.getLabel(appContext)
						}

						// Enabled state is separate from visibility: the co-driver buttons keep
						// their label but are disabled when team driving is off.
						btn.isEnabled = isButtonEnabled(action)
						btn.text = btnLabel
						btn.setOnClickListener(this@DriverOptionsFragment)
					}

				}
			}
		}
	}

	private fun isButtonEnabled(action: MenuAction): Boolean {
		return when (action) {
			MenuAction.LOGON_CODRIVER -> accountPropertyUtil.isTeamDrivingEnabled
			MenuAction.SWITCH_CODRIVER -> accountPropertyUtil.isTeamDrivingEnabled
			else -> true
		}
	}

	/**
	 * Only documents and DVIR can be hidden; every other action with a type is shown.
	 */
	private fun isButtonVisible(action: MenuAction): Boolean {
		return when (action) {
			MenuAction.DOCUMENT -> accountPropertyUtil.areDocumentsShown()
			MenuAction.DVIR -> accountPropertyUtil.isDvirEnabled()
		else -> true
		}
	}

	/**
	 * The observer is active only while resumed, so property changes made while paused are not
	 * applied until another change arrives or the view is created again.
	 */
	override fun onResume() {
		super.onResume()
		appContext.contentResolver.registerContentObserver(VtContract.AccountProperty2.CONTENT_URI,
				false, observer)
	}

	override fun onPause() {
		super.onPause()
		appContext.contentResolver.unregisterContentObserver(observer)
	}

	override fun onClick(v: View) {
		// Ignores the tap when RapidClickGuard reports a rapid click, before any lookup or
		// navigation runs.
		if (RapidClickGuard.INSTANCE.isRapidClick) return

		// The view's tag is the configuration key bound in bindButtons; a key missing from the
		// configuration ends the click with nothing shown.
		val configTag = hosConfiguredButtons.driverOptionButtons.getItem(
				v.tag as String) ?: return

		val hosAlgo = hosAlgorithm

		val now = DateTime.now()
		// today is the HOS date for the current moment, which the edit actions below pass to
		// isDateEditable.
		val today = hosAlgo.getLocalDate(now)

		val type = configTag.type
		if (type != null)
			when (type) {
				MenuAction.DATA_TRANSFER -> {
					if(regulationMode === RegulationMode.AOBRD){
						emailDriverLogs()
					}else{
						TransferDataDialog.newInstance().show(activity.fragmentManager, "TransferDataDialog")
					}

				}
				MenuAction.DOCUMENT -> startActivity(
					Intent(activity, DriverDocumentListActivity::class.java)
				)
				MenuAction.DVIR -> openDvir()
				MenuAction.EXCEPTION -> {
					// Exception, remark and shipping docs open only when today's daily is not off
					// duty; otherwise isDateEditable shows the uncertify dialog in their place.
					if (isDateEditable(today)) {
						val tsExceptionDialog = AddExceptionDialog.newInstance(
								getString(R.string.add_exception), today)
						tsExceptionDialog.setTargetFragment(this, REQUEST_CODE_ADD_EXCEPTION)
						tsExceptionDialog.show(activity.fragmentManager, "AddException")
					}

				}
				MenuAction.GAIN_TIME -> {
					GainTimeDialog.newInstance().show(activity.fragmentManager, "GainTime")
				}
				// Inside the drawer activity the logs open in place; from any other host a
				// separate logs activity starts.
				MenuAction.LOGS -> {
					if(activity is MainActivityDrawer){
						(activity as MainActivityDrawer).openLogs()
					}else{
						startActivity(
							Intent(activity, DriverLogsCardActivity::class.java)
						)
					}
				}
				MenuAction.LOGON_CODRIVER -> {
					val addCoIntent = Intent(activity, StartMainActivity::class.java)
					val addAccountBundle = Bundle()
					addAccountBundle.putBoolean("is_add_account", true)
					addCoIntent.putExtras(addAccountBundle)
					startActivity(addCoIntent)
				}
				MenuAction.OPTIONS -> {
					val openOptionsIntent = Intent(activity, DriverOptionActivity::class.java)
					startActivity(openOptionsIntent)
				}
				MenuAction.RECAP -> {
					HosRecapDialog.newInstance().show(activity.fragmentManager, "CycleRecapDialog")
				}
				MenuAction.REMARK -> {
					if (isDateEditable(today)) {
						val addRemarkDialog = AddRemarkDialog.newInstance()
						addRemarkDialog.setTargetFragment(this, REQUEST_CODE_ADD_REMARKS)
						addRemarkDialog.show(activity.fragmentManager, "AddRemarks")
					}
				}
				// Finishing the host activity returns to the screen that started it.
				MenuAction.RETURN_TO_HOS -> activity.finish()
				MenuAction.ROADSIDE_INSPECTION -> {
					val roadsideInspectionStartIntent = Intent(activity,
							RoadsideInspectionStartActivity::class.java)
					startActivity(roadsideInspectionStartIntent)
				}
				MenuAction.SHIFT_CYCLE -> showTimeRemainingClocks()
				MenuAction.SHIPPING_DOCS -> {
					if (isDateEditable(today)) {
						val shippingDocsDialog = ShippingDocsDialog.newInstance(
								getString(R.string.enter_shipping_docs))
						shippingDocsDialog.setTargetFragment(this, REQUEST_CODE_SHIPPING_DOCS)
						shippingDocsDialog.show(activity.fragmentManager, "EnterShipmentID")
					}
				}
				MenuAction.SWITCH_CODRIVER -> switchDriver()
				MenuAction.EQUIPMENT -> {
					// The manage button of this dialog reaches onManageClicked through the target
					// set next; request code 0 means onActivityResult handles no result for it.
					val switchTruckDialog = SwitchEquipmentDialog.newInstance(true, null,
							true, SwitchEquipmentDialog.DialogMode.SWITCH)
					switchTruckDialog.setTargetFragment(this, 0)
					switchTruckDialog.show(fragmentManager, "switchTruckDialogFragment")
				}
			}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Today's daily is loaded for every result, though only the shipping docs branch uses it.
		val hosAlgo = hosAlgorithm
		val now = DateTime.now()
		val daily = hosAlgo.getDailyAt(now)

		when (requestCode) {
			REQUEST_CODE_ADD_EXCEPTION -> if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(activity,
						getString(R.string.alert_exception_saved), Toast.LENGTH_LONG).show()
			}
			REQUEST_CODE_ADD_REMARKS -> if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(activity,
						getString(R.string.alert_remark_added), Toast.LENGTH_LONG).show()
			}
			REQUEST_CODE_CONFIRM_SEND_LOGS -> if (resultCode == Activity.RESULT_OK) {
				// certifiedDailyLogs is rebuilt here, so the logs emailed are those found at
				// confirm time, not necessarily the count the dialog showed.
				driverDailyUtil.emailDailyLogs(userPreferences, certifiedDailyLogs)
			}
			REQUEST_CODE_SHIPPING_DOCS -> if (resultCode == Activity.RESULT_OK) {
				// Stores manifest and commodity in preferences and on today's daily as place and
				// label, saves the daily, requests an incremental sync, then copies the shipping
				// info into each other logged-in session.
				val manifestNo = data!!.getStringExtra(DRIVER_MANIFEST_NO)
				val shipperCommodity = data.getStringExtra(DRIVER_SHIPPER_COMMODITY)
				userPreferences.shipmentDocsManifest = manifestNo
				userPreferences.shippingDocsShipperCommodity = shipperCommodity
				daily.place = manifestNo
				daily.labelText = shipperCommodity
				driverDailyUtil.saveDaily(userSession, daily)
				syncHelper.requestSync(RequestType.INCREMENTAL_SYNC, userSession)

				for (coDriverSession in userSession.otherSessions) {
					driverDailyUtil.shareShippingInfo(coDriverSession, daily)
				}

				Toast.makeText(activity,
						getString(R.string.alert_shipping_docs_saved), Toast.LENGTH_LONG).show()
			}
			else -> super.onActivityResult(requestCode, resultCode, data)
		}
	}

	/**
	 * Used under AOBRD in place of data transfer. With logs, a confirm dialog shows their count
	 * and its OK result reaches onActivityResult under REQUEST_CODE_CONFIRM_SEND_LOGS; with none,
	 * an information dialog is shown and nothing is sent.
	 */
	private fun emailDriverLogs() {
		if (certifiedDailyLogs.isNotEmpty()) {
			// certifiedDailyLogs is recomputed on every read, so the emptiness check and the count
			// each walk the log days.
			val message = String.format(
					getString(R.string.warning_email_driver_logs_message),
					certifiedDailyLogs.size)

			val confirmDialog = ConfirmDialog.newInstance(
					getString(R.string.warning_email_driver_logs_title),
					message,
					getString(R.string.proceed),
					getString(R.string.cancel),
					null)

			confirmDialog.setTargetFragment(this, REQUEST_CODE_CONFIRM_SEND_LOGS)
			confirmDialog.show(fragmentManager, "ConfirmationDialog")
		} else {
			ActionDialog.newInstance(
					getString(R.string.error_no_certified_logs_title),
					getString(R.string.error_no_certified_logs_message),
					null,
					null).show(fragmentManager, tag)
		}
	}

	private fun switchDriver() {
		val sessions = appState.userSessions

		val fragManager = activity.fragmentManager
		// Switching needs at least two logged-in sessions; with one or none the driver sees an
		// error dialog instead.
		if (sessions.size > 1) {
			ChooseDriverDialog.newInstance().show(
				fragManager, "SwitchDriver")
		} else {
			val switchAlert = ActionDialog.newInstance(
					getString(R.string.error_single_driver_cant_switch),
					null,
					null,
					null)
			switchAlert.show(fragManager, null)
		}

	}

	/**
	 * Returns false and shows the uncertify dialog for that date when its daily is off duty, so
	 * callers only check the result; true lets the caller open its edit dialog.
	 */
	private fun isDateEditable(date: LocalDate): Boolean {
		val hosAlgo = hosAlgorithm
		val isDriverOffDuty = hosAlgo.getDailyForDate(date).isOffDuty
		if (isDriverOffDuty) UncertifyLogDialog.newInstance(date).show(
			activity.fragmentManager, "ConfirmUncertifyDialog")

		return !isDriverOffDuty
	}

	override fun onManageClicked(dialog: DialogFragment) {
		startActivity(Intent(activity, EquipmentActivity::class.java))
	}

	private fun openDvir() {
		// Checks the daily at this moment rather than onClick's date; an off-duty log gets the
		// uncertify dialog for today instead of the DVIR form picker.
		if (hosAlgorithm.getDailyAt(DateTime.now()).isOffDuty) {
			showConfirmUncertifyDialog()
		} else {
			startActivity(Intent(activity, SelectDvirFormActivity::class.java))

		}
	}

	private fun showTimeRemainingClocks() {
		val timeRemaining = TimeRemainingClocksDialog.newInstance(false)
		timeRemaining.show(activity.fragmentManager, "TimeRemainingClocks")
	}

	private fun showConfirmUncertifyDialog() {
		val algorithm = hosAlgorithm
		val headsToday = UncertifyLogDialog.newInstance(algorithm.getLocalDate(DateTime.now()))
		headsToday.show(activity.fragmentManager, "ConfirmUncertifyDialog")
	}

	/**
	 * Collects dailies from today back through dayCount days, keeping those whose isOffDuty is
	 * true, newest first. dayCount is the larger of the regulation day count for today and country
	 * and the account's logDays.
	 */
	private val certifiedDailyLogs: List<IDriverDaily>
		get() {
			val certifiedLogs = ArrayList<IDriverDaily>()

			val hosAlgo = hosAlgorithm

			val nowDate = hosAlgo.getLocalDate(DateTime.now())
			val today = hosAlgo.getDailyForDate(nowDate)
			val logDays = DailyLogManager.getLogDayCount(today, userPreferences.country)
			val dayCount = Math.max(logDays, accountPropertyUtil.logDays)

			// The range is inclusive, so dayCount + 1 dates are checked; with 7 and 8, dates today
			// minus 0 through 8 give nine days.
			for (i in 0..dayCount) {
				val date = nowDate.minusDays(i)
				val daily = hosAlgo.getDailyForDate(date)
				if (daily.isOffDuty) {
					certifiedLogs.add(daily)
				}
			}

			return certifiedLogs
		}

}
