package com.solnonia.vtlib.dialogs;

import android.accounts.Account;
import android.os.Bundle;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.dialogs.PasswordResetDialog;
import com.solnonia.vtlib.model.IUserSession;

/**
 * Changes the password of the signed-in user: the server has no change call, so the dialog asks
 * it for a password reset e-mail for the foreground session's account (the reset dialog,
 * prefilled with that account's name).
 */
public class ChangePasswordDialog extends PasswordResetDialog {

    public static ChangePasswordDialog newInstance() {
        String accountName = "";
        IUserSession session = VtApplication.Companion.getInstance().getAppComponent().getAppConfig().getForegroundSession();
        if (session != null) {
            Account account = session.getAccount();
            if (account != null) {
                accountName = account.name;
            }
        }
        Bundle args = new Bundle();
        args.putString("email", accountName);
        ChangePasswordDialog dialog = new ChangePasswordDialog();
        dialog.setArguments(args);
        return dialog;
    }
}
