/*
 * Hosts a ViewLogFragment for the date passed in the intent, and blocks back and Up navigation
 * while that fragment reports unsaved changes.
 */
package com.solnonia.drivertraq.viewlog

import android.os.Bundle
import android.view.MenuItem

import com.solnonia.vtlib.util.VtActivity

import org.joda.time.LocalDate

class ViewLogActivity : VtActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent must carry a LocalDate under viewDateKey; the non-null cast fails otherwise.
        val logDate = intent.getSerializableExtra(viewDateKey) as LocalDate
        val fm = fragmentManager

        // Adds the fragment only on first creation; after recreation the restored fragment is kept
        // instead of adding a second one.
        if (fm.findFragmentById(android.R.id.content) == null) {
            val viewLogFragment = ViewLogFragment.newInstance(logDate)
            fm.beginTransaction().add(android.R.id.content, viewLogFragment).commit()
        }
    }

    override fun onBackPressed() {
        if (!hasUnsavedChanges()) {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true consumes the Up press, so the activity stays open.
        return if (item.itemId == android.R.id.home && hasUnsavedChanges()) {
            true
        } else super.onOptionsItemSelected(item)
    }

    /** Does nothing in this activity. **/
    override fun showVbusConnectionBar() {}

    private fun hasUnsavedChanges(): Boolean {
        // With no fragment in the content view there is nothing unsaved, so navigation proceeds.
        val fragment = fragmentManager.findFragmentById(android.R.id.content) as ViewLogFragment?
        return fragment != null && fragment.hasUnsavedChanges()
    }

    companion object {

        val viewDateKey = "viewDate"
    }
}
