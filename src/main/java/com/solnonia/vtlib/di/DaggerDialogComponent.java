/*
 * Implements DialogComponent for AddExceptionDialog. The Builder collects an AppComponent and the
 * dialog, build checks that both are set, and the component keeps only the AppComponent. Each
 * inject call reads four objects from that AppComponent and passes each one, after a null check,
 * to a static setter on DialogInjector for the given dialog.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dialogs.AddExceptionDialog;
import com.solnonia.drivertraq.dialogs.DialogInjector;

import dagger.internal.Preconditions;

public final class DaggerDialogComponent implements DialogComponent {
  /**
   * Assigned once in initialize; the getters are called again on every inject and nothing is
   * cached in this class.
   */
  private AppComponent appComponent;

  private DaggerDialogComponent(Builder builder) {

    initialize(builder);
  }

  /**
   * Returns the private Builder typed as DialogComponent.Builder, so callers reach it only through
   * the interface methods and their default aliases.
   */
  public static DialogComponent.Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(AddExceptionDialog dialog) {
    injectAddExceptionDialog(dialog);
  }

  /**
   * The setters run in this order, so a null from getNetworkUtil throws after preferences and the
   * DriverDailyAdapter are already set, leaving the dialog partly injected.
   */
  private AddExceptionDialog injectAddExceptionDialog(AddExceptionDialog instance) {
    DialogInjector.setDevicePrefs(
        instance,
        Preconditions.checkNotNull(
            appComponent.getPreferencesStore(),
            "Cannot return null from a non-@Nullable component method"));
    DialogInjector.setDriverDailyDbHelper(
        instance,
        Preconditions.checkNotNull(
            appComponent.getUserDao(),
            "Cannot return null from a non-@Nullable component method"));
    DialogInjector.setDriverDailyUtil(
        instance,
        Preconditions.checkNotNull(
            appComponent.getNetworkUtil(),
            "Cannot return null from a non-@Nullable component method"));
    DialogInjector.setSyncHelper(
        instance,
        Preconditions.checkNotNull(
            appComponent.getSyncAdapterHelper(),
            "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private static final class Builder implements DialogComponent.Builder {
    private AddExceptionDialog dialog;

    private AppComponent appComponent;

    @Override
    public DialogComponent.Builder setDialog(AddExceptionDialog dialog) {
        return storeDialog(dialog);
    }

    @Override
    public DialogComponent.Builder setAppComponent(AppComponent appComponent) {
      return storeAppComponent(appComponent);
    }

    @Override
    public DialogComponent build() {
      // AppComponent is checked first, so with neither value set the message names AppComponent; a
      // null passed to a setter fails earlier, inside storeDialog or storeAppComponent.
      if(appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      if(dialog == null) {
        throw new IllegalStateException(AddExceptionDialog.class.getCanonicalName() + " must be set");
      }
      return new DaggerDialogComponent(this);
    }

    public Builder storeDialog(AddExceptionDialog dialog) {
      this.dialog = Preconditions.checkNotNull(dialog);
      return this;
    }

    public Builder storeAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
