package com.solnonia.vtlib.gcm;

import android.accounts.Account;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.VtJobService;

/**
 * Handle refresh tokens from the Firebase platform, and save them to the app preferences.
 */
public class VtInstanceIdListenerService extends FirebaseInstanceIdService {

    private AppPreferences preferences;
    private AccountHelper accountHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        AppComponent appComponent = VtApplication.instance.getAppComponent();
        // These are fetched in onCreate because onTokenRefresh depends on both.
        preferences = appComponent.getPreferencesStore();
        accountHelper = appComponent.getAuthenticationManager();
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        saveRefreshToken(FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * Saves the token to the app preferences, clears the stored token of every account and
     * schedules the job service.
     * @param token unique sender id
     */
    private void saveRefreshToken(String token) {
        // The token is stored before validation, so a null or empty token overwrites the saved
        // one.
        preferences.setGcmRegistrationId(token);

        // An empty token is reported but not rejected, and processing continues.
        if (TextUtils.isEmpty(token)) {
            FirebaseCrash.report(new ReportException("Refresh token should never be null or empty: " + token, null));
        }

        // Clears the token stored with each account, so none keeps the superseded value.
        for (Account account : accountHelper.getAccounts()) {
            accountHelper.getAccountManager().setUserData(account, AccountHelper.Companion.getGcmTokenKey(), null);
        }

        // Scheduled only after every account's token has been cleared.
        VtJobService.Companion.schedule(this);
    }


}
