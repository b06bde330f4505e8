/*
 * Hosts a SignatureChangeFragment in the activity's content container.
 */
package com.solnonia.vtlib.signature;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public final class SignatureActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the fragment manager restores the fragment, so this
        // check keeps a second one from being added.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            SignatureChangeFragment fragment = SignatureChangeFragment.Companion.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
