/*
 * Maps rows of the logged-in-user table to IVtAccount objects and back, and manages two per-row
 * flags, is_primary and is_background_service, that are meant to sit on one email at a time.
 * makePrimary and makeBackgroundService each build a batch that first clears the flag on every
 * other email, then either updates the existing row or inserts a new one. applyOperations runs
 * that batch and copies a new row's id onto the account. hasAccount picks between update and
 * insert, so it runs before the batch is applied and the choice rests on the table as it was at
 * that moment.
 */
package com.solnonia.vtlib.provider.adapters;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.IVtAccount;
import com.solnonia.vtlib.model.impl.VtAccount;
import com.solnonia.vtlib.provider.VtContract;

import java.util.ArrayList;

public class AccountTable extends ModelAdapter {

    private static final String logTag = AccountTable.class.getSimpleName();

    public AccountTable(Context resolver) {
        super(resolver, VtContract.LoggedInUser.CONTENT_URI,
              VtContract.LoggedInUser.COLUMNS);
    }

    /**
     * Reads the row at the cursor's current position, with the email column becoming the account
     * token. A flag counts as set only when its column holds exactly 1; any other value reads as
     * false. The base columns are then filled on the same object by fillFromCursor.
     */
    public IVtAccount readAccount(Cursor c) {
        String token = c.getString(c.getColumnIndex("email"));
        boolean primary = c.getInt(c.getColumnIndex("is_primary")) == 1;
        IVtAccount account = new VtAccount(token, primary);
        account.setSyncEnabled(
                c.getInt(c.getColumnIndex("is_background_service")) == 1);
        return (IVtAccount) fillFromCursor(c, account);
    }

    /**
     * Writes the two flags as 1 or 0 on top of the base columns: is_primary comes from isLoggedIn
     * and is_background_service from isPremium.
     */
    public ContentValues accountToValues(IVtAccount account) {
        ContentValues cv = baseValues(account);
        cv.put("email", account.getAccountToken());
        cv.put("is_primary", account.isLoggedIn() ? 1 : 0);
        cv.put("is_background_service", account.isPremium() ? 1 : 0);
        return cv;
    }

    public IVtAccount makeBackgroundService(IVtAccount account) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String token = account.getAccountToken();
        // Clears the flag on every row whose email differs from this one, so after the batch only
        // this email carries it. This clear is always operation 0, which applyOperations relies on
        // when it reads the result at index 1.
        ContentProviderOperation deleteOld = ContentProviderOperation.newUpdate(VtContract.LoggedInUser.CONTENT_URI)
                .withValue("is_background_service", false)
                .withSelection("email != ? AND is_background_service == ?",
                               new String[]{token, String.valueOf(1)}).build();
        ops.add(deleteOld);
        if (hasAccount(token)) {
            ops.add(backgroundServiceUpdate(token));
        } else {
            // A new row is inserted from accountToValues, so its is_background_service comes from
            // isPremium and is not forced to 1.
            addInsertOperation(ops, account);
        }
        applyOperations(ops, account);
        return account;
    }

    private ContentProviderOperation backgroundServiceUpdate(String token) {
        return ContentProviderOperation.newUpdate(VtContract.LoggedInUser.CONTENT_URI)
                .withValue("is_background_service", true)
                .withSelection("email = ?", new String[]{token}).build();
    }

    public void makePrimary(IVtAccount account) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String token = account.getAccountToken();
        // Same two-step pattern as makeBackgroundService, here for is_primary: clear every other
        // email first, then set or insert this one.
        ContentProviderOperation deleteOld = ContentProviderOperation.newUpdate(VtContract.LoggedInUser.CONTENT_URI)
                .withValue("is_primary", false)
                .withSelection("email != ? AND is_primary == ?",
                               new String[]{token, String.valueOf(1)}).build();
        ops.add(deleteOld);
        if (hasAccount(token)) {
            ops.add(primaryUpdate(token));
        } else {
            addInsertOperation(ops, account);
        }
        applyOperations(ops, account);
    }

    private ContentProviderOperation primaryUpdate(String token) {
        return ContentProviderOperation.newUpdate(VtContract.LoggedInUser.CONTENT_URI)
                .withValue("is_primary", true)
                .withSelection("email = ?", new String[]{token})
                .build();
    }

    /** A row inserted here gives its id to the account, as an account read from the table has it. */
    private void applyOperations(ArrayList<ContentProviderOperation> ops, IVtAccount account) {
        try {
            ContentProviderResult[] results = getResolver().applyBatch(VtContract.AUTHORITY, ops);
            // Index 1 holds the operation that follows the clear. An update result carries no uri,
            // so only the insert branch sets the id. On failure the error is only logged, the
            // account keeps its old value and the caller gets no signal.
            if (results[1].uri != null) account.setCreatedMillis(ContentUris.parseId(results[1].uri));
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(logTag, "Error executing operations", e);
        }
    }

    public boolean hasAccount(String token) {
        boolean hasAccount = false;
        // A null token skips the query and reports false.
        if (token != null) {
            Cursor c = getResolver().query(VtContract.LoggedInUser.CONTENT_URI,
                                           new String[]{"_id"},
                                           "email= ?",
                                           new String[]{token}, null);
            hasAccount = c.getCount() > 0;
            c.close();
        }
        return hasAccount;
    }

    public int deleteAccount(String myEmail) {
        int rowsDeleted = 0;
        // A null or empty email deletes nothing and returns 0.
        if (!TextUtils.isEmpty(myEmail)) {
            rowsDeleted = getResolver().delete(VtContract.LoggedInUser.CONTENT_URI,
                                               "email= ?",
                                               new String[]{myEmail});
        }
        return rowsDeleted;
    }

    public void deleteAccounts(ArrayList<Account> accounts) {
        for (Account account : accounts) {
            // Each Android account's name is used as the email whose row is deleted.
            deleteAccount(account.name);
        }
    }

    @Override
    public IModel fromCursor(Cursor c) {
        return readAccount(c);
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return accountToValues((IVtAccount) model);
    }
}
