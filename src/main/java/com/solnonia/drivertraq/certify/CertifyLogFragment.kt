/*
 * Runs certification of one day's log as a chain of dialogs and activity results, each matched by
 * a request code in onActivityResult. certifyLog checks connectivity (old SDKs only) and
 * compliance, and may first offer to go off duty. It then shows the certify confirmation. On
 * agreement it uses the stored signature or captures a new one, and asks a retained
 * PdfDriverTraqFragment to generate the PDF. onGenerated writes duty totals into the daily, saves
 * it and reports success; closing the success dialog publishes the certification and offers to
 * email the log. editDate is the shared state every step reads, so it must be set before
 * certifyLog runs.
 */
package com.solnonia.drivertraq.certify

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.GoOffDutyDialog
import com.solnonia.format.DutyTimeCalculator
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.EventType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ActionDialog
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.event.manual.OffDutyEvent
import com.solnonia.vtlib.events.VbusDataEvent as VbusChangedEvent
import com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment
import com.solnonia.vtlib.signature.SignatureActivity
import com.solnonia.vtlib.signature.SignatureChangeFragment
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceSessionHelper
import com.solnonia.vtlib.util.HosHistoryUtils
import com.solnonia.vtlib.util.NetworkHelper
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * Fragment for certifying a log, will display a confirmation dialog
 */
class CertifyLogFragment : BaseFragment(), PdfDriverTraqFragment.Listener {

    private lateinit var driverDailyUtil: DailyLogManager

    /**
     * Filled from newInstance arguments, saved state or setEditDate; later steps dereference it
     * with !!, so it must be non-null by the time certifyLog or any result arrives.
     */
    private var editDate: LocalDate? = null
    private lateinit var networkUtils: NetworkHelper
    private var pdfFragment: PdfDriverTraqFragment? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The retained instance keeps editDate and pdfFragment across activity recreation;
        // onAttach runs again on reattach and looks up the PDF fragment afresh.
        retainInstance = true

        val fm = fragmentManager
        pdfFragment = fm.findFragmentByTag(PDF_FRAGMENT_TAG) as? PdfDriverTraqFragment

        // An existing PDF fragment is reused only while it still has a target; otherwise a new one
        // is created and tied to this fragment before being added under the tag.
        if (pdfFragment == null || pdfFragment?.targetFragment == null) {
            pdfFragment = PdfDriverTraqFragment.newInstance(PdfDriverTraqFragment.GenerationType.CERTIFYING_LOG)
            pdfFragment?.setTargetFragment(this, 0)
            pdfFragment?.onAppComponentReady(this)
            fm.beginTransaction().add(pdfFragment, PDF_FRAGMENT_TAG).commit()
        }

