/*
 * Inflates a fixed layout, so the legal text comes entirely from resources and this class has no
 * code of its own.
 */
package com.solnonia.vtlib.preferences;

import com.solnonia.vtlib.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.util.BaseFragment;

/**
 * Shows the app license agreement legal text.
 */
public final class LegalPreferenceFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        View v = inflater.inflate(R.layout.legal_preference_fragment, container, false);

        return v;
    }
}
