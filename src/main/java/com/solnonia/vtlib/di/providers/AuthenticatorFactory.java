/*
 * Supplies the server authenticator object to Dagger by delegating to AuthModule with a Context
 * and an OkHttpHelper, adding only a null check on the result.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.network.OkHttpHelper;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Factory for SolnoNiaServerAuthenticator. Each get() calls AuthModule.provideAuthenticator
 * again, resolving the context first and then the OkHttpHelper.
 */
public final class AuthenticatorFactory implements Factory<SolnoNiaServerAuthenticator> {
  private final Provider<Context> contextProvider;

  /**
   * Supplies the OkHttpHelper given as the second argument to provideAuthenticator.
   */
  private final Provider<OkHttpHelper> configProvider;

  public AuthenticatorFactory(Provider<Context> contextProvider,
      Provider<OkHttpHelper> configProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
  }

  @Override
  public SolnoNiaServerAuthenticator get() {
    return provideAuthenticator();
  }

  public SolnoNiaServerAuthenticator provideAuthenticator() {
    // A null result from AuthModule becomes a NullPointerException carrying this message, so
    // callers of get() never receive null.
    return Preconditions.checkNotNull(AuthModule.provideAuthenticator(contextProvider.get(), configProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to the constructor with the same two providers.
   */
  public static AuthenticatorFactory create(Provider<Context> contextProvider,
      Provider<OkHttpHelper> configProvider) {
    return new AuthenticatorFactory(contextProvider, configProvider);
  }
}
