/*
 * Moves a spinner to the form picked in a FormSelectionDialog by finding that form's index in the
 * spinner's FormListAdapter forms and selecting it. Dismissing the dialog without a choice leaves
 * the spinner unchanged.
 */
package com.solnonia.drivertraq.dvir

import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import com.solnonia.drivertraq.dialogs.FormSelectionDialog
import com.solnonia.vtlib.model.impl.DvirForm

class SpinnerDvirFormListener(
    private val spinner: Spinner
) : FormSelectionDialog.FormSelectionListener {

    override fun onFormSelected(selectedForm: DvirForm, position: Int, clickedView: View) {
        val adapter = spinner.adapter as FormListAdapter
        spinner.setSelection(adapter.forms.indexOf(selectedForm))
    }

    override fun onDialogDismissed(dialog: DialogInterface, clickedView: View) {

    }
}
