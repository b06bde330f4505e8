package com.solnonia.vtlib.activities

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java8.util.StringJoiner
import java8.util.Optional
import com.google.firebase.crash.FirebaseCrash
import com.solnonia.model.IDriverDaily
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.SessionManager
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.exception.ObjectNotFoundException
import com.solnonia.vtlib.exception.ReportException
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.network.OkHttpHelper
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter
import com.solnonia.vtlib.provider.contract.DvirProvider
import com.solnonia.vtlib.util.DateParser
import com.solnonia.vtlib.util.EmailUtils
import com.solnonia.vtlib.util.FileUtils
import java.io.File
import java.util.concurrent.Callable
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SendEmailActivityDialog : AppCompatActivity() {

    class SendError(val errorMessage: String)

    companion object {
        private val TAG = SendEmailActivityDialog::class.java.simpleName
    }

    private lateinit var emailSendTo: String

    private lateinit var dialog: AlertDialog
    private lateinit var emailAddressET:TextView
    private lateinit var dialogActivityLayoutInflater: LayoutInflater

    private lateinit var devicePrefs: AppPreferences
    private lateinit var appState: SessionManager
    private lateinit var userPrefs: IUserPreferenceUtil
    private lateinit var driverDailyDbHelper: DriverDailyAdapter
    private lateinit var dvirDbHelper: DvirProvider
    private lateinit var emailUtil: EmailUtils
    private lateinit var okHttpHelper: OkHttpHelper

    private lateinit var driverDailyIds: LongArray
    private var dvirId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {

        // Obtain injected components
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        // The window feature must be requested before any content is attached, so that call comes
        // before super.onCreate.
        super.onCreate(savedInstanceState)
        val appComponent = VtApplication.instance.appComponent
        appState = appComponent.applicationState
        devicePrefs = appComponent.devicePrefs
        driverDailyDbHelper = appComponent.driverDailyDbHelper
        dvirDbHelper = appComponent.dvirDbHelper
        emailUtil = appComponent.emailUtil
        okHttpHelper = appComponent.okHttpHelper
        // Throws if there is no foreground session; this screen needs one for preferences and for
        // the account used in requests.
        userPrefs = appState.foregroundSession!!.preferenceUtil

        if (savedInstanceState != null) {
            // Restore from saved state
            emailSendTo = savedInstanceState.getString("KEY_PREVIOUS_EMAIL_ADDRESSES", "")

            // If we should have recreated, do so
            val oldOrientation = savedInstanceState.getInt("KEY_OLD_CONFIG_ORIENTATION") and ActivityInfo.CONFIG_ORIENTATION
            // changingConfigurations was saved as a bitmask. Only its orientation bit is kept, so
            // the activity recreates itself when the previous instance was torn down by a change
            // that included orientation.
            if (oldOrientation == ActivityInfo.CONFIG_ORIENTATION)
                recreate()
        } else {
            // Get data from extras
            emailSendTo = intent?.getStringExtra("EXTRA_EMAIL_SEND_TO") ?: ""
        }

        // Both fresh starts and restores read these extras from the intent. An empty array and an
        // id of -1 mean "not provided".
        driverDailyIds = intent?.getLongArrayExtra("EXTRA_DRIVER_DAILY_IDS") ?: longArrayOf()
        dvirId = intent?.getLongExtra("EXTRA_DVIR_ID", -1L) ?: -1L
        initLayoutInflater()
    }

    override fun onStart() {
        super.onStart()
        // Show email dialog
        val view = dialogActivityLayoutInflater.inflate(R.layout.dialog_send_email, null)
        emailAddressET = view.findViewById(R.id.emailAddressET)
        emailAddressET.setText(emailSendTo)

        dialog = AlertDialog.Builder(this)
                .setTitle(R.string.send_email_title)
                .setView(view)
                // Null listener; the click is handled once the dialog is shown
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }
                .create()

        // Touching outside would cancel the dialog, and cancelling finishes the activity, so this
        // is turned off to avoid an accidental exit.
        dialog.setCanceledOnTouchOutside(false)
        // Cancel finishes the activity so that it does not remain after the dialog is gone.
        dialog.setOnCancelListener { finish() }
        // getButton returns null until the dialog is shown, so the positive button's own listener
        // can only be attached after this call. Without it, the default handler would dismiss the
        // dialog even when validation fails.
        dialog.show()

        // Override the positive button's click so we control when the dialog dismisses
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val emails = emailAddressET.text.toString()
                    .split(",")
                    .filter { it.isNotBlank() }
                    .toList() 

            if (emails.isEmpty()) {
                // Mark empty email error
                emailAddressET.error = getString(R.string.error_empty_recipient)
                emailAddressET.requestFocus()
            } else {
                // Check if any invalid email was specified
                val firstInvalidEmail = emails.firstOrNull { ip ->
                    !emailUtil.isValidEmail(ip)
                }
                if (firstInvalidEmail != null) {
                    emailAddressET.error = getString(R.string.error_invalid_recipient)
                    emailAddressET.requestFocus()
                    // Returning early leaves the dialog open so the user can correct the address.
                    return@setOnClickListener
                }

                // Send email depending on if we are dealing with DVIR or daily logs
                if (driverDailyIds.isNotEmpty())
                    // A non-empty daily id list always takes priority; the DVIR path is used only
                    // when no daily ids were passed.
                    sendDailyLogEmails()
                else
                    sendDvirEmail()

                Toast.makeText(this, getString(R.string.send_email_message), Toast.LENGTH_LONG).show()
                // The activity finishes right away without waiting for the upload; the outcome
                // toast appears later from the async callback.
                finish()
            }

        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Save previously entered email addresses
        outState?.putString("KEY_PREVIOUS_EMAIL_ADDRESSES", emailAddressET.text.toString())
        // Save if the dialog should be recreated instead of restoring instance state
        outState?.putInt("KEY_OLD_CONFIG_ORIENTATION", changingConfigurations)
    }

    override fun onStop() {
        super.onStop()
        // onStart builds a new dialog each time, so the old one is dismissed here to avoid
        // stacking dialogs or leaking its window.
        dialog.dismiss()
    }

    private fun initLayoutInflater() {
        val theme = devicePrefs.themeResId
        val fontStyle = devicePrefs.fontStyle

        // Passing true forces the font style to override matching attributes already in the
        // activity theme.
        getTheme().applyStyle(fontStyle, true)

        val themeWrapper = ContextThemeWrapper(this, theme)
        // Views inflated with this inflater use the device theme, which applies to the dialog
        // layout.
        dialogActivityLayoutInflater = LayoutInflater.from(themeWrapper)
    }

    private fun sendDailyLogEmails() {

        // Start async task to send logs
        Observable.fromCallable(Callable<Optional<SendError>> {
            // Create request params Map
            val params = HashMap<String, String>().apply {
                put("user-id", userPrefs.refreshMillis.toString())
                put("email-address", emailAddressET.text.toString())
                put("app-name", getString(R.string.app_name))
            }

            // Create request body adding the file and param information
            val requestBodyBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
            // Comma separated log dates list to send to the API
            val logDateStringJoiner = StringJoiner(",")
            // Iterate over ids and add pdfs to multi part form
            driverDailyIds.forEach {
                // Get this daily and generate the file name for it
                val driverDaily = driverDailyDbHelper.getById(it) as IDriverDaily?
                        ?: throw ObjectNotFoundException("$TAG daily")
                val fileName = FileUtils.getDotFileName(driverDaily)
                val file = File(FileUtils.getStorageDir(this@SendEmailActivityDialog), fileName)
                // Add log date
                logDateStringJoiner.add(driverDaily.localDate.toString())

                // The first daily without a PDF ends the whole task with an error, so no request
                // is sent and none of the dailies are emailed.
                if (!file.exists())
                // Display error if file wasn't found and finish
                    return@Callable Optional.of(SendError(String.format(
                            getString(R.string.error_no_pdf_found_for_certified_log),
                            driverDaily.localDate)))

                // Add the file to the form
                requestBodyBuilder.addFormDataPart(file.name, file.name,
                        RequestBody.create(OkHttpHelper.Companion.pdfMediaType, file))

            } // foreach daily

            // Add the comma separated log-date string to parameters
            params.put("log-date", logDateStringJoiner.toString())

            // Get the entity to put forward to the API
            val request = okHttpHelper.newPdfPostCall(appState.foregroundSession!!.account,
                    getString(R.string.api_certified_log_send_email),
                    requestBodyBuilder.build(),
                    params)

            // Send email
            okHttpHelper.executeAndCheck(request).body()?.close()

            // Everything ok
            Optional.empty<SendError>()
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onErrorReturn(Function<Throwable, Optional<SendError>> { t ->
                    Log.e(TAG, "Unknown error has occurred sending email", t)
                    // Any Throwable from the work above ends up here and is turned into a generic
                    // message. This includes the ObjectNotFoundException for a missing record and
                    // any failure from executeAndCheck. The subscriber therefore always has
                    // something to show.
                    FirebaseCrash.report(ReportException("$TAG: Unknown error has occurred sending email", t))
                    Optional.of(SendError("Unknown error has occurred sending email"))
                })
                .doOnNext(Consumer<Optional<SendError>> {
                    // When isPresent() is true, the message from the SendError is shown. Otherwise the
                    // success text is shown.
                    val message = when (it.isPresent()) {
                        true -> it.get().errorMessage
                        false -> getString(R.string.email_successfully_sent)
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }).subscribe()
    }

    private fun sendDvirEmail() {

        // Create observable to perform async file retrieval and upload to the API
        Observable.fromCallable(Callable<Optional<SendError>> {

            // Retrieve the DVIR from the DB
            val dvir = dvirDbHelper.getById(dvirId) as Dvir?
                    ?: throw ObjectNotFoundException("$TAG DVIR")

            // Create request parameter map
            val params = HashMap<String, String>().apply {
                put("user-id", userPrefs.refreshMillis.toString())
                put("email-address", emailAddressET.text.toString())
                // The DVIR start time is sent as an ISO 8601 string.
                put("dvir-timestamp", DateParser.isoUtcFormat.print(dvir.startTime))
                put("dvir-type", dvir.inspectionType.getLabel(this@SendEmailActivityDialog).lowercase())
            }

            // The file name includes the current session id, so a PDF built under a different
            // session is not found here.
            val file = File(FileUtils.getStorageDir(this@SendEmailActivityDialog),
                    FileUtils.buildDvirFileName(appState.foregroundSession!!.sessionId, dvir))

            // Create request body adding the file and param information
            val requestBodyBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)

            // When the PDF is missing, an error is returned and no network call is made.
            if (file.exists()) {
                // Add the file to the form
                requestBodyBuilder.addFormDataPart("file", file.name,
                        RequestBody.create(OkHttpHelper.Companion.pdfMediaType, file))

                // Create request pdf request to send email in the API
                val emailRequest = okHttpHelper.newPdfPostCall(appState.foregroundSession!!.account,
                        getString(R.string.api_dvir_report_send_email),
                        requestBodyBuilder.build(),
                        params)
                // Send email
                okHttpHelper.executeAndCheck(emailRequest).body()?.close()

                // All ok!
                Optional.empty<SendError>()

            } else {
                // Display error if file wasn't found and finish
                val errorMessage = String.format(getString(R.string.error_no_pdf_found_for_certified_dvir),
                        params["dvir-type"])
                // The lowercased type label from params is reused here, so the error names the
                // same inspection type that would have been sent.
                Optional.of(SendError(errorMessage))
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onErrorReturn(Function<Throwable, Optional<SendError>> { t ->
                    Log.e(TAG, "Unknown error has occurred sending email", t)
                    FirebaseCrash.report(ReportException("$TAG: Unknown error has occurred sending email", t))
                    Optional.of(SendError("Unknown error has occurred sending email"))
                })
                .doOnNext(Consumer<Optional<SendError>> {
                    val message = when (it.isPresent()) {
                        true -> it.get().errorMessage
                        false -> getString(R.string.email_successfully_sent)
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                })
                .subscribe()
    }

}
