package com.solnonia.vtlib.preferences;

import com.solnonia.vtlib.R;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.vtlib.util.AppUtil;
import com.solnonia.vtlib.util.BaseFragment;

public class AboutPreferenceFragment extends BaseFragment implements View.OnTouchListener {

    /**
     * Uses the simple class name as the tag for the reset log message.
     */
    private static final String logTag = AboutPreferenceFragment.class.getSimpleName();

    private AppPreferences preferenceStore;

    // Variables to handle display of debugging preferences
    private Handler handler = new Handler();
    /**
     * Only the latest toast is kept, so each tap can cancel it before showing a fresh countdown
     * message.
     */
    private Toast toast;
    private int tapCount = 0;

    /**
     * Fires 3000 ms after the last tap that did not unlock debugging, and sets the count back to
     * zero.
     */
    private final Runnable resetTapCounter = () -> {
        tapCount = 0;
        Log.e(logTag, "Time out. Reset tap counter");
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before any touch arrives, because onTouch reads and writes the debug flag through
        // it.
        preferenceStore = getAppComponent().getPreferencesStore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.about_preference_fragment, container, false);

        TextView versionNumberTV = (TextView) v.findViewById(R.id.versionNumber);
        TextView contactSummaryTv = (TextView) v.findViewById(R.id.contactSummaryTv);
        TextView copyRightTV = (TextView) v.findViewById(R.id.copyrightTV);

        String contactSummary = getAppContext().getString(R.string.contact_summary);
        String versionName = AppUtil.instance.getVersionName(getAppContext());

        // An empty version name hides the version line entirely instead of showing a blank
        // formatted string.
        if (!TextUtils.isEmpty(versionName)) {
            versionNumberTV.setText(String.format(getResources().getString(R.string.version_format), versionName));
        } else {
            versionNumberTV.setVisibility(View.GONE);
        }

        // The contact line is shown only when the resource string is non-empty.
        if (!TextUtils.isEmpty(contactSummary)) {
            contactSummaryTv.setText(contactSummary);
            contactSummaryTv.setVisibility(View.VISIBLE);
        }

        // Both views share one listener, so their taps add up to the same count.
        versionNumberTV.setOnTouchListener(this);
        copyRightTV.setOnTouchListener(this);

        return v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the press reacts, so one tap counts once no matter how many move or up events
        // follow.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:

                // If debugging preferences are not already shown...
                if (!preferenceStore.isDebugPreferenceShown()) {

                    // Stop the countdown
                    handler.removeCallbacks(resetTapCounter);

                    if (toast != null) {
                        toast.cancel();
                    }

                    // Increment the tap count to 7
                    tapCount++;
                    // Taps 1 and 2 show nothing; from tap 3 the toast shows the remaining count, 7
                    // − 3 = 4, down to 1 after tap 6, and tap 7 stores the flag.
                    if (tapCount == 7) {
                        preferenceStore.setDebugPreferenceShown(true);
                        ((PreferenceActivity) getActivity()).invalidateHeaders();

                        toast = Toast.makeText(getAppContext(), getString(R.string.debugging_is_now_enabled), Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (tapCount > 2) {
                        String tapsToEnableDebugging = String.format(getString(R.string.taps_to_enable_debugging), 7 - tapCount);
                        toast = Toast.makeText(getAppContext(), tapsToEnableDebugging, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    // Start countdown if we're not at 7
                    if (tapCount < 7) {
                        // No reset is posted after unlocking, and later taps are ignored because
                        // the flag is now set.
                        handler.postDelayed(resetTapCounter, 3000);
                    }
                }

                break;
        }

        // Returning false leaves the event unconsumed, so the views still get normal touch
        // handling.
        return false;
    }
}
