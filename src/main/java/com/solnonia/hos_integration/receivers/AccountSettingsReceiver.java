/*
 * Answers an account settings request by reading three flags from the injected
 * HosAccountProperties. It wraps them in an AccountSettingsUtil value and broadcasts it as JSON on
 * the request's action plus "_RESULT". The reply holds only that JSON extra, with no RESULT_CODE
 * or REQUEST_CODE.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.solnonia.vtlib.util.HosAccountProperties;

public final class AccountSettingsReceiver extends AbstractReceiver {

    private final HosAccountProperties accountPropertyUtil;
    private final Gson gson;

    public AccountSettingsReceiver(
            Context context,
            Intent intent,
            HosAccountProperties accountPropertyUtil,
            Gson gson) {
        super(context, intent);
        this.accountPropertyUtil = accountPropertyUtil;
        this.gson = gson;
    }

    public void handle() {
        // String concatenation here, unlike concat, turns a null action into "null_RESULT" instead
        // of throwing.
        String resultAction = getIntent().getAction() + "_RESULT";

        // The argument order maps personal conveyance shown, yard moves shown and team driving
        // enabled onto the three constructor parameters. Gson writes the private field names as
        // JSON keys unless the injected instance has a naming policy.
        Intent intent = new Intent(resultAction)
                .putExtra("HOS_EXTRA_ACCOUNT_SETTINGS_JSON",
                          gson.toJson(
                                  new AccountSettingsUtil(accountPropertyUtil.isPersonalConveyanceShown(),
                                          accountPropertyUtil.isYardMovesShown(),
                                          accountPropertyUtil.isTeamDrivingEnabled())));
        getContext().sendBroadcast(intent);
    }

    /**
     * Immutable value holder; equality and hashing use all three flags.
     */
    public static final class AccountSettingsUtil  {

        private final boolean personalConveyanceAllowed;
        private final boolean yardMovesAllowed;
        private final boolean isTeamDrivingSupported;

        public AccountSettingsUtil(boolean personalConveyanceAllowed, boolean yardMovesAllowed, boolean isTeamDrivingSupported) {
            this.personalConveyanceAllowed = personalConveyanceAllowed;
            this.yardMovesAllowed = yardMovesAllowed;
            this.isTeamDrivingSupported = isTeamDrivingSupported;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AccountSettingsUtil)) {
                return false;
            }
            AccountSettingsUtil other = (AccountSettingsUtil) o;
            return personalConveyanceAllowed == other.personalConveyanceAllowed
                    && yardMovesAllowed == other.yardMovesAllowed
                    && isTeamDrivingSupported == other.isTeamDrivingSupported;
        }

        @Override
        public int hashCode() {
            // Each flag counts as 1 or 0 and is folded in with multiplier 31: (true, false, true)
            // gives 1, then 31, then 962.
            int result = personalConveyanceAllowed ? 1 : 0;
            result = result * 31 + (yardMovesAllowed ? 1 : 0);
            result = result * 31 + (isTeamDrivingSupported ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "AccountSettingsUtil(personalConveyanceAllowed=" + personalConveyanceAllowed
                    + ", yardMovesAllowed=" + yardMovesAllowed
                    + ", isTeamDrivingSupported=" + isTeamDrivingSupported + ")";
        }
    }

}
