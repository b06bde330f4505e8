/*
 * Test screen with one button per Command Alkon state. Tapping a button does not change any state
 * here. It broadcasts STATE_CHANGE_ACTION with the button's enum name, so any receiver registered
 * for that action can apply it.
 */
package com.solnonia.hvat.commandalkon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

public class CmdStateTestActivity extends VtActivity implements View.OnClickListener {

    /**
     * The order must match the indices passed to bindButton in onCreate.
     */
    private final CommandAlkonState[] states = new CommandAlkonState[]{
            CommandAlkonState.DLI,
            CommandAlkonState.ISV,
            CommandAlkonState.LDS,
            CommandAlkonState.TJB,
            CommandAlkonState.AJB,
            CommandAlkonState.POU,
            CommandAlkonState.WSH,
            CommandAlkonState.TPL,
            CommandAlkonState.IYD,
            CommandAlkonState.OSV
    };

    private Button[] buttons = new Button[states.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cmd_state_test);

        bindButton(0, R.id.btnDLI);
        bindButton(1, R.id.btnISV);
        bindButton(2, R.id.btnLDS);
        bindButton(3, R.id.btnTJB);
        bindButton(4, R.id.btnAJB);
        bindButton(5, R.id.btnPOU);
        bindButton(6, R.id.btnWSH);
        bindButton(7, R.id.btnTPL);
        bindButton(8, R.id.btnIYD);
        bindButton(9, R.id.btnOSV);
    }

    private void bindButton(int index, int resId) {
        final CommandAlkonState state = states[index];
        Button btn = (Button) findViewById(resId);

        // The tag carries the enum name that onClick sends.
        btn.setTag(state.name());
        btn.setText(state.getLabel());

        buttons[index] = btn;
        btn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        // This is the enum name set as the tag in bindButton, for example "LDS".
        String state = (String) v.getTag();


        final Intent i = new Intent();
        i.setAction("com.solnonia.hvat.commandalkon.STATE_CHANGE_ACTION");
        i.putExtra("com.solnonia.hvat.commandalkon.STATE_CHANGE_KEY", state);

        // No permission or target is given, so every receiver registered for this action gets the
        // intent.
        sendBroadcast(i);

    }
}
