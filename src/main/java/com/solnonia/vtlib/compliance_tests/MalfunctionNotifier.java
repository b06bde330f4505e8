/*
 * Shows malfunction and diagnostic alerts to the user and stores a per-user boolean flag about
 * them. showNotification posts a status-bar notification that opens MalfunctionListActivity for
 * one vehicle. showPopupDialog launches MalfunctionPopupDialogActivity for one event type.
 * storePreference and loadPreference keep the flag under a user-specific key. The notification ids
 * and request codes are static fields read through the NotificationIds companion, and the two
 * kinds of alert use separate values of each.
 */
package com.solnonia.vtlib.compliance_tests;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserPreferenceUtil;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MalfunctionNotifier {

    /**
     * Companion whose instance getters read MalfunctionNotifier's static fields; the static ...For
     * helpers expose the private request codes.
     */
    public static final class NotificationIds {

        public static final int malfunctionRequestCodeFor(NotificationIds ids) {
            return ids.getMalfunctionRequestCode();
        }

        public static final int diagnosticRequestCodeFor(NotificationIds ids) {
            return ids.getDiagnosticRequestCode();
        }

        public final int getMalfunctionNotificationId() {
            return MalfunctionNotifier.getMalfunctionNotificationId();
        }

        public final int getDiagnosticNotificationId() {
            return MalfunctionNotifier.getDiagnosticNotificationId();
        }

        private final String getPreferenceKeyBase() {
            return MalfunctionNotifier.getPreferenceKeyBase();
        }

        private final int getMalfunctionRequestCode() {
            return MalfunctionNotifier.getMalfunctionRequestCode();
        }

        private final int getDiagnosticRequestCode() {
            return MalfunctionNotifier.getDiagnosticRequestCode();
        }

        private NotificationIds() {
        }

        public NotificationIds(DefaultConstructorMarker marker) {
            this();
        }

    }

    /**
     * Posts or replaces the notification for one kind of alert. Nothing happens unless both
     * conditions on the next line hold.
     */
    public final void showNotification(long vehicleAssetId, String message, boolean isMalfunction) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        VtApplication vtApp = VtApplication.companion.getInstance();
        // Requires the allow_show_diag_malf_indicators resource to be true and at least one active
        // user session.
        if (vtApp.getResources().getBoolean(R.bool.allow_show_diag_malf_indicators) && (!VtApplication.companion.getInstance().getAppComponent().getUserSessionManager().getActiveSessions().isEmpty())) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(vtApp, VtApplication.companion.getAlertChannelId())
                    .setContentTitle((CharSequence) (isMalfunction ? vtApp.getString(R.string.menu_malfunction_indicator) : vtApp.getString(R.string.menu_diagnostic_indicator)))
                    .setContentText(message)
                    .setSmallIcon(isMalfunction ? R.drawable.ic_action_m : R.drawable.ic_action_d_animated);

            Intent i = new Intent(vtApp, MalfunctionListActivity.class);

            // The extras tell the list activity which vehicle to show and whether to list
            // malfunctions or diagnostics.
            i.putExtra(MalfunctionListActivity.companion.getVehicleAssetIdExtra(), vehicleAssetId);
            i.putExtra(MalfunctionListActivity.companion.getIsMalfunctionExtra(), isMalfunction);

            // Separate request codes keep two PendingIntents. Otherwise the second call's extras
            // would replace the first's under FLAG_UPDATE_CURRENT, because intents that differ
            // only in extras are treated as the same.
            PendingIntent pendingIntent = PendingIntent.getActivity(vtApp,
                    isMalfunction ? NotificationIds.malfunctionRequestCodeFor(MalfunctionNotifier.constants) : NotificationIds.diagnosticRequestCodeFor(MalfunctionNotifier.constants),
                    i, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);

            NotificationManagerCompat nm = NotificationManagerCompat.from(vtApp);

            // A fixed id per kind means a new malfunction alert replaces the previous malfunction
            // alert but leaves the diagnostic one shown.
            nm.notify(isMalfunction ? MalfunctionNotifier.constants.getMalfunctionNotificationId() : MalfunctionNotifier.constants.getDiagnosticNotificationId(), builder.build());
        }
    }

    public final void showPopupDialog(Context context, EventType eventType) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(eventType, "eventType");

        Intent i = new Intent(context, MalfunctionPopupDialogActivity.class);
        i.putExtra(MalfunctionPopupDialogActivity.companion.getTitleExtra(), context.getString(R.string.alert));
        i.putExtra(MalfunctionPopupDialogActivity.companion.getEventTypeExtra(), (Serializable) eventType);
        // Adding these two distinct flag bits equals OR-ing them. NEW_TASK allows a start from a
        // non-Activity context, and CLEAR_TOP reuses an existing instance at the top.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(i);
    }

    /**
     * Example: user id 42 gives key "UnreadDataDiagnosticAlert.42". apply writes to default shared
     * preferences asynchronously.
     */
    public final void storePreference(IUserPreferenceUtil userPref, boolean value) {
        Intrinsics.checkParameterIsNotNull(userPref, "userPref");
        String key = MalfunctionNotifier.constants.getPreferenceKeyBase() + "." + userPref.getUserId();
        PreferenceManager.getDefaultSharedPreferences(VtApplication.companion.getInstance()).edit().putBoolean(key, value).apply();
    }

    /**
     * Reads the same key from the supplied preferences, so it matches storePreference only when
     * given the default preferences. A null userPref or a missing key gives false.
     */
    public final boolean loadPreference(IUserPreferenceUtil userPref, SharedPreferences sharedPrefs) {
        Intrinsics.checkParameterIsNotNull(sharedPrefs, "sharedPrefs");
        boolean value;
        if (userPref != null) {
            String key = MalfunctionNotifier.constants.getPreferenceKeyBase() + "." + userPref.getUserId();
            value = sharedPrefs.getBoolean(key, false);
        } else {
            value = false;
        }
        return value;
    }

    /**
     * Companion instance through which other code reads the ids below.
     */
    public static final MalfunctionNotifier.NotificationIds constants;
    public static int malfunctionNotificationId;
    public static int diagnosticNotificationId;
    private static String preferenceKeyBase;
    private static int malfunctionRequestCode;
    private static int diagnosticRequestCode;

    private static final int getMalfunctionNotificationId() {
        return malfunctionNotificationId;
    }


    private static final int getDiagnosticNotificationId() {
        return diagnosticNotificationId;
    }


    private static final String getPreferenceKeyBase() {
        return preferenceKeyBase;
    }

    private static final int getMalfunctionRequestCode() {
        return malfunctionRequestCode;
    }

    private static final int getDiagnosticRequestCode() {
        return diagnosticRequestCode;
    }


    static {
        constants = new MalfunctionNotifier.NotificationIds(null);
        malfunctionNotificationId = 13387;
        diagnosticNotificationId = 13381;
        preferenceKeyBase = "UnreadDataDiagnosticAlert";
        malfunctionRequestCode = 1;
        diagnosticRequestCode = 2;
    }
}
