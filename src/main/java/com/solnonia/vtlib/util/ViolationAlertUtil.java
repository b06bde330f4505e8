package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.Intent;

import com.solnonia.model.IDriverViolation;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.service_violation.DriverViolationActivityDialog;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Raises the violation alert for a logged-in driver's violation, known by the driver's user id and
 * the time it occurs: once the time has come, and once for each violation.
 */
public final class ViolationAlertUtil {
    private final Context context;
    private final SessionManager sessionManager;
    /** The violations already alerted, as driver user id and time of occurrence. */
    private final Set<String> alerted = new HashSet<>();

    public ViolationAlertUtil(Context context, SessionManager sessionManager) {
        this.context = context.getApplicationContext();
        this.sessionManager = sessionManager;
    }

    public synchronized void showViolationAlert(long driverUserId, DateTime occurredAt) {
        String key = driverUserId + "@" + occurredAt.getMillis();
        if (occurredAt.isAfterNow() || alerted.contains(key)) {
            return;
        }
        for (IUserSession session : sessionManager.getLoggedInSessions()) {
            IDriverViolation violation = session.getHosAlgorithm().getLastHos().getViolation();
            if (session.getPreferenceUtil().getUserServerId() == driverUserId
                    && violation != null && violation.getOccurredAt().isEqual(occurredAt)) {
                alerted.add(key);
                Intent intent = new Intent(context, DriverViolationActivityDialog.class);
                intent.putExtra(DriverViolationActivityDialog.getRuleTitleKey(), violation.getTitle());
                intent.putExtra(DriverViolationActivityDialog.getMessageKey(), violation.getMessage());
                intent.putExtra(DriverViolationActivityDialog.getRuleImageKey(), R.drawable.driver_rule_warning);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        }
    }
}
