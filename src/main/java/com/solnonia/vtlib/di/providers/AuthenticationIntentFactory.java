/*
 * Supplies the Intent of the activity that hosts an AuthenticatorFragment as a Dagger Factory.
 * Each get() asks the fragment provider for a fragment and passes it to
 * AuthenticationProviders.provideLoginIntent, and nothing is cached between calls.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Intent;
import com.solnonia.vtlib.authentication.AuthenticatorFragment;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AuthenticationIntentFactory implements Factory<Intent> {
  private final Provider<AuthenticatorFragment> viewProvider;

  public AuthenticationIntentFactory(Provider<AuthenticatorFragment> viewProvider) {
    this.viewProvider = viewProvider;
  }

  @Override
  public Intent get() {
    return provideLoginIntent();
  }

  public Intent provideLoginIntent() {
    // If the host activity hands back a null Intent, this throws NullPointerException with the
    // message instead of returning null.
    return Preconditions.checkNotNull(AuthenticationProviders.provideLoginIntent(viewProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AuthenticationIntentFactory create(Provider<AuthenticatorFragment> viewProvider) {
    return new AuthenticationIntentFactory(viewProvider);
  }
}
