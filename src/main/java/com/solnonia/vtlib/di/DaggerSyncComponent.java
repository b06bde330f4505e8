/*
 * Implements SyncComponent for ConnectVehicleDialogFragment. The Builder needs the AppComponent
 * and the fragment, and inject sets a single field: the UserPermissions from getStorage, passed
 * through ConnectionManagerBinder.setConnectionManager after a null check.
 */
package com.solnonia.vtlib.di;

import com.solnonia.vtlib.dialogs.device.ConnectVehicleDialogFragment;
import com.solnonia.vtlib.dialogs.device.ConnectionManagerBinder;

import dagger.internal.Preconditions;

public final class DaggerSyncComponent implements SyncComponent {
  private AppComponent appComponent;

  private DaggerSyncComponent(Builder builder) {

    initialize(builder);
  }

  public static SyncComponent.Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(ConnectVehicleDialogFragment formView) {
    injectConnectVehicleDialogFragment(formView);
  }

  /**
   * A null from getStorage throws NullPointerException before the setter runs, so the fragment is
   * left untouched.
   */
  private ConnectVehicleDialogFragment injectConnectVehicleDialogFragment(
      ConnectVehicleDialogFragment instance) {
    ConnectionManagerBinder.setConnectionManager(
            instance,
        Preconditions.checkNotNull(
            appComponent.getStorage(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private static final class Builder implements SyncComponent.Builder {
    private ConnectVehicleDialogFragment formView;

    private AppComponent appComponent;

    @Override
    public SyncComponent.Builder setFormView(ConnectVehicleDialogFragment formView) {
        return storeForm(formView);
    }

    @Override
    public SyncComponent.Builder setAppComponent(AppComponent appComponent) {
      return storeAppComponent(appComponent);
    }

    @Override
    public SyncComponent build() {
      // Both builder values must be set; a missing AppComponent is reported ahead of a missing
      // fragment.
      if(appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      if(formView == null) {
        throw new IllegalStateException(ConnectVehicleDialogFragment.class.getCanonicalName() + " must be set");
      }
      return new DaggerSyncComponent(this);
    }

    /**
     * Reached from setFormView and from the module alias; a null argument throws here instead of
     * reaching build.
     */
    public Builder storeForm(ConnectVehicleDialogFragment formView) {
      this.formView = Preconditions.checkNotNull(formView);
      return this;
    }

    public Builder storeAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
