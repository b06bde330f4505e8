/*
 * Answers a driver profile request with name, carrier, driving rule and home terminal time zone
 * extras, built from the user permissions and the session's preferences.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnonia.model.IUser;
import com.solnonia.vtlib.util.UserPermissions;

public class DriverProfileReceiver extends AbstractReceiver {

    private final UserPermissions userPermissions;


    public DriverProfileReceiver(Context context, Intent intent, UserPermissions userPermissions) {
        super(context, intent);
        this.userPermissions = userPermissions;
    }

    public void handle() {
        // The same getRefreshMillis value passed here is also sent as HOS_EXTRA_DP_DRIVER_ID
        // below.
        IUser user = userPermissions.getUser(getUserPreferenceUtil().getRefreshMillis());

        // The reply carries RESULT_OK but no REQUEST_CODE. A null user yields empty first and last
        // names, the rule is the cycle enum's name, and the time zone is sent as its ID.
        Intent intent = new Intent(getIntent().getAction().concat("_RESULT"))
                .putExtra("RESULT_CODE", Activity.RESULT_OK)
                .putExtra("HOS_EXTRA_DP_FIRST_NAME", user != null ? user.getFirstName() : "")
                .putExtra("HOS_EXTRA_DP_LAST_NAME", user != null ? user.getLastName() : "")
                .putExtra("HOS_EXTRA_DP_DRIVER_ID", getUserPreferenceUtil().getRefreshMillis())
                .putExtra("HOS_EXTRA_DP_CARRIER_NAME", getUserPreferenceUtil().getCarrier())
                .putExtra("HOS_EXTRA_DP_CARRIER_DOT_NUMBER", getUserPreferenceUtil().getCarrierUsDotNumber())
                .putExtra("HOS_EXTRA_DP_DRIVING_RULE", getUserPreferenceUtil().getPrimaryCycle().name())
                .putExtra("HOS_EXTRA_DP_HOME_TERMINAL_TIMEZONE", getUserPreferenceUtil().getHomeTerminalTimeZone().getID());

        getContext().sendBroadcast(intent);
    }
}
