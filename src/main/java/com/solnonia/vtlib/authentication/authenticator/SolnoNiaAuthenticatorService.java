/*
 * Bound Android service whose onBind builds a new SolnoNiaAccountAuthenticator and hands its
 * binder to the account framework.
 */
package com.solnonia.vtlib.authentication.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SolnoNiaAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        SolnoNiaAccountAuthenticator authenticator = new SolnoNiaAccountAuthenticator(this);
        return authenticator.getIBinder();
    }

}
