/*
 * Shows an error dialog whose title, message and optional Retry button come from the launching
 * intent's extras. On Retry it restarts the vbus service for the vehicle asset stored in
 * preferences, then passes the click on to DialogActivity.
 */
package com.solnonia.vtlib.util;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.preferences.AppPreferences;

public class VbusErrorDialogActivity extends DialogActivity {

  private DeviceSessionHelper controller;
  private AppPreferences preferences;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    controller = getAppComponent().getDeviceSessionHelper();
    preferences = getAppComponent().getAppPreferences();

    View v = getDialogLayoutInflater().inflate(R.layout.vbus_error_dialog_layout, null);

    // The intent must carry extras, because getExtras() is used without a null check; missing keys
    // fall back to the error_vbus title, an empty message and a shown Retry button.
    Bundle extras = getIntent().getExtras();
    final String ARG_TITLE = DialogActivity.getTitleKey();
    final String ARG_MESSAGE = DialogActivity.getMessageKey();
    final String ARG_SHOW_RETRY = "ARG_SHOW_RETRY_BUTTON";

    final String title = extras.getString(ARG_TITLE, getString(R.string.error_vbus));
    final String message = extras.getString(ARG_MESSAGE, "");
    TextView messageView = (TextView) v.findViewById(com.solnonia.vtlib.R.id.message);
    setTitle(title);
    setFinishOnTouchOutside(false);
    messageView.setText(message);

    setPositiveButton(getString(android.R.string.ok), 0);

    if (extras.getBoolean(ARG_SHOW_RETRY, true)) {
      setNeutralButton(getString(R.string.retry), 0);
    }

    setCustomView(v);
  }

  @Override
  protected void onButtonClicked(View v, ButtonType buttonType) {
    if (buttonType == ButtonType.NEUTRAL) {
      IAsset vbusAsset = preferences.getVehicleAsset();
      // The asset is read from preferences when the button is clicked, not when the dialog is
      // created.
      controller.startVbusService(vbusAsset, true, true);
    }

    super.onButtonClicked(v, buttonType);
  }
}
