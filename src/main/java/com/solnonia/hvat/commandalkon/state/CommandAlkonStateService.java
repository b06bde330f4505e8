/*
 * Handles state changes one intent at a time on IntentService's worker thread. Each intent either
 * names a target state or asks the current state to resolve itself; the result is saved only when
 * it differs, and the wake lock taken by the receiver is released at the end.
 */
package com.solnonia.hvat.commandalkon.state;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.EnumParser;

public class CommandAlkonStateService extends IntentService {

    private IUserSession userSession;

    public CommandAlkonStateService() {
        super("CommandAlkonStateService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground session is captured once when the service is created and reused for every
        // intent it handles.
        userSession = VtApplication.Companion.getAppState(this).getForegroundSession();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CommandAlkonPreferences cap = CommandAlkonPreferences.getInstance(this);
        CommandAlkonState state = cap.getCurrentState();

        String nextState = intent.getStringExtra("com.solnonia.hvat.commandalkon.STATE_CHANGE_KEY");
        CommandAlkonState next;

        // Without an explicit target state, advance automatically if the current state allows it
        if (TextUtils.isEmpty(nextState)) {
            next = state.resolve(userSession);
        } else {
            // An unparseable name falls back to the current state, which then counts as no change.
            next = EnumParser.parseEnum(CommandAlkonState.class, nextState, state);
        }

        if (next != state) {
            cap.setCurrentState(next);
        }

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
