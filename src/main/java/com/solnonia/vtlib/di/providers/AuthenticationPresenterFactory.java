/*
 * Builds the presenter behind the AuthCallbacks.CredentialsCallback type for Dagger. It holds
 * eight providers, and on each get() it resolves every one of them in field order. It passes the
 * results to AuthenticationProviders.providePresenter, which also reads the adding-account flag
 * from the resolved Intent. Nothing is cached, so each call gives a new presenter built from fresh
 * provider lookups, and any sharing of instances has to come from the providers themselves.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.Intent;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.AuthCallbacks;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AuthenticationPresenterFactory implements Factory<AuthCallbacks.CredentialsCallback> {
  /**
   * Each field is tied to a providePresenter argument by position, not by name: this one feeds the
   * AccountCallback view, and the others follow in the same order.
   */
  private final Provider<AuthCallbacks.AccountCallback> viewProvider;

  private final Provider<SessionManager> appStateProvider;

  private final Provider<AccountCreator> authStoreProvider;

  private final Provider<SchedulerProvider> userSessionProvider;

  private final Provider<Context> contextProvider;

  private final Provider<AccountPropertyRequest> dataManagerProvider;

  /**
   * Feeds the Intent whose IS_ADDING_ACCOUNT extra sets the presenter's mode. A null Intent is
   * accepted downstream and means the flag is false.
   */
  private final Provider<Intent> intentProvider;

  private final Provider<AccountHelper> credentialsProvider;

  public AuthenticationPresenterFactory(Provider<AuthCallbacks.AccountCallback> viewProvider,
      Provider<SessionManager> appStateProvider, Provider<AccountCreator> authStoreProvider,
      Provider<SchedulerProvider> userSessionProvider, Provider<Context> contextProvider,
      Provider<AccountPropertyRequest> dataManagerProvider, Provider<Intent> intentProvider,
      Provider<AccountHelper> credentialsProvider) {
    this.viewProvider = viewProvider;
    this.appStateProvider = appStateProvider;
    this.authStoreProvider = authStoreProvider;
    this.userSessionProvider = userSessionProvider;
    this.contextProvider = contextProvider;
    this.dataManagerProvider = dataManagerProvider;
    this.intentProvider = intentProvider;
    this.credentialsProvider = credentialsProvider;
  }

  @Override
  public AuthCallbacks.CredentialsCallback get() {
    return providePresenter();
  }

  public AuthCallbacks.CredentialsCallback providePresenter() {
    // If providePresenter returned null, Preconditions.checkNotNull would throw
    // NullPointerException with this message, so get() never hands null to the caller.
    return Preconditions.checkNotNull(AuthenticationProviders.providePresenter(viewProvider.get(), appStateProvider.get(), authStoreProvider.get(), userSessionProvider.get(), contextProvider.get(), dataManagerProvider.get(), intentProvider.get(), credentialsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as calling the constructor; the argument order must match the eight providers above.
   */
  public static AuthenticationPresenterFactory create(Provider<AuthCallbacks.AccountCallback> viewProvider,
      Provider<SessionManager> appStateProvider, Provider<AccountCreator> authStoreProvider,
      Provider<SchedulerProvider> userSessionProvider, Provider<Context> contextProvider,
      Provider<AccountPropertyRequest> dataManagerProvider, Provider<Intent> intentProvider,
      Provider<AccountHelper> credentialsProvider) {
    return new AuthenticationPresenterFactory(viewProvider, appStateProvider, authStoreProvider, userSessionProvider, contextProvider, dataManagerProvider, intentProvider, credentialsProvider);
  }
}
