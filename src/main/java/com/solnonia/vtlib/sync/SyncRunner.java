/*
 * Declares a sync that runs one request for an account and reports the object type it handles.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;

import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync2.SyncRequest;

public interface SyncRunner {

    void runSync(Account account, SyncRequest request);

    SyncObjectType getSyncType();
}
