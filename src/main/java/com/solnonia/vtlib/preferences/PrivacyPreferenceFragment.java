/*
 * Inflates a fixed layout, so the privacy text comes entirely from resources and this class holds
 * no logic.
 */
package com.solnonia.vtlib.preferences;

import com.solnonia.vtlib.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.util.BaseFragment;

/**
 * Shows the app privacy text.
 */
public final class PrivacyPreferenceFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework, which adds it to
        // container.
        View v = inflater.inflate(R.layout.privacy_preference_fragment, container, false);

        return v;
    }
}
