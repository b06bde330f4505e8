/*
 * Shows a non-cancelable progress dialog whose title, message and optional cancel button come from
 * the arguments set in newInstance. In onCreate the fragment picks a click listener, preferring
 * the target fragment over the host activity, and the cancel button reports to it after dismissing
 * the dialog. Callers open it with show or showWithTag, which add it only once per tag, and close
 * it with dismissIfShown.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.solnonia.vtlib.R;

public class ProgressDialogFragment extends DialogFragment {
   private ProgressDialogFragment.ButtonClickListener listener;

   /**
    * hasCancelButton is unboxed when stored, so it must not be null.
    */
   public static ProgressDialogFragment newInstance(String title, String message, Boolean hasCancelButton) {
      Bundle args = new Bundle();
      ProgressDialogFragment fragment = new ProgressDialogFragment();
      args.putBoolean("ARG_HAS_CANCEL_BUTTON", hasCancelButton.booleanValue());
      args.putString("ARG_MESSAGE", message);
      args.putString("ARG_TITLE", title);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A target fragment that implements the listener wins over an activity that also implements
      // it. If neither does, a click only dismisses the dialog.
      if(this.getTargetFragment() instanceof ProgressDialogFragment.ButtonClickListener) {
         this.listener = (ProgressDialogFragment.ButtonClickListener)this.getTargetFragment();
      } else if(this.getActivity() instanceof ProgressDialogFragment.ButtonClickListener) {
         this.listener = (ProgressDialogFragment.ButtonClickListener)this.getActivity();
      }
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      boolean hasCancelButton = this.getArguments().getBoolean("ARG_HAS_CANCEL_BUTTON");
      ProgressDialog dialog = new ProgressDialog(this.getActivity());
      dialog.setTitle(this.getArguments().getString("ARG_TITLE", ""));
      dialog.setMessage(this.getArguments().getString("ARG_MESSAGE", ""));
      // With both flags off, back presses and outside touches leave the dialog up, so only the
      // cancel button or dismissIfShown can close it.
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      if(hasCancelButton) {
         // -2 is the negative button slot, and the same value reaches the listener as which.
         dialog.setButton(-2, this.getString(R.string.cancel), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            if(this.listener != null) {
               this.listener.onButtonClicked(this, i);
            }

         });
      }

      return dialog;
   }

   public boolean isDialogShowing() {
      return this.getDialog() != null && this.getDialog().isShowing();
   }

   public void show(FragmentManager fm) {
      this.showWithTag(fm, "ProgressDialog");
   }

   // Adds the fragment only when no fragment with the tag exists and it is not already shown.
   public void showWithTag(FragmentManager fm, String tag) {
      Fragment prev = fm.findFragmentByTag(tag);
      if(!this.isAdded() && prev == null && !this.isDialogShowing()) {
         this.setCancelable(false);
         fm.beginTransaction().add(this, tag).commitAllowingStateLoss();
      }

   }

   public void dismissIfShown() {
      // While the fragment is paused or not added this does nothing, so the dialog stays up.
      if(this.isAdded() && this.isResumed()) {
         this.dismissAllowingStateLoss();
      }

   }

   public interface ButtonClickListener {
      void onButtonClicked(DialogFragment dialog, int which);
   }
}
