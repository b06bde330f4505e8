/*
 * Configures a Wi-Fi vehicle bus device from a scanned QR code. onCreateDialog parses the scan
 * into a device name and PIN, derives a device ID, and fills a form with a random eight-digit PIN
 * and a default admin password. The Configure handler set in onStart validates the form, disables
 * it and starts a WvaConfigurator that calls back through onProgress, onSuccess and onError.
 * Success passes every collected value to the listener and closes the dialog. Failure re-enables
 * the form and opens a ConfirmDialog that can restart the same configurator. Progress and form
 * state survive recreation through onSaveInstanceState and restoreState.
 */
package com.solnonia.vtlib.dialogs.device;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.vbus.connection.LytxWifiConnection;
import com.solnonia.vtlib.vbus.utils.wva.WvaConfigurator;
import com.solnonia.vtlib.vbus.utils.wva.WvaSetupException;
import com.solnonia.vtlib.vbus.utils.wva.WvaSetupListener;
import com.solnonia.vtlib.vbus.utils.wifidirect.PairingMode;
import com.solnonia.vtlib.vbus.utils.wifidirect.WifiQrPayload;

import java.security.SecureRandom;
import java.util.Locale;

public class QrConfigDialogFragment extends SessionDialogFragment implements WvaSetupListener {
   private QrConfigDialogFragment.QrConfigListener listener;
   /**
    * Null until onStart runs, which is why restoreState checks it.
    */
   private Button configureButton;
   private EditText deviceNameInput;
   private EditText pinInput;
   private LinearLayout pinContainer;
   private ViewGroup progressContainer;
   private TextView progressText;
   private TextView statusText;
   private ProgressBar progressBar;
   private Spinner pairingModeSpinner;
   private Spinner baudRateSpinner;
   private EditText adminPasswordInput;
   private PairingMode pairingMode;
   private String deviceName;
   private String pin;
   private String adminPassword;
   /**
    * qrPayload holds the device name and qrExtra the PIN read from the QR code, and both go to the
    * configurator unchanged.
    */
   private String qrPayload;
   private String qrExtra;
   /**
    * Derived in onCreateDialog and passed to onConfigure on success.
    */
   private String deviceId;
   /**
    * Created on each valid Configure click and kept so that the retry in onError and onDestroy can
    * reach it.
    */
   private WvaConfigurator configurator;
   /**
    * Shows the PIN field only for spinner entries starting with "Pin", otherwise hides it. onStart
    * uses the same prefix to choose PIN_MODE.
    */
   private AdapterView.OnItemSelectedListener pairingModeListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         if(((String)QrConfigDialogFragment.this.pairingModeSpinner.getItemAtPosition(position)).startsWith("Pin")) {
            QrConfigDialogFragment.this.pinContainer.setVisibility(View.VISIBLE);
         } else {
            QrConfigDialogFragment.this.pinContainer.setVisibility(View.GONE);
         }

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
   };

   public static QrConfigDialogFragment newInstance(String scanResult) {
      QrConfigDialogFragment fragment = new QrConfigDialogFragment();
      Bundle args = new Bundle();
      args.putString("ARG_SCAN_RESULT", scanResult);
      fragment.setArguments(args);
      // Retaining the instance keeps the running configurator and the listener across
      // configuration changes.
      fragment.setRetainInstance(true);
      return fragment;
   }

   public void setListener(QrConfigDialogFragment.QrConfigListener listener) {
      this.listener = listener;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The raw scan string lives only in the arguments, so a recreated dialog parses it again and
      // gets the same values.
      WifiQrPayload qrData = WifiQrPayload.parse(this.getArguments().getString("ARG_SCAN_RESULT"));
      this.qrPayload = qrData.getDeviceName();
      this.qrExtra = qrData.getPin();
      // The device ID is the QR device name without its first four characters, so "ABCD1234" gives
      // "1234". A null name or one shorter than four characters gives "".
      this.deviceId = qrData.getDeviceName() == null || qrData.getDeviceName().length() < 4?"":qrData.getDeviceName().substring(4);
      View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.activity_wva_qr_code_configuration, null);
      this.deviceNameInput = (EditText)dialogView.findViewById(R.id.qr_config_device_name);
      this.progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_bar);
      this.progressText = (TextView)dialogView.findViewById(R.id.tv_progress);
      this.progressContainer = (ViewGroup)dialogView.findViewById(R.id.progress_container);
      this.statusText = (TextView)dialogView.findViewById(R.id.tv_status);
      dialogView.findViewById(R.id.qr_config_button_bt).setVisibility(View.GONE);
      this.pinInput = (EditText)dialogView.findViewById(R.id.qr_config_enter_pin);
      this.pinContainer = (LinearLayout)dialogView.findViewById(R.id.qr_config_pin_input);
      this.pairingModeSpinner = (Spinner)dialogView.findViewById(R.id.qr_config_pairing_mode);
      ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.qr_pairing_mode_options, android.R.layout.simple_spinner_item);
      spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.pairingModeSpinner.setAdapter(spinnerAdapter);
      this.pairingModeSpinner.setOnItemSelectedListener(this.pairingModeListener);
      this.baudRateSpinner = (Spinner)dialogView.findViewById(R.id.qr_config_baud_rate);
      this.adminPasswordInput = (EditText)dialogView.findViewById(R.id.qr_admin_password);
      // Locale.US keeps the digits ASCII whatever the device locale is.
      String generatedPin = String.format(Locale.US, "%d", this.generatePin(this.deviceId));
      this.pinInput.setText(generatedPin);
      LytxWifiConnection.derivePreSharedKey(this.deviceId).toUpperCase();
      this.adminPasswordInput.setText("admin");
      // The buttons get no listeners here, and onStart attaches handlers that close the dialog
      // only when intended.
      AlertDialog.Builder builder = (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.configure_vbus_device).setView(dialogView).setPositiveButton(R.string.configure_device, null).setNeutralButton(R.string.back, null);
      // Restoring runs after every view is found but before onStart fetches the button, so
      // restoreState cannot reach the button on recreation and onStart sets its state instead.
      if(savedInstanceState != null) {
         this.restoreState(savedInstanceState);
      }

      return builder.create();
   }

   // Generates a random default eight-digit PIN for the device.
   private long generatePin(String deviceId) {
      SecureRandom random = new SecureRandom();
      // nextInt(90000000) yields 0 to 89999999, so adding 10000000 gives 10000000 to 99999999,
      // which always has eight digits. deviceId does not affect the value.
      return random.nextInt(90000000) + 10000000L;
   }

   private void restoreState(Bundle savedInstanceState) {
      // Missing keys give a hidden progress area, an empty bar, empty texts and disabled inputs.
      boolean isProgressVisible = savedInstanceState.getBoolean("isProgressVisible", false);
      this.progressContainer.setVisibility(isProgressVisible?View.VISIBLE:View.GONE);
      this.progressBar.setMax(savedInstanceState.getInt("progressTotal", 0));
      this.progressBar.setProgress(savedInstanceState.getInt("progress", 0));
      this.statusText.setText(savedInstanceState.getString("progressMessage", ""));
      this.progressText.setText(savedInstanceState.getString("progressString", ""));
      boolean isConfigureEnabled = savedInstanceState.getBoolean("isConfigureEnabled", false);
      if(this.configureButton != null) {
         this.configureButton.setEnabled(isConfigureEnabled);
      }
      // Example: state saved while configuring holds isConfigureEnabled false, so the inputs come
      // back disabled, and onStart copies that state onto the new Configure button through
      // deviceNameInput.isEnabled().
      this.deviceNameInput.setEnabled(isConfigureEnabled);
      this.pinInput.setEnabled(isConfigureEnabled);
      this.pairingModeSpinner.setEnabled(isConfigureEnabled);
      this.adminPasswordInput.setEnabled(isConfigureEnabled);
      this.baudRateSpinner.setEnabled(isConfigureEnabled);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean("isProgressVisible", this.progressContainer.getVisibility() == View.VISIBLE);
      outState.putInt("progress", this.progressBar.getProgress());
      outState.putInt("progressTotal", this.progressBar.getMax());
      outState.putString("progressMessage", this.statusText.getText().toString());
      outState.putString("progressString", this.progressText.getText().toString());
      // Assumes onStart has already set configureButton.
      outState.putBoolean("isConfigureEnabled", this.configureButton.isEnabled());
   }

   @Override
   public void onStart() {
      super.onStart();
      AlertDialog dialog = (AlertDialog)this.getDialog();
      if(dialog != null) {
         // The positive button's listener is replaced here so a failed check leaves the dialog open
         // instead of closing it.
         this.configureButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
         // Mirrors the input state, so after a restore during configuration the button stays
         // disabled.
         this.configureButton.setEnabled(this.deviceNameInput.isEnabled());
         this.configureButton.setOnClickListener((view) -> {
            // The checks run in the order name, PIN, admin password. The first failure marks its
            // field and stops without starting anything.
            this.deviceName = this.deviceNameInput.getText().toString().trim();
            if(TextUtils.isEmpty(this.deviceName)) {
               this.deviceNameInput.setError(this.getString(R.string.error_required_device_name));
            } else {
               this.pairingMode = ((String)this.pairingModeSpinner.getSelectedItem()).startsWith("Pin")?PairingMode.PIN_MODE:PairingMode.PUSH_BUTTON_MODE;
               Editable pinValue = this.pinInput.getText();
               if(this.pairingMode == PairingMode.PIN_MODE && TextUtils.isEmpty(pinValue)) {
                  this.pinInput.setError(this.getString(R.string.error_required_pin));
                  this.pinInput.requestFocus();
               } else if(this.pairingMode == PairingMode.PIN_MODE && TextUtils.getTrimmedLength(pinValue) < 8) {
                  this.pinInput.setError(this.getString(R.string.error_pin_char_count_limit));
                  this.pinInput.requestFocus();
               } else {
                  // The stored PIN is the raw field text, not trimmed.
                  this.pin = this.pinInput.getText().toString();
                  this.adminPassword = this.adminPasswordInput.getText().toString().trim();
                  if(TextUtils.isEmpty(this.adminPassword)) {
                     this.adminPasswordInput.setError(this.getString(R.string.error_required_admin_password));
                  } else {
                     // Each baud rate entry is parsed as a decimal integer, so every entry must be
                     // a numeric string.
                     int baudRate = Integer.parseInt((String)this.baudRateSpinner.getSelectedItem());
                     // All inputs stay disabled until onError re-enables them or onSuccess closes
                     // the dialog.
                     this.configureButton.setEnabled(false);
                     this.deviceNameInput.setEnabled(false);
                     this.pinInput.setEnabled(false);
                     this.pairingModeSpinner.setEnabled(false);
                     this.adminPasswordInput.setEnabled(false);
                     this.baudRateSpinner.setEnabled(false);
                     this.progressContainer.setVisibility(View.VISIBLE);
                     // Passing this as the listener routes progress, success and error back into
                     // this fragment.
                     this.configurator = new WvaConfigurator(this.getApplicationComponent().getVbusManager(), this, this.deviceName, this.pairingMode, this.pin, this.adminPassword, this.qrPayload, this.qrExtra, baudRate);
                     this.configurator.start();
                  }
               }
            }
         });
         // The neutral button reports onFinished and closes without configuring.
         dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener((view) -> {
            if(this.listener != null) {
               this.listener.onFinished(this);
            }

            this.dismiss();
         });
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Because the instance is retained, this runs only when the fragment is finally destroyed
      // and not on rotation, so the configurator keeps running across configuration changes.
      if(this.configurator != null) {
         this.configurator.stop();
      }

   }

   @Override
   public void onProgress(String message) {
      this.statusText.setText(message);
      if(this.configurator != null) {
         // Example: with 3 of 10 steps done the text reads "3 / 10" and the bar's max and progress
         // are 10 and 3. Before a configurator exists only the status text changes.
         this.progressText.setText(this.configurator.getCompletedSteps() + " / " + this.configurator.getProgressMax());
         this.progressBar.setMax(this.configurator.getProgressMax());
         this.progressBar.setProgress(this.configurator.getCompletedSteps());
      }

   }

   @Override
   public void onSuccess() {
      if(this.listener != null) {
         // deviceId comes from onCreateDialog, and the other values were captured by the last
         // valid Configure click.
         this.listener.onConfigure(this, this.deviceName, this.pairingMode, this.deviceId, this.pin, this.adminPassword, this.qrPayload, this.qrExtra);
      }

      this.dismiss();
   }

   @Override
   public void onError(Throwable errorMessage) {
      // Re-enables the whole form so the user can change values and press Configure again.
      this.configureButton.setEnabled(true);
      this.deviceNameInput.setEnabled(true);
      this.pinInput.setEnabled(true);
      this.pairingModeSpinner.setEnabled(true);
      this.adminPasswordInput.setEnabled(true);
      this.baudRateSpinner.setEnabled(true);
      // Only a WvaSetupException that is not fatal counts as recoverable, and any other Throwable
      // is treated as fatal.
      final boolean isRecoverable = errorMessage instanceof WvaSetupException && !((WvaSetupException)errorMessage).isFatal();

      String message = String.format(this.getString(R.string.error_while_configuring_device_format), errorMessage.getMessage());
      Bundle args = new Bundle();
      args.putBoolean("isRecoverable", isRecoverable);
      ConfirmDialog dialog;
      // The recoverable case adds a choice for trying again. Both variants offer rescanning and
      // cancelling, and the flag also travels in the dialog's arguments.
      if(isRecoverable) {
         dialog = ConfirmDialog.newInstance(this.getString(R.string.cg_error_dialog_title), message, this.getString(R.string.try_again), this.getString(R.string.rescan_qr_code), this.getString(R.string.cancel), args);
      } else {
         dialog = ConfirmDialog.newInstance(this.getString(R.string.cg_error_dialog_title), message, this.getString(R.string.rescan_qr_code), this.getString(R.string.cancel), args);
      }

      dialog.setListener(new ConfirmDialog.ConfirmListener() {
         @Override
         public void onPositiveClicked(DialogFragment dialog) {
            // Restarts the existing configurator with the values from the last Configure click and
            // disables the form again. In the fatal case only the bar is reset and the form stays
            // editable.
            if(isRecoverable && QrConfigDialogFragment.this.configurator != null) {
               QrConfigDialogFragment.this.configureButton.setEnabled(false);
               QrConfigDialogFragment.this.deviceNameInput.setEnabled(false);
               QrConfigDialogFragment.this.pinInput.setEnabled(false);
               QrConfigDialogFragment.this.pairingModeSpinner.setEnabled(false);
               QrConfigDialogFragment.this.adminPasswordInput.setEnabled(false);
               QrConfigDialogFragment.this.baudRateSpinner.setEnabled(false);
               QrConfigDialogFragment.this.configurator.start();
            }

            // Zeroing the bar after a restart works because the next onProgress call sets max and
            // progress from the configurator again.
            QrConfigDialogFragment.this.resetProgress();
         }

         @Override
         public void onNegativeClicked(DialogFragment dialog) {
            // Both of these paths also hide the progress area, leaving the re-enabled form ready
            // for edits.
            QrConfigDialogFragment.this.progressContainer.setVisibility(View.GONE);
            QrConfigDialogFragment.this.resetProgress();
         }

         @Override
         public void onNeutralClicked(DialogFragment dialog) {
            QrConfigDialogFragment.this.progressContainer.setVisibility(View.GONE);
            QrConfigDialogFragment.this.resetProgress();
         }
      });
      // The dialog is added with no tag and with state loss allowed, so it can still be shown when
      // the error arrives after the activity has saved its state.
      this.getFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
   }

   @Override
   public void onDestroyView() {
      // Clearing the dismiss message keeps the dialog's teardown during a configuration change
      // from dismissing this retained fragment.
      if(this.getDialog() != null && this.getRetainInstance()) {
         this.getDialog().setDismissMessage(null);
      }

      super.onDestroyView();
   }

   private void resetProgress() {
      // Only the bar is cleared, and the status and step texts keep their last values.
      this.progressBar.setMax(0);
      this.progressBar.setProgress(0);
   }

   /**
    * onFinished comes from the neutral button without configuring, and onConfigure comes from a
    * successful run.
    */
   interface QrConfigListener {
      void onFinished(DialogFragment dialog);

      void onConfigure(DialogFragment dialog, String deviceName, PairingMode pairingMode, String deviceId, String pin, String adminPassword, String qrPayload, String qrExtra);
   }
}
