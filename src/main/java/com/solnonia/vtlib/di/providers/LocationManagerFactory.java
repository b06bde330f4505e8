/*
 * Looks up the system LocationManager through the provided Context, using
 * ServiceModule.provideLocationManager.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.location.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class LocationManagerFactory implements Factory<LocationManager> {
  private final Provider<Context> contextProvider;

  public LocationManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationManager get() {
    return provide();
  }

  public LocationManager provide() {
    // getSystemService can return null when the service is unavailable. In that case checkNotNull
    // throws NullPointerException instead of handing null to whatever consumes the
    // LocationManager.
    return Preconditions.checkNotNull(ServiceModule.provideLocationManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static LocationManagerFactory create(Provider<Context> contextProvider) {
    return new LocationManagerFactory(contextProvider);
  }
}
