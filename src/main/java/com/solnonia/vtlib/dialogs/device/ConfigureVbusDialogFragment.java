/*
 * Offers three choices before a vehicle bus device is set up and reports the choice to a listener
 * given through setListener. onStart replaces the button handlers: one reports onConfigured and
 * closes, one reports onScanRequested and closes, and one stops the bus service, launches a QR
 * scan and reports onSkipped while staying open. The scan result comes back to this fragment's
 * onActivityResult and is passed on as onScanned. The fragment is retained and non-cancelable, so
 * it survives configuration changes and closes only through its buttons.
 */
package com.solnonia.vtlib.dialogs.device;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.vtlib.R;

public class ConfigureVbusDialogFragment extends SessionDialogFragment {
   private ConfigureVbusDialogFragment.ConfigureVbusListener listener;

   public static ConfigureVbusDialogFragment newInstance() {
      ConfigureVbusDialogFragment fragment = new ConfigureVbusDialogFragment();
      fragment.setCancelable(false);
      fragment.setRetainInstance(true);
      return fragment;
   }

   public void setListener(ConfigureVbusDialogFragment.ConfigureVbusListener listener) {
      this.listener = listener;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder adb = new AlertDialog.Builder(this.getActivity());
      // The null listeners here only create the buttons, and onStart attaches the real handlers.
      adb.setTitle(R.string.configure_vbus_device).setMessage(R.string.configure_digi_confirmation_message).setPositiveButton(R.string.skip, null).setNegativeButton(R.string.scan_qr_code, null).setNeutralButton(R.string.back, null);
      return adb.create();
   }

   @Override
   public void onStart() {
      super.onStart();
      AlertDialog d = (AlertDialog)this.getDialog();
      // The dialog exists only after onCreateDialog has run, so the handlers are attached only
      // when there is one.
      if(d != null) {
         // Button listeners are set here so that the dialog is not closed automatically.
         d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((v) -> {
            if(this.listener != null) {
               this.listener.onConfigured(this);
            }

            this.dismiss();
         });
         // Like the positive button, the neutral one notifies the listener and then closes the
         // dialog.
         d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener((v) -> {
            if(this.listener != null) {
               this.listener.onScanRequested(this);
            }

            this.dismiss();
         });
         // The negative button disconnects the bus, starts the scan and notifies the listener, but
         // leaves the dialog open.
         d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener((v) -> {
            this.getApplicationComponent().getVbusConnectionManager().stopVbusService(false, this.getUserSession());
            this.startScan();
            if(this.listener != null) {
               this.listener.onSkipped(this);
            }

         });
      }
   }

   /**
    * The scanner is started from this fragment, so its result is delivered to this fragment's
    * onActivityResult.
    */
   private void startScan() {
      (new IntentIntegrator(this)).initiateScan(IntentIntegrator.QR_CODE_TYPES);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      switch(requestCode) {
      // Only this request code is handled and others are ignored. The parsed result goes to the
      // listener without further checks.
      case 49374:
         IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
         if(this.listener != null) {
            this.listener.onScanned(this, scanResult);
         }
      default:
      }
   }

   @Override
   public void onDestroyView() {
      // Clearing the dismiss message keeps the dialog's teardown during a configuration change
      // from dismissing this retained fragment, so it comes back with the new activity.
      if(this.getDialog() != null && this.getRetainInstance()) {
         this.getDialog().setDismissMessage(null);
      }

      super.onDestroyView();
   }

   interface ConfigureVbusListener {
      void onConfigured(DialogFragment dialog);

      void onScanned(DialogFragment dialog, IntentResult scanResult);

      void onSkipped(DialogFragment dialog);

      void onScanRequested(DialogFragment dialog);
   }
}
