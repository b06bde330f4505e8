/*
 * Unlike the support library's fragment, every edit here is a plain AlertDialog rather than a
 * dialog fragment, so an open edit dialog is not restored when the activity is recreated.
 */
package android.support.v14.preference;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.R;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Stand-in for the support library's v14 PreferenceFragment (preference-v14 is not served): a
 * framework Fragment that inflates a preference-v7 screen from XML, on the activity styled with its
 * theme's preferenceTheme as the library does, lists it in a RecyclerView and edits list and text
 * preferences in a plain AlertDialog. Called members only.
 */
public abstract class PreferenceFragment extends Fragment implements PreferenceManager.OnDisplayPreferenceDialogListener {

    private PreferenceManager preferenceManager;
    private RecyclerView listView;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypedValue theme = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, theme, true);
        preferenceManager = new PreferenceManager(new ContextThemeWrapper(getActivity(),
                theme.resourceId != 0 ? theme.resourceId : R.style.PreferenceThemeOverlay));
        preferenceManager.setOnDisplayPreferenceDialogListener(this);
        onCreatePreferences(savedInstanceState, getArguments() == null ? null : getArguments().getString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new RecyclerView(preferenceManager.getContext());
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        bindPreferences();
        return listView;
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (listView != null && screen != null) {
            listView.setAdapter(new PreferenceGroupAdapter(screen));
            screen.onAttached();
        }
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.getPreferenceScreen();
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        if (preferenceManager.setPreferences(screen)) {
            // This stub rebinds the list at once, while the support library posts the rebind to
            // its handler and runs it later on the main thread.
            bindPreferences();
        }
    }

    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen(preferenceManager.inflateFromResource(preferenceManager.getContext(), preferencesResId, getPreferenceScreen()));
    }

    public void setPreferencesFromResource(int preferencesResId, String key) {
        PreferenceScreen root = preferenceManager.inflateFromResource(preferenceManager.getContext(), preferencesResId, null);
        if (key != null) {
            Preference found = root.findPreference(key);
            if (!(found instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
            }
            root = (PreferenceScreen) found;
        }
        setPreferenceScreen(root);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    public final RecyclerView getListView() {
        return listView;
    }

    // List and text preferences are edited in a plain dialog; the change listener may veto
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(preference.getTitle());
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            builder.setSingleChoiceItems(list.getEntries(), list.findIndexOfValue(list.getValue()), (dialog, which) -> {
                String value = list.getEntryValues()[which].toString();
                if (list.callChangeListener(value)) {
                    list.setValue(value);
                }
                dialog.dismiss();
            });
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference textPreference = (EditTextPreference) preference;
            EditText editText = new EditText(getActivity());
            editText.setText(textPreference.getText());
            builder.setView(editText).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        String value = editText.getText().toString();
                        if (textPreference.callChangeListener(value)) {
                            textPreference.setText(value);
                        }
                    });
        } else {
            // Any other preference type, such as a multi-select list, opens nothing in this stub,
            // while the support library's fragment throws IllegalArgumentException for a type it
            // cannot display.
            return;
        }
        builder.show();
    }
}