        driverDailyUtil = appComponent.driverDailyUtil
        networkUtils = appComponent.networkUtils
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes priority, because onActivityCreated reads the arguments only while
        // editDate is still null.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_EDIT_DATE)) {
            editDate = savedInstanceState.getSerializable(ARG_EDIT_DATE) as LocalDate
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (editDate == null) {
            editDate = arguments.getSerializable(ARG_EDIT_DATE) as LocalDate
        }
    }

    fun certifyLog() {
        val daily = hosAlgorithm.getDailyForDate(editDate!!)

        // Below SDK 19 a network connection is required; on newer versions certification continues
        // offline.
        if (Build.VERSION.SDK_INT < 19) {
            if (!networkUtils.isNetworkConnected()) {
                ActionDialog.newInstance(
                        getString(R.string.error_connectivity_title),
                        getString(R.string.error_connectivity),
                        null, null
                ).show(fragmentManager, tag)
                return
            }
        }

        // A log that fails the compliance check cannot be certified, and the flow stops here.
        if (!DailyLogManager.isCompliantBefore(userSession, editDate!!)) {
            ActionDialog.newInstance(getString(R.string.error_connot_certify_log_title),
                getString(R.string.error_connot_certify_log_message),
                getString(R.string.ok),
                null
            ).show(activity.fragmentManager, null)
            return
        }
        // Example: last event on duty and the daily complete shows the off-duty prompt; last event
        // off duty, not break exempt, goes straight to the certify dialog. An incomplete daily
        // also skips the prompt.
        if ((hosAlgorithm.lastHos.eventType != EventType.OffDuty || HosHistoryUtils.instance.isBreakExempt(hosAlgorithm)) && daily.isComplete) {
            GoOffDutyDialog.newInstance().apply {
                setTargetFragment(this@CertifyLogFragment, offDutyRequest)
            }.show(activity.fragmentManager, "ConfirmOffDuty")
            return
        }
        showCertifyDialog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(ARG_EDIT_DATE, editDate)
    }

    /**
     * Send the date of the log to the PDF fragment for generation
     */
    private fun sendLogsToPdf() {
        val dates = listOf(editDate!!)
        // With no PDF fragment attached, generation is silently skipped.
        val fragment = pdfFragment ?: return
        fragment.startGeneration(ArrayList(dates))
    }

    /**
     * Called by the PDF fragment when the PDF generation process completes.
     */
    override fun onGenerated(resultCode: Int, pdfToken: String, editDate: LocalDate) {
        // Only RESULT_OK updates the daily; any other code leaves it unchanged and shows nothing.
        if (resultCode == Activity.RESULT_OK) {
            val daily = hosAlgorithm.getDailyForDate(editDate)

            val beginTime = daily.endTime
            // The calculation window starts at the daily's end time and runs one day minus 1 past
            // it.
            val endTime = beginTime.plusDays(1).minus(1)
            val dutyTimeCalculator = DutyTimeCalculator(hosAlgorithm.hosList, beginTime, endTime, false)
            val dt = DateTime.now()

            // The daily is flagged certified, the PDF token is stored in ruleSet and the current
            // time in startDateTime, and the calculator's totals are copied in before saving.
            daily.isCertified = true
            daily.ruleSet = pdfToken
            daily.startDateTime = dt
            daily.driveTime = dutyTimeCalculator.driveTime
            daily.dutyTime = dutyTimeCalculator.onDutyTime
            daily.offDutyTime = dutyTimeCalculator.offDutyTime
            daily.sleeperTime = dutyTimeCalculator.sleepTime
            daily.restBreakTime = dutyTimeCalculator.waitingAtWellSiteTime

            driverDailyUtil.saveDaily(userSession, daily)
            showCertifySuccess()
        }
    }

    /**
     * Called if the PDF generation fails
     */
    override fun onError(errorMessage: String) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == offDutyRequest) { // Confirm Off duty
           if (resultCode == Activity.RESULT_OK) {
                // Requires a sticky vehicle-bus event to have been posted already; the !! throws
                // if none exists.
                val event = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java)!!.vbusData
                OffDutyEvent(userSession, event, DateTime.now()).recordEvent()
                // After the off-duty event is recorded, the flow continues to the certify
                // confirmation.
                showCertifyDialog()
                Toast.makeText(activity, getString(R.string.status_changed_to_off_duty), Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == certifyDialogRequest) { // Confirm certify
            if (resultCode == Activity.RESULT_OK) {
                // A decodable stored signature skips the capture activity and starts PDF
                // generation directly.
                if (DeviceSessionHelper.decodeSignature(userPreferences.eldVersion) != null) {
                    sendLogsToPdf()
                } else {
                    startActivityForResult(Intent(activity, SignatureActivity::class.java), signatureRequest)
                }
            }
        } else if (requestCode == signatureRequest) { // Signature result
            if (resultCode == Activity.RESULT_OK) {
                // The captured signature comes back as a Base64 string in the result extras and is
                // saved to preferences before generation starts.
                val signatureBase64 = data!!.extras.getString(SignatureChangeFragment.signatureResultKey)
                userPreferences.driverSignature = signatureBase64
                sendLogsToPdf()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activity, getString(R.string.no_signature_found), Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == successRequest) { // Success dialog closed
            // This runs whatever button closed the success dialog; the daily is fetched again so
            // the publisher sees the saved, certified state.
            val daily = hosAlgorithm.getDailyForDate(editDate!!)
            appComponent.integrationPointsPublisher.sendLogsCertified(daily)
            ConfirmDialog.newInstance(getString(R.string.log_report),
                getString(R.string.email_the_certified_logs_now),
                getString(R.string.yes),
                getString(R.string.no),
                null
            ).apply {
                setTargetFragment(this@CertifyLogFragment, emailRequest)
            }.show(activity.fragmentManager, null)
        } else if (requestCode == emailRequest) {
            if (resultCode == Activity.RESULT_OK) {
                val dailies = ArrayList<IDriverDaily>()
                dailies.add(hosAlgorithm.getDailyForDate(editDate!!))
                driverDailyUtil.emailDailyLogs(userPreferences, dailies)
            }
        }
    }

    /**
     * Show an alert dialog to certify the log
     */
    private fun showCertifyDialog() {
        val dialog = ConfirmDialog.newInstance(
            getString(R.string.certify_log),
            getString(R.string.certification_message),
            getString(R.string.agree),
            getString(R.string.not_ready),
            null
        )

        dialog.setTargetFragment(this, certifyDialogRequest)
        dialog.show(activity.fragmentManager, "CertifyLogDialog")
    }

    /**
     * Show a message dialog for success
     */
    private fun showCertifySuccess() {
        // When not resumed, only a toast is shown, so successRequest never arrives and neither the
        // publish step nor the email offer happens.
        if (this.isResumed) {
            val dialog = ActionDialog.newInstance(
                getString(R.string.certify_log_success_message), null, getString(R.string.ok), null)
            dialog.setTargetFragment(this, successRequest)
            dialog.show(activity.fragmentManager, null)
        } else {
            // The application context is used here because the fragment may not be in the
            // foreground.
            Toast.makeText(appContext, getString(R.string.certify_log_success_message), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Overrides the date from the arguments; if called before onActivityCreated, the argument
     * value is then ignored.
     */
    fun setEditDate(editDate: LocalDate) {
        this.editDate = editDate
    }

    companion object {

        private const val ARG_EDIT_DATE = "editDate"
        private const val PDF_FRAGMENT_TAG = "pdfDriverTraqFragment"

        /**
         * Request codes that tell apart the results routed to onActivityResult; as companion
         * fields they are shared by all instances.
         */
        private var certifyDialogRequest = 1
        private var emailRequest = 2
        private var offDutyRequest = 3
        private var successRequest = 4
        private var signatureRequest = 5

        /**
         * The date goes into the arguments so that onActivityCreated can read it when no saved
         * state exists.
         */
        fun newInstance(editDate: LocalDate): CertifyLogFragment {

            val fragment = CertifyLogFragment()
            val args = Bundle()
            args.putSerializable(ARG_EDIT_DATE, editDate)
            fragment.arguments = args
            return fragment
        }
    }
}
