/*
 * Hosts SelectDvirFormFragment in the activity's content view. It passes the fragment an edit date
 * and a flag saying whether to close once a DVIR form is certified.
 */
package com.solnonia.drivertraq.dvir

import android.os.Bundle
import com.solnonia.vtlib.util.VtActivity
import org.joda.time.DateTime
import org.joda.time.LocalDate

class SelectDvirFormActivity : VtActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is added only when none is present yet, so a recreated activity keeps its
        // restored fragment instead of adding a second one.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            val args = intent.extras
            val algo = hosAlgorithm
            val now = DateTime.now()
            // Without extras, the date is the local date hosAlgorithm gives for now and the close
            // flag stays false. When extras exist, the date comes from ARG_EDIT_DATE.
            var editDate = algo.getLocalDate(now)
            var forceCloseAfterCertifying = false

            if (args != null) {
                editDate = args.getSerializable(editDateArgName) as LocalDate
                forceCloseAfterCertifying = args.getBoolean(forceCloseArgName, false)
            }

            val fragment = SelectDvirFormFragment.newInstance(editDate, forceCloseAfterCertifying)
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    companion object {
        val editDateArgName = "ARG_EDIT_DATE"
        val forceCloseArgName = "ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED"
    }
}
