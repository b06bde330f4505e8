/*
 * Configures the shared DialogActivity base to tell the driver that the driving rules were
 * switched, with a single OK button and no closing by an outside touch.
 */
package com.solnonia.vtlib.activities;

import android.os.Bundle;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.DialogActivity;

public class SwitchRulesWarningDialogActivity extends DialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.interstate_commerce_warning_title));
		setFinishOnTouchOutside(false);
		setMessage(getString(R.string.driving_rules_has_been_switched));
		setPositiveButton(getString(android.R.string.ok), 0);
	}

}
