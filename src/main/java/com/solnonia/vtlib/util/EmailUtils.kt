/*
 * Sends email through an ACTION_SEND_MULTIPLE intent and checks addresses. sendEmail fills the
 * intent, then setEmailPackage pins it to the base app if that is installed, or to Gmail when the
 * base app does not resolve it. If neither resolves, a chooser limited to mailto handlers is
 * built, and with no handler at all a toast is shown instead. Only the application context is
 * kept, so every started intent needs FLAG_ACTIVITY_NEW_TASK.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Patterns
import android.widget.Toast
import com.solnonia.vtlib.R

@Suppress("DEPRECATION")
class EmailUtils(context: Context) {

    private val context: Context = context.applicationContext

    companion object {
        private val gmailPackage = "com.google.android.gm"
        private val baseAppPackage = "LTLBaseApp.Android"
        private val rfc822Type = "message/rfc822"
        private val plainTextType = "text/plain"

        /**
         * Public so callers such as DvirManager can pass the RFC 822 type to sendEmail without
         * reaching the private constants.
         */
        val emailMimeType: String
            get() {
                return EmailUtils.rfc822Type
            }

        val plainTextMimeType: String
            get() {
                return EmailUtils.plainTextType
            }
    }

    /**
     * Null text stays null. API 24 and later use the legacy mode flag; older releases use the
     * one-argument form, which is deprecated and covered by the class-level suppression.
     */
    private fun toHtml(text: String?): Spanned? {
        if (text == null) {
            return null
        }
        else if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        }
        else {
            return Html.fromHtml(text)
        }
    }

    private fun createEmailChooser(emailIntent: Intent, title: CharSequence): Intent? {
        // Chooser limited to the apps that handle mailto links.
        val intents = ArrayList<Intent>()
        val mailAppIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "temp@domain.com", null))
        // Each mailto handler gets its own copy of the email intent, pinned to that handler's
        // package.
        val mailActivities = context.packageManager.queryIntentActivities(mailAppIntent, 0)

        for (mailActivity in mailActivities) {
            val customEmail = Intent(emailIntent)
            customEmail.`package` = mailActivity.activityInfo.packageName
            intents.add(customEmail)
        }

        val emailChooser: Intent?

        if (intents.isEmpty()) {
            emailChooser = null
        }
        else {
            // The first copy becomes the chooser target and the rest go in as initial intents, so
            // three handlers give one target plus two extras. With no handlers the method returns
            // null.
            emailChooser = Intent.createChooser(intents.removeAt(0), title)
            val extraIntents = intents.toTypedArray<Parcelable>()
            emailChooser!!.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
        }

        return emailChooser
    }

    fun isValidEmail(email: String): Boolean {
        var result = false

        // Trims every character up to and including space, so an empty or whitespace-only string
        // is invalid before the pattern is tried.
        if (!TextUtils.isEmpty(email.trim { it <= ' ' })) {
            if (Patterns.EMAIL_ADDRESS.matcher(email.trim { it <= ' ' }).matches()) {
                result = true
            }
        }

        return result
    }

    private fun isPackageInstalled(packagename: String): Boolean {
        // Counts as installed unless getPackageInfo throws NameNotFoundException.
        var result = true
        val pm = context.packageManager
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
        }
        catch (e: PackageManager.NameNotFoundException) {
            result = false
        }

        return result
    }

    fun sendEmail(emailAddress: Array<String>?, cc: Array<String>?, subject: String?, bodyText: String?, mimeType: String?, attachments: ArrayList<Uri>?) {
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.type = mimeType
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress)
        emailIntent.putExtra(Intent.EXTRA_CC, cc)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, toHtml(bodyText))
        // EXTRA_STREAM is added only for a non-empty list.
        if (attachments != null && !attachments.isEmpty()) {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)
        }

        setEmailPackage(emailIntent)

        var emailSend: Intent? = emailIntent
        // hasEmailHandler is false when no package was pinned, so an unpinned intent always takes
        // the chooser path.
        if (!hasEmailHandler(emailIntent)) {
            emailSend = createEmailChooser(emailIntent, "Send mail via")
            if (emailSend == null) {
                Toast.makeText(context, context.getString(R.string.error_no_email_application_supported), Toast.LENGTH_LONG).show()
                return
            }
        }

        // Replaces any existing flags with NEW_TASK, which is needed to start an activity from the
        // application context.
        emailSend!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(emailSend)
    }

    private fun setEmailPackage(emailIntent: Intent) {
        // Favor the base app for sending emails if it is installed
        if (isPackageInstalled(baseAppPackage)) {
            emailIntent.`package` = baseAppPackage
        }

        // Favors Gmail over a chooser
        if (!hasEmailHandler(emailIntent)) {
            if (isPackageInstalled(gmailPackage)) {
                emailIntent.`package` = gmailPackage
            }
        }
    }

    private fun hasEmailHandler(emailIntent: Intent): Boolean {
        val pm = context.packageManager
        // An intent with no package counts as unhandled, even if some app could take it.
        return emailIntent.`package` != null && pm.resolveActivity(emailIntent, 0) != null
    }

}
