/*
 * Shows a yes/no confirmation for an on-duty timer whose start time and no-VBUS flag come from the
 * launching intent. The alert is rebuilt on every start and dismissed on stop, so it never
 * outlives the visible activity. Yes broadcasts a stop request for the matching chain, records an
 * OnDutyNoteEvent from the current session and sticky VBUS data, then finishes. No only finishes.
 * A local kill broadcast registered in onCreate and released in onDestroy can also close it.
 */
package com.solnonia.vtlib.activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.util.Log
import com.solnonia.vtlib.R
import com.solnonia.vtlib.event.manual.OnDutyNoteEvent
import com.solnonia.vtlib.events.VbusChangedEvent
import com.solnonia.vtlib.util.BaseVtActivity
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

class OneMinuteConfirmOnDutyActivityDialog : BaseVtActivity() {

    private lateinit var dialog: Dialog
    private lateinit var onDutyTimerStartTime: DateTime
    private var noVbusDataReceived = false

    private val tag = OneMinuteConfirmOnDutyActivityDialog::class.java.simpleName

    private val killReceiver = KillReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent != null) {
            // A missing start-time extra makes this non-null cast fail, and goOnDuty needs the
            // field set.
            onDutyTimerStartTime = intent.getSerializableExtra("ON_DUTY_TIMER_START_TIME") as DateTime
            noVbusDataReceived = intent.getBooleanExtra("NO_VBUS_DATA_RECEIVED", false)
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, IntentFilter("KILL_CONFIRM_ON_DUTY_DIALOG"))
    }

    override fun onStart() {
        super.onStart()

        // Built here rather than in onCreate because onStop dismisses it, so each return to the
        // foreground needs a fresh dialog.
        dialog = AlertDialog.Builder(this).apply {
            setTitle(
                    if (noVbusDataReceived)
                        R.string.vehicle_no_vbus_data_title
                    else
                        R.string.vehicle_stationary
            )
            setMessage(R.string.vehicle_stationary_message)
            setCancelable(false)
            // The stop broadcast goes out before the event is recorded and the activity finishes.
            setPositiveButton(R.string.yes) { _, _ ->
                sendStopSubscriptionIntent()
                goOnDuty()
                finish()
            }
            setNegativeButton(R.string.no) { _, _ ->
                finish()
            }
        }.create()

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    override fun onStop() {
        super.onStop()
        dialog.dismiss()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver)
        super.onDestroy()
    }

    private fun goOnDuty() {
        Log.i(tag, "Go OnDuty: " + DateTime.now().toString("hh:mm:ss"))
        // Relies on a VbusChangedEvent having already been posted as sticky.
        val vbusChangedEvent = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java)
        val vbusData = vbusChangedEvent.vbusData
        // Recording needs an active session; a null session throws here.
        val e = OnDutyNoteEvent(
                appState.session ?: throw NullPointerException(), vbusData, onDutyTimerStartTime)

        e.recordEvent()
    }

    /** Closes this dialog when a kill broadcast for the same kind of chain (no VBUS data or on duty) arrives. */
    private inner class KillReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The flag defaults to false, so a broadcast without it closes only a dialog whose
            // noVbusDataReceived is also false.
            val finish = intent.getBooleanExtra("NO_VBUS_DATA_RECEIVED", false) == this@OneMinuteConfirmOnDutyActivityDialog.noVbusDataReceived
            if (finish) {
                this@OneMinuteConfirmOnDutyActivityDialog.finish()
            }
        }
    }

    private fun sendStopSubscriptionIntent() {
        // The stop action mirrors the title choice: the no-VBUS chain or the on-duty chain.
        val i = Intent(
                if (noVbusDataReceived)
                    "STOP_NO_VBUS_DATA_CHAIN_SUBSCRIPTION"
                else
                    "STOP_ON_DUTY_CHAIN_SUBSCRIPTION"
        )

        LocalBroadcastManager.getInstance(this).sendBroadcast(i)
    }

    companion object
}
