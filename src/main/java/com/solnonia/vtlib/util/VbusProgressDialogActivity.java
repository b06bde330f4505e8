/*
 * Dialog activity that shows three connection steps for the vehicle bus device (device found, data
 * received, GPS acquired) and marks each step complete as ConnectionStatusEvents arrive. It reads
 * the current status from the sticky event when created, then updates on each new event delivered
 * on the main thread. It closes itself on any VbusDataEvent, on the login-result broadcast, or on
 * OK. The stop button also disables the bus setting and stops the service. EventBus registration
 * and the receiver are set up in onCreate and both released in onDestroy.
 */
package com.solnonia.vtlib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VbusProgressDialogActivity extends DialogActivity {
    private View dialogView;
    /**
     * Any broadcast matching the filter registered in onCreate closes the dialog, whatever its
     * extras.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private EldDeviceType2 vbusService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device label is used to fill in the text of the first step.
        vbusService = getDevicePrefs().getVehicleEldDevice();

        dialogView = getDialogLayoutInflater().inflate(R.layout.vbus_connection_progress_dialog_layout, null);
        ((TextView)dialogView.findViewById(R.id.lookingForDeviceTV)).setText(
                String.format(getString(R.string.vbus_progress_msg_step_1), vbusService.getLabel())
        );

        setPositiveButton(getString(R.string.ok), 0);
        setNeutralButton(getString(R.string.stop_connection), 0);
        setNegativeButton(getString(R.string.debug), 0);
        setCustomView(dialogView);
        // Touching outside does not dismiss the dialog; only the buttons, data or the broadcast
        // close it.
        setFinishOnTouchOutside(false);

        EventBus.getDefault().register(this);
        registerReceiver(finishReceiver, new IntentFilter("com.solnonia.intent.action.HOS_ELD_LOGIN_RESULT"));
        // The sticky event supplies the current status, so steps already reached show as done at
        // once.
        updateProgress(EventBus.getDefault().getStickyEvent(ConnectionStatusEvent.class).getConnectionStatus());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering both here matches the registrations made in onCreate.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(finishReceiver);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStatusEvent event) {
        updateProgress(event.getConnectionStatus());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VbusDataEvent event) {
        // The first bus data event closes the dialog, whatever its content.
        finish();
    }

    @Override
    protected void onButtonClicked(View view, ButtonType button) {
        switch (button) {
            case POSITIVE:
                finish();
                break;
            case NEUTRAL:
                // Clears the setting before stopping the service, so the stopped state is recorded
                // along with the stop request.
                getDevicePrefs().setVbusEnabled(false);
                getAppComponent().getVbusServiceManager().stopVbusService(false, getUserSession());
                finish();
                break;
            case NEGATIVE:
                // Opens the debug screen and leaves this dialog open underneath.
                startActivity(new Intent(this, VbusServiceDebugActivity.class));
                break;
            default:
                super.onButtonClicked(view, button);
        }
    }

    /**
     * The three checks are independent, so one event can complete several steps; no step is ever
     * set back to in progress.
     */
    private void updateProgress(ConnectionStatus status) {
        if(status.isAtLeastDeviceFound()) {
            initThemedInflater();
        }
        if(status.isAtLeastDataReceived()) {
            markConnected();
        }
        if(status.isGpsAcquired()) {
            markGpsReady();
        }
    }

    /**
     * Marks the first step done by swapping its spinner for a check mark and its text for the
     * completed message with the device label.
     */
    private void initThemedInflater() {
        dialogView.findViewById(R.id.lookingForDevicePB).setVisibility(View.INVISIBLE);
        dialogView.findViewById(R.id.lookingForDeviceCheck).setVisibility(View.VISIBLE);
        ((TextView)dialogView.findViewById(R.id.lookingForDeviceTV)).setText(
                String.format(getString(R.string.vbus_progress_msg_step_1_completed), vbusService.getLabel())
        );
    }

    private void markConnected() {
        dialogView.findViewById(R.id.connectingPB).setVisibility(View.INVISIBLE);
        dialogView.findViewById(R.id.connectingCheck).setVisibility(View.VISIBLE);
        ((TextView)dialogView.findViewById(R.id.connectingTV)).setText(R.string.vbus_progress_msg_step_2_completed);
    }

    private void markGpsReady() {
        dialogView.findViewById(R.id.waitingForGpsPB).setVisibility(View.INVISIBLE);
        dialogView.findViewById(R.id.waitingForGpsCheck).setVisibility(View.VISIBLE);
        ((TextView)dialogView.findViewById(R.id.waitingForGpsTV)).setText(R.string.vbus_progress_msg_step_3_completed);
    }
}
