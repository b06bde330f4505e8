/*
 * Turns a state-change broadcast into a wakeful start of CommandAlkonStateService, copying the
 * requested state name across.
 */
package com.solnonia.hvat.commandalkon.state;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class CommandAlkonBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("com.solnonia.hvat.commandalkon.STATE_CHANGE_ACTION".equals(intent.getAction())) {
            // May be null or empty; the service then tries to advance on its own instead of
            // jumping to a named state.
            String nextState = intent.getStringExtra("com.solnonia.hvat.commandalkon.STATE_CHANGE_KEY");

            Intent it = new Intent(context, CommandAlkonStateService.class);
            it.putExtra("com.solnonia.hvat.commandalkon.STATE_CHANGE_KEY", nextState);
            Log.i("CommandAlkonBR", "Starting service @ " + SystemClock.elapsedRealtime());
            // Holds a wake lock until the service calls completeWakefulIntent on this intent.
            startWakefulService(context, it);
        }
    }
}
