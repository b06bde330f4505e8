/*
 * Wraps a long-duration Snackbar and styles it once, in init, with a primary-dark background and
 * large white text limited to two lines. Callers may change the duration through the chaining
 * setDuration before calling show.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.os.Build
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.solnonia.vtlib.R

class SnackbarNotifier(private val context: Context, parentView: View, notificationMessage: String) {

    private val snackbar: Snackbar = Snackbar.make(parentView, notificationMessage, Snackbar.LENGTH_LONG)

    init {

        val colorPrimaryDark = DeviceSessionHelper.resolveColor(context, R.attr.colorPrimaryDark)

        val view = snackbar.view
        view.setBackgroundColor(colorPrimaryDark)
        val textView = view.findViewById<View>(R.id.snackbar_text) as TextView

        // The single-argument setTextAppearance exists only from API 23, so older devices use the
        // overload that takes a Context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(context, R.style.TextAppearance_Large)
        } else {
            textView.setTextAppearance(R.style.TextAppearance_Large)
        }

        textView.setTextColor(ContextCompat.getColor(context, R.color.White))
        textView.maxLines = 2
    }

    fun setDuration(duration: Int): SnackbarNotifier {
        snackbar.setDuration(duration)
        return this
    }

    fun show() {
        snackbar.show()
    }
}
