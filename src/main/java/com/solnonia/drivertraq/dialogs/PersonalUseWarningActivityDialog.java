/*
 * Shows a non-cancelable yes/no personal-use warning while the activity is started, and clears the
 * pending-warning preference on each start. Answering No, or a true FlagEvent arriving on the main
 * thread, executes a ClearPersonalUseEvent built from the sticky VbusDataEvent's data and the
 * current time. Every answer finishes the activity. The dialog and the event-bus registration are
 * created in onStart and torn down in onStop, so each start rebuilds them.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.events.FlagEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.event.manual.ClearPersonalUseEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class PersonalUseWarningActivityDialog extends AppCompatActivity implements DialogInterface.OnClickListener {

    private Dialog warningDialog;
    private IUserSession userSession;

    @Override
    protected void onStart() {
        super.onStart();

        AppComponent appComponent = VtApplication.ComponentHolder.getAppComponent();
        userSession = appComponent.getAppConfig().getUserSession();
        appComponent.getPreferencesStore().setPcWarningPending(userSession, false);

        warningDialog = new AlertDialog
                .Builder(this)
                .setTitle(getString(R.string.pc_warning_dialog_title))
                .setMessage(getString(R.string.pc_warning_dialog_message))
                .setPositiveButton(getResources().getString(R.string.yes), this)
                .setNegativeButton(getResources().getString(R.string.no), this)
                .setCancelable(false)
                .create();

        // Together with setCancelable(false), back presses and outside touches cannot close the
        // dialog. Only a button press or onStop dismisses it.
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();

        // Registered after the dialog exists and unregistered in onStop, so onEvent runs only
        // between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        warningDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Override to handle "Yes" and "No" responses
     *
     * @param dialog DialogInterface used
     * @param which Index of selected item in dialog
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                EventBus eventBus = EventBus.getDefault();
                // Requires a sticky VbusDataEvent to have been posted, since getStickyEvent
                // returns null when none exists.
                VbusData vbusData = eventBus.getStickyEvent(VbusDataEvent.class).getVbusData();
                new ClearPersonalUseEvent(userSession, vbusData, DateTime.now()).execute();

                break;

            default:
                break;
        }

        finish();
    }

    /**
     * Override to handle flag events
     *
     * @param event FlagEvent provided by the eventBus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlagEvent event) {
        // The isFinishing check prevents a second clear after No was pressed or an earlier flag
        // event already finished the activity.
        if (event.getFlag() && !isFinishing()) {
            EventBus eventBus = EventBus.getDefault();
            VbusData vbusData = eventBus.getStickyEvent(VbusDataEvent.class).getVbusData();
            new ClearPersonalUseEvent(userSession, vbusData, DateTime.now()).execute();

            finish();
        }
    }
}
