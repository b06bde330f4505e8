/*
 * Hosts the asset map screen by placing an AssetMapFragment in the content area; the null check
 * keeps a fragment restored after recreation from being added a second time.
 */
package com.solnonia.hvat.asset.map;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class AssetMapActivity extends VtActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
			AssetMapFragment mapFragment = AssetMapFragment.newInstance();
			getFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commit();
		}
	}

}
