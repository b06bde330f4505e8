/*
 * Shows one button per Command Alkon state and lets the driver move only to the state after the
 * one stored in CommandAlkonPreferences. The store is loaded in onCreate, and onResume uses it
 * through refreshButtons to highlight the current state's button and enable only the next one. A
 * click checks the current state's rules. It either advances and saves the state at once, or shows
 * an error or a confirm dialog. The confirm dialog's OK comes back through onActivityResult with
 * request code 0, which advances the state in the same way.
 */
package com.solnonia.hvat.commandalkon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences;
import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.util.BaseFragment;

public class CmdMainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Filled by bindButton in onCreateView, at the same indices as stateValues, so refreshButtons
     * can style every bound button.
     */
    private Button[] buttons;
    /**
     * The order must match the index-to-id pairs in onCreateView; index 2 must be LDS so that it
     * lands on btnLDS.
     */
    private final CommandAlkonState[] stateValues;
    private final int fixedIndex;
    private CommandAlkonPreferences stateStore;

    public CmdMainFragment() {
        super();
        fixedIndex = 0;
        stateValues = new CommandAlkonState[]{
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
        // Sized from stateValues, so each index 0 to 9 used in onCreateView has a slot.
        buttons = new Button[stateValues.length];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onResume and onClick, which both read the current state from it.
        stateStore = CommandAlkonPreferences.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.cmd_main_fragment, container, false);

        bindButton(root, 0, R.id.btnDLI);
        bindButton(root, 1, R.id.btnISV);
        bindButton(root, 2, R.id.btnLDS);
        bindButton(root, 3, R.id.btnTJB);
        bindButton(root, 4, R.id.btnAJB);
        bindButton(root, 5, R.id.btnPOU);
        bindButton(root, 6, R.id.btnWSH);
        bindButton(root, 7, R.id.btnTPL);
        bindButton(root, 8, R.id.btnIYD);
        bindButton(root, 9, R.id.btnOSV);

        return root;
    }

    private void bindButton(View root, int index, int id) {
        final CommandAlkonState state = stateValues[index];

        final Button btn = (Button) root.findViewById(id);

        // The enum name is the tag that refreshButtons looks up with findViewWithTag.
        btn.setTag(state.name());
        btn.setText(state.getLabel());

        buttons[index] = btn;
        btn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshButtons();
    }

    public void refreshButtons() {
        final CommandAlkonState currentState = stateStore.getCurrentState();

        // findViewWithTag returns null when no button carries the tag, and then no button matches
        // it in styleButton.
        final Button currentBtn = (Button) getView().findViewWithTag(currentState.name());
        final Button nextBtn = (Button) getView().findViewWithTag(currentState.getNext().name());

        // For example, with the current state at index 1, that button is disabled with the
        // current-state background, the button of getNext() is enabled, and all others are
        // disabled.
        for (Button btn : buttons) {
            styleButton(btn, currentBtn, nextBtn);
        }
    }

    // Only the button of the next state is clickable; the current state is highlighted.
    private void styleButton(Button btn, Button currentBtn, Button nextBtn) {
        // The current state is tested first, so if getNext() returned the current state, its
        // button would stay disabled.
        if (btn == currentBtn) {
            btn.setEnabled(false);
            btn.setBackgroundResource(R.drawable.cmd_alkon_btn_current_state);
        } else if (btn == nextBtn) {
            btn.setEnabled(true);
            btn.setBackgroundResource(R.drawable.cmd_alkon_btn_selector);
        } else {
            btn.setEnabled(false);
            btn.setBackgroundResource(R.drawable.cmd_alkon_btn_selector);
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not read: the only enabled button is the next state's, so the move
        // is always from the stored state.
        final CommandAlkonState currentState = stateStore.getCurrentState();
        final WorkOrder userWorkOrder = getAppComponent().getWorkOrderManager().getCurrentWorkOrder(getUserPreferences());

        // Moving into LDS needs a current work order; without one only an error dialog is shown
        // and the state is unchanged.
        if (currentState.getNext() == CommandAlkonState.LDS && userWorkOrder == null) {
            ActionDialog.newInstance(
                    getString(R.string.error_invalid_state_change_title),
                    getString(R.string.error_invalid_state_change_message),
                    getString(R.string.ok),
                    null).show(getFragmentManager(), null);
        } else {
            // Null means the current state reports no rule broken, so the move happens without
            // asking.
            String violation = currentState.getViolation(getUserSession());

            if (violation == null) {
                // The advanced state is saved first, so refreshButtons restyles from the new
                // value.
                stateStore.setCurrentState(currentState.advance(getUserSession()));
                refreshButtons();
            } else {
                // The driver may still confirm the change, and that goes through onActivityResult.
                violation += "\n\n" + getString(R.string.confirm_change_status_anyway);

                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.cmd_change_state), violation, null);
                // Request code 0 routes the dialog's result to case 0 in onActivityResult.
                confirmDialog.setTargetFragment(this, 0);
                confirmDialog.show(getFragmentManager(), null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // Read again from the store, because the state may have changed while the
                    // dialog was open.
                    final CommandAlkonState currentState = stateStore.getCurrentState();
                    stateStore.setCurrentState(currentState.advance(getUserSession()));
                }
                break;
            default:
                break;
        }
        // Runs for every request code and result, including a cancelled dialog, so the buttons
        // always match the store.
        refreshButtons();
    }
}
