/*
 * Holds the construction logic behind the authentication factories: building the presenter,
 * setting its adding-account flag from the launching Intent, and reading that Intent from the
 * fragment's host activity.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.Intent;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.AuthCallbacks;
import com.solnonia.vtlib.authentication.AuthenticatorFragment;
import com.solnonia.vtlib.authentication.AuthenticatorPresenter;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.scheduler.SchedulerProvider;

public abstract class AuthenticationProviders {
  static AuthCallbacks.CredentialsCallback providePresenter(AuthCallbacks.AccountCallback view, SessionManager appState,
                                              AccountCreator authStore,
                                              SchedulerProvider userSession, Context context,
                                              AccountPropertyRequest dataManager,
                                              Intent intent, AccountHelper credentials) {
    // Handles null: a missing Intent or an Intent without IS_ADDING_ACCOUNT both give false, so
    // the presenter is built with isAddingAccount false.
    boolean isAddingAccount = (intent != null) && intent.getBooleanExtra("IS_ADDING_ACCOUNT", false);

    // The constructor takes the scheduler provider after the account helper, so the arguments are
    // reordered relative to this method's parameters.
    return new AuthenticatorPresenter(view, appState, authStore, context, dataManager, credentials,
            userSession, isAddingAccount);
  }

  static Intent provideLoginIntent(AuthenticatorFragment view) {
    // Needs the fragment attached to an activity. Before attachment, getActivity() returns null
    // and this call throws.
    return view.getActivity().getIntent();
  }
}
