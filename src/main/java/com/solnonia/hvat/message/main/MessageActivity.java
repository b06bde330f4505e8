/*
 * Decides on launch whether to show the message screen or send the user to configuration first,
 * based on MessageHelper's check of the stored name, message and contacts.
 */
package com.solnonia.hvat.message.main;

import android.content.Intent;
import android.os.Bundle;

import com.solnonia.hvat.message.configure.ConfigureActivity;
import com.solnonia.vtlib.util.VtActivity;

public class MessageActivity extends VtActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!MessageHelper.getValidationErrors(this).isEmpty()) {
			startActivity(new Intent(this, ConfigureActivity.class));
			finish();
		} else if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
			// The null check keeps a recreated activity from stacking a second fragment on the one
			// the fragment manager restores.
			MessageFragment messageFragment = MessageFragment.newInstance();
			getFragmentManager()
					.beginTransaction()
					.add(android.R.id.content, messageFragment)
					.commit();
		}
	}
}
