/*
 * Shows a one-button dialog saying a firmware update has finished, with the vehicle device's label
 * from device preferences inserted into the message.
 */
package com.solnonia.vtlib.util;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;

public class VbusFirmwareUpdateCompleteDialogActivity extends DialogActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = getDialogLayoutInflater().inflate(R.layout.vbus_update_complete_dialog_layout, null);

		final EldDeviceType2 eld = getDevicePrefs().getVehicleEldDevice();
		TextView message = (TextView) v.findViewById(com.solnonia.vtlib.R.id.message);
		// The label fills the format placeholder of the vbus_firmware_update_complete string.
		message.setText(String.format(getString(R.string.vbus_firmware_update_complete), eld.getLabel()));
		setPositiveButton(getString(R.string.ok), 0);
		setCustomView(v);
	}
}
