/*
 * Base for broadcast request handlers. The constructor looks up the background user session and,
 * if there is none, immediately broadcasts failure code 1, so a subclass only has to implement
 * handle(). Callers then invoke verifyAuthenticated(), which runs handle() only when the session
 * exists. Replies built by the helpers here go to the request's action with "_RESULT" appended and
 * echo the request's REQUEST_CODE extra, or -1 when the request had none.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;

public abstract class AbstractReceiver {

    private final Context context;
    private final Intent intent;
    private final IUserSession userSession;

    public AbstractReceiver(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        // The session is read once here and kept for the receiver's lifetime; null means no
        // authenticated user.
        this.userSession = VtApplication.Companion.getSessionManager(context).getBackgroundSession();

        // This runs before any subclass constructor assigns its own fields, so the failure reply
        // depends only on state set here.
        reportIfNotAuthenticated();
    }

    /**
     * Broadcasts a reply with request code, result code and description. For action "ACTION_A" the
     * reply action is "ACTION_A_RESULT"; a null action throws, since concat is called on it.
     */
    public static void sendResult(Context context,
                                  int requestCode,
                                  String action,
                                  int resultCode,
                                  String resultDesc) {
        Intent intent = new Intent(action.concat("_RESULT"))
                .putExtra("REQUEST_CODE", requestCode)
                .putExtra("RESULT_CODE", resultCode)
                .putExtra("RESULT_DESC", resultDesc);

        context.sendBroadcast(intent);
    }

    /**
     * Success variant: the result code is always RESULT_OK and no RESULT_DESC extra is added.
     */
    public static void sendResultCode(Context context,
                                      int requestCode,
                                      String action) {
        Intent intent = new Intent(action.concat("_RESULT"))
                .putExtra("REQUEST_CODE", requestCode)
                .putExtra("RESULT_CODE", Activity.RESULT_OK);

        context.sendBroadcast(intent);
    }

    protected boolean isAuthenticated() {
        return userSession != null;
    }

    protected Context getContext() {
        return context;
    }

    protected Intent getIntent() {
        return intent;
    }

    protected IUserSession getUserSession() {
        return userSession;
    }

    /**
     * Precondition for this method and getUserPreferenceUtil: the session must be non-null, or the
     * dereference throws.
     */
    protected IHosAlgorithm getHosAlgorithm() {
        return userSession.getHosAlgUpdateManager().getHosAlgorithm();
    }

    protected IUserPreferenceUtil getUserPreferenceUtil() {
        return userSession.getPreferenceUtil();
    }

    /**
     * Replies to the incoming request, echoing its REQUEST_CODE or -1 if absent.
     */
    protected void sendFailure(int errorCode, String errorDesc) {
        sendResult(context,
                intent.getIntExtra("REQUEST_CODE", -1),
                intent.getAction(),
                errorCode,
                errorDesc
        );
    }

    protected void sendSuccess() {
        sendResultCode(context,
                intent.getIntExtra("REQUEST_CODE", -1),
                intent.getAction()
        );
    }


    /**
     * Entry point called by VtBroadcastReceiver: runs the receiver's handle() only for an
     * authenticated user (the constructor has already answered code 1 otherwise).
     */
    public void verifyAuthenticated() {
        if (isAuthenticated()) {
            handle();
        }
    }

    /**
     * The receiver's own work, run for an authenticated user.
     */
    protected abstract void handle();

    // Reports a failure right away when there is no user session
    private void reportIfNotAuthenticated() {
        if (!isAuthenticated()) {
            sendFailure(1, "No Authenticated User");
        }
    }
}
