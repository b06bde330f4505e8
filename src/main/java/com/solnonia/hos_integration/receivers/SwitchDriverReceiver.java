/*
 * Moves the foreground driver session to a session named by the intent. The session is found first
 * by the driver email extra and otherwise by a client id matched against each logged-in session's
 * account creation time. A found session replaces the foreground session and, unless
 * HOS_SD_MAKE_DRIVER is false, the background session too. A lookup miss or an absent selector
 * replies with failure code 100.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;

import java.util.Set;

class SwitchDriverReceiver extends AbstractReceiver {

    private final SessionManager appState;

    SwitchDriverReceiver(Context context, SessionManager appState, Intent intent) {
        super(context, intent);
        this.appState = appState;
    }

    public void handle() {

        String findDriverByName = getIntent().getStringExtra("HOS_SD_DRIVER_EMAIL");

        // The email extra takes priority; the client id extra is consulted only when no email was
        // sent.
        if (findDriverByName != null) {
            switchDriver(appState.findSession(findDriverByName));
        } else if (getIntent().hasExtra("HOS_SD_DRIVER_CLIENT_ID")) {
            long clientId = getIntent().getLongExtra("HOS_SD_DRIVER_CLIENT_ID", -1);
            switchDriver(findSessionForClientId(clientId));
        } else {
            sendFailure(100, "No driver to switch");
        }

    }

    private void switchDriver(IUserSession session) {

        if (session == null) {
            sendFailure(100, "Unknown driver to switch");
        } else {
            activateSession(appState.getForegroundSession(), session);
            sendSuccess();
        }
    }

    private IUserSession findSessionForClientId(long clientId) {
        Set<IUserSession> sessions = appState.getLoggedInSessions();

        for (IUserSession session : sessions) {
            // Returns the first logged-in session whose account created time equals the id; if
            // several match, the set's iteration order decides which one.
            if (session.getVtAccount().getCreatedMillis() == clientId) return session;
        }

        return null;
    }

    private void activateSession(IUserSession currentSession, IUserSession newSession) {

        // Session ids are compared ignoring case. When the requested session is already in the
        // foreground nothing is reassigned, yet switchDriver still reports success.
        if (!newSession.getSessionId().equalsIgnoreCase(currentSession.getSessionId())) {
            appState.assignForegroundSession(newSession);

            // The flag defaults to true, so a caller must send false to change only the foreground
            // session.
            if (getIntent().getBooleanExtra("HOS_SD_MAKE_DRIVER", true)) {
                appState.assignBackgroundSession(newSession);
            }
        }
    }

}
