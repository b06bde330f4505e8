/*
 * Shows a single-button popup describing a malfunction event type. The type arrives as a
 * serializable extra under the key the companion exposes. Its message text is looked up through
 * DeviceSessionHelper, and dismissing the dialog through the listener finishes the activity.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.DialogActivity;

public final class MalfunctionPopupDialogActivity extends DialogActivity implements HistorySuggestionsDialog.DismissListener {
    private static String extraEventType = "MF_EVENT_TYPE";
    private static String extraTitle = "MF_TITLE";

    public static final Companion companion = new Companion();


    public static final class Companion {
        private Companion() {
        }

        public final String getEventTypeExtra() {
            return MalfunctionPopupDialogActivity.extraEventType;
        }

        public final String getTitleExtra() {
            return MalfunctionPopupDialogActivity.extraTitle;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // With no extras or no event type, no message is set and the popup shows only its OK
        // button.
        EventType eventType = (EventType) (extras != null ? extras.getSerializable(companion.getEventTypeExtra()) : null);
        if (eventType != null) {
            this.setMessage(DeviceSessionHelper.companion.getStringResourceByName(this, eventType.getDescriptionKey(), eventType.getDescription()));
        }

        String okText = this.getString(android.R.string.ok);
        this.setPositiveButton(okText, 0);
        // Touching outside the dialog does not finish the activity, so the dialog has to be
        // dismissed explicitly.
        this.setFinishOnTouchOutside(false);
    }

    @Override
    public void onDismissed(DialogInterface dialog, boolean isPositive) {
        // The activity finishes on any dismissal, whether or not the positive button was used.
        this.finish();
    }
}
