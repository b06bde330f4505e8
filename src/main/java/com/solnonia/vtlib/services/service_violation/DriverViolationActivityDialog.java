/*
 * Shows a violation warning as a modal activity that is built from its launching intent's extras:
 * a message, a rule title and an icon resource id. The extras are read under the keys returned by
 * the static getters or the Companion. onCreate sets the left-icon window feature before inflating
 * the layout, then fills in the title and message. Touches outside the window do not close it;
 * only the OK button finishes it.
 */
package com.solnonia.vtlib.services.service_violation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.vtlib.R;

public final class DriverViolationActivityDialog extends Activity implements View.OnClickListener {
    /**
     * These keys are the contract with whoever builds the launching intent; both sides must use
     * these getters so the names match.
     */
    private static String messageKey = "VIOLATION_MESSAGE";
    private static String ruleTitleKey = "VIOLATION_RULE_TITLE";
    private static String ruleImageKey = "VIOLATION_RULE_IMAGE";

    /**
     * Companion exposes the same keys as instance methods that forward to the static getters.
     */
    public static final Companion companion = new Companion();

    public static final String getMessageKey() {
        return messageKey;
    }

    public static final String getRuleTitleKey() {
        return ruleTitleKey;
    }

    public static final String getRuleImageKey() {
        return ruleImageKey;
    }

    public static final class Companion {
        public String getMessageKey() {
            return DriverViolationActivityDialog.getMessageKey();
        }

        public String getRuleTitleKey() {
            return DriverViolationActivityDialog.getRuleTitleKey();
        }

        public String getRuleImageKey() {
            return DriverViolationActivityDialog.getRuleImageKey();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() must not be null, so the launching intent has to carry extras.
        String message = getIntent().getExtras().getString(companion.getMessageKey());
        String title = getIntent().getExtras().getString(companion.getRuleTitleKey());
        // A missing icon key makes Bundle.getInt return 0, and 0 is passed on as the icon resource
        // id.
        int image = getIntent().getExtras().getInt(companion.getRuleImageKey());

        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_hos_warning);
        this.setFinishOnTouchOutside(false);

        getWindow().setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON,
                image);

        TextView alertMessageTv = (TextView) findViewById(R.id.hosWarningMessageTv);
        Button alertOkButton = (Button) findViewById(R.id.hosWarningOkButton);
        alertOkButton.setOnClickListener(this);

        this.setTitle(title);
        alertMessageTv.setText(message);
    }

    @Override
    public void onClick(View v) {
        // The id check keeps this listener from closing the dialog on clicks from any other view
        // that shares it.
        if (v.getId() == R.id.hosWarningOkButton) {
            this.finish();
        }
    }
}
