/*
 * Shows the licence agreement with accept and decline buttons, saves the choice in device
 * preferences and closes. Accepting stores true and opens StartMainActivity. Declining stores
 * false and only finishes.
 */
package com.solnonia.vtlib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.preferences.AppPreferences;

public class EulaActivity extends AppCompatActivity implements View.OnClickListener {

	private AppPreferences devicePrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_vtlib_eula);
		
		devicePrefs = VtApplication.instance.getAppComponent().getDevicePrefs();
		
		View acceptBtn = findViewById(R.id.acceptBtn);
		View declineBtn = findViewById(R.id.declineBtn);
		
		acceptBtn.setOnClickListener(this);
		declineBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// Both buttons share this handler, so the view id picks the branch, and a click from any
		// other view does nothing.
		int id = v.getId();
		
		if (id == R.id.acceptBtn)  {	
			devicePrefs.setEulaAccepted(true);
			// The next screen is started before this one finishes, so it replaces the agreement
			// screen.
			launchMainActivity();
			finish();
			
		} else if (id == R.id.declineBtn) {
			devicePrefs.setEulaAccepted(false);
			finish();
		}
	}
	
	private void launchMainActivity() {
		startActivity(new Intent(this, StartMainActivity.class));
	}
}
