package com.solnonia.vtlib.network;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import start.HostAccountManager;

/**
 * The host's account service also for tokens: when no token is cached for the account,
 * blockingGetAuthToken asks the app's authenticator service (the manifest's
 * android.accounts.AccountAuthenticator), as Android's AccountManagerService does.
 * Use with @Config(shadows = HostTokenService.class).
 */
@Implements(AccountManager.class)
public class HostTokenService extends HostAccountManager {

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        String cached = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        if (cached != null) return cached;
        Context app = RuntimeEnvironment.getApplication();
        Bundle[] answer = new Bundle[1];
        try {
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().queryIntentServices(bind, 0).get(0);
            Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create().get();
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    answer[0] = result;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                }
            }, account, authTokenType, new Bundle());
        } catch (Exception e) {
            throw new IllegalStateException("the authenticator can't be asked", e);
        }
        return answer[0] == null ? null : answer[0].getString(AccountManager.KEY_AUTHTOKEN);
    }
}
