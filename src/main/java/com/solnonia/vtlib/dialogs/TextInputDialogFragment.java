/*
 * Asks the user for one line of text in an alert dialog and hands the answer back to the target
 * fragment through onActivityResult, using the button constant as the result code. The arguments
 * from newInstance supply the title, the hint, the starting text and an extras bundle that is
 * copied into every result.
 */
package com.solnonia.vtlib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.vtlib.R;

public class TextInputDialogFragment extends SessionDialogFragment implements android.content.DialogInterface.OnClickListener {
   private EditText inputField;
   private String originalValue;

   public static TextInputDialogFragment newInstance(String title, String hint, String value, Bundle extras) {
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("hint", hint);
      args.putString("text", value);
      // A null extras bundle becomes an empty one, so onClick can always copy it.
      args.putBundle("extras", extras == null?new Bundle():extras);
      TextInputDialogFragment fragment = new TextInputDialogFragment();
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      String title = this.getArguments().getString("title");
      String hint = this.getArguments().getString("hint");
      // Kept so the result can report the value as it was before editing.
      this.originalValue = this.getArguments().getString("text");
      View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_text_input, null);
      this.inputField = (EditText)view.findViewById(R.id.edit_text);
      this.inputField.setHint(hint);
      this.inputField.setText(this.originalValue);
      return (new AlertDialog.Builder(this.getActivity())).setTitle(title).setNegativeButton(R.string.cancel, this).setPositiveButton(R.string.ok, this).setView(view).create();
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      Intent retValue = new Intent();
      switch(which) {
      // The positive button falls through to default, so every button also gets the extras and
      // delivers a result.
      case DialogInterface.BUTTON_POSITIVE:
         retValue.putExtra("text", this.inputField.getText().toString());
         retValue.putExtra("old_value", this.originalValue);
      default:
         retValue.putExtras(this.getArguments().getBundle("extras"));
         // A target fragment must be set, or this call fails. OK gives resultCode -1 with "text",
         // "old_value" and the extras, while Cancel gives -2 with the extras alone.
         this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), which, retValue);
      }
   }
}
