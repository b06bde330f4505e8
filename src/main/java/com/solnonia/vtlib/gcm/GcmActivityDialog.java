/*
 * Activity that shows the "type" and "json" extras of its launching intent in one text view,
 * separated by a newline, and closes when its close button is clicked.
 */
package com.solnonia.vtlib.gcm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.vtlib.R;

/**
 * Activity launched from the FCM notification, shows the "type" and "json" extras in a text view
 */
public class GcmActivityDialog extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gcm);

        // FcmService launches this with an empty Bundle, so both strings are null and string
        // concatenation shows the word null on each line.
        String json = getIntent().getExtras().getString("json");
        String type = getIntent().getExtras().getString("type");

        TextView gcmActivityTv = (TextView) findViewById(R.id.gcm_activity_tv);
        gcmActivityTv.setText(type + "\n" + json);

        Button gcmCloseBtn = (Button) findViewById(R.id.gcm_close_btn);
        gcmCloseBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.gcm_close_btn) {
            finish();
        }
    }
}
