/*
 * Hosts one AlertFragment as the whole screen content, adding it only when none is attached yet,
 * so a recreated activity keeps the restored fragment.
 */
package com.solnonia.hvat.alerts;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class AlertActivity extends VtActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getFragmentManager().findFragmentById(android.R.id.content) == null) {
	        AlertFragment alertFragment = AlertFragment.newInstance();
			getFragmentManager().beginTransaction()
				.add(android.R.id.content, alertFragment).commit();
		}
		
	}
}
