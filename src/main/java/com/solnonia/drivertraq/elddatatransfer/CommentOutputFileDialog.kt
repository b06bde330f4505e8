/*
 * Collects a free-text comment for an output file and returns it to the target fragment through
 * onActivityResult under EXTRA_OUTPUT_FILE_COMMENT. As the user types, the dialog's own
 * TextWatcher updates a remaining-characters counter against the comment_annotation_max_length
 * resource and turns it red at zero. onStart replaces the OK listener so that saving goes through
 * saveComment, which also dismisses. Cancel keeps the default dismiss and sends nothing back.
 */
package com.solnonia.drivertraq.elddatatransfer

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import com.solnonia.drivertraq.dialogs.SessionDialogFragment
import com.solnonia.vtlib.R

class CommentOutputFileDialog : SessionDialogFragment(), TextWatcher {

    /**
     * Read from resources in onCreateDialog; onTextChanged subtracts the current text length from
     * it.
     */
    private var messageMaxLength: Int = 0

    private lateinit var charsLeftLabel: TextView
    private lateinit var charsLeftTv: TextView
    private lateinit var fileCommentET: EditText
    /**
     * Captured before any typing so the counter can return to its normal color once it leaves
     * zero.
     */
    private var oldTextColor: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = activity

        val rootView = act.layoutInflater.inflate(
            R.layout.dialog_comment_output_file,
            null
        )

        messageMaxLength = resources.getInteger(
            R.integer.comment_annotation_max_length
        )

        charsLeftLabel = rootView.findViewById(R.id.charsLeftLabel)
        charsLeftTv = rootView.findViewById(R.id.charsLeftTv)
        fileCommentET = rootView.findViewById(R.id.fileCommentET)

        fileCommentET.addTextChangedListener(this)
        oldTextColor = charsLeftTv.currentTextColor

        // OK gets a null listener here so that onStart can attach one that skips the automatic
        // dismiss.
        return AlertDialog.Builder(activity)
            .setTitle(R.string.transfer_eld_output_file_comment_title)
            .setView(rootView)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    override fun onStart() {
        super.onStart()

        val d = dialog as AlertDialog
        val okButton = d.getButton(DialogInterface.BUTTON_POSITIVE)

        okButton.setOnClickListener {
            saveComment()
        }
    }

    /**
     * With no target fragment set, the comment is discarded, but the dialog is still dismissed.
     */
    private fun saveComment() {
        val comment = fileCommentET.text.toString()
        val target = targetFragment
        if (target != null) {
            val extras = Bundle()
            extras.putString(EXTRA_OUTPUT_FILE_COMMENT, comment)
            // Calls the target's onActivityResult directly, with the request code given through
            // setTargetFragment.
            target.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtras(extras))
        }
        dismiss()
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) = Unit

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        // For example, with a maximum of 100, typing 100 characters gives 0 and turns red, while
        // 99 characters gives 1 and keeps the old color; only exactly zero turns red.
        val remainingCharacters = messageMaxLength - charSequence.length

        val color = if (remainingCharacters == 0) Color.RED else oldTextColor

        charsLeftLabel.setTextColor(color)
        charsLeftTv.setTextColor(color)
        charsLeftTv.text = remainingCharacters.toString()
    }

    override fun afterTextChanged(editable: Editable) = Unit

    companion object {
        fun newInstance(): CommentOutputFileDialog {
            return CommentOutputFileDialog()
        }

        /**
         * Key under which the comment string is stored in the result Intent.
         */
        val EXTRA_OUTPUT_FILE_COMMENT = "EXTRA_OUTPUT_FILE_COMMENT"
        /** The key as Java callers read it (getExtraOutputFileComment). */
        val extraOutputFileComment get() = EXTRA_OUTPUT_FILE_COMMENT
    }
}
