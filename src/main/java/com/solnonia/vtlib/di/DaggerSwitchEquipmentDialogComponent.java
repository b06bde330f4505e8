/*
 * Implements SwitchEquipmentDialogComponent for SwitchEquipmentDialog. The Builder takes an
 * AppComponent and the dialog, build refuses to proceed unless both are set, and the component
 * keeps the AppComponent. Each inject reads eight objects from it, from getFormatter through
 * getStorage, checks each for null and sets it on the dialog through the static setters of
 * DialogFieldSetters.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dialogs.DialogFieldSetters;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;

import dagger.internal.Preconditions;

public final class DaggerSwitchEquipmentDialogComponent implements SwitchEquipmentDialogComponent {
  /**
   * Kept for inject; nothing read from it is cached here between calls.
   */
  private AppComponent appComponent;

  private DaggerSwitchEquipmentDialogComponent(Builder builder) {

    initialize(builder);
  }

  public static SwitchEquipmentDialogComponent.Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(SwitchEquipmentDialog dialog) {
    injectSwitchEquipmentDialog(dialog);
  }

  /**
   * Eight setter calls in fixed order: a null from any getter throws after the earlier setters
   * have run, so a null from getEventBus leaves the first five fields set and the last three
   * unset.
   */
  private SwitchEquipmentDialog injectSwitchEquipmentDialog(SwitchEquipmentDialog instance) {
    DialogFieldSetters.setSyncAdapter(
        instance,
        Preconditions.checkNotNull(
            appComponent.getFormatter(),
            "Cannot return null from a non-@Nullable component method"));
    DialogFieldSetters.setStringUtils(
        instance,
        Preconditions.checkNotNull(
            appComponent.getDateUtil(),
            "Cannot return null from a non-@Nullable component method"));
    DialogFieldSetters.setContentResolver(
        instance,
        Preconditions.checkNotNull(
            appComponent.getContentResolver(),
            "Cannot return null from a non-@Nullable component method"));
    DialogFieldSetters.setDevicePrefs(
        instance,
        Preconditions.checkNotNull(
            appComponent.getPreferencesStore(),
            "Cannot return null from a non-@Nullable component method"));
    DialogFieldSetters.setLogUtils(
        instance,
        Preconditions.checkNotNull(
            appComponent.getNetworkUtil(),
            "Cannot return null from a non-@Nullable component method"));
    DialogFieldSetters.setSystemUtils(
        instance,
        Preconditions.checkNotNull(
            appComponent.getEventBus(),
            "Cannot return null from a non-@Nullable component method"));
    DialogFieldSetters.setSyncHelper(
        instance,
        Preconditions.checkNotNull(
            appComponent.getSyncAdapterHelper(),
            "Cannot return null from a non-@Nullable component method"));
    DialogFieldSetters.setSessionUtils(
        instance,
        Preconditions.checkNotNull(
            appComponent.getStorage(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private static final class Builder implements SwitchEquipmentDialogComponent.Builder {
    private SwitchEquipmentDialog dialog;

    private AppComponent appComponent;

    @Override
    public SwitchEquipmentDialogComponent.Builder setDialog(SwitchEquipmentDialog dialog) {
        return storeDialog(dialog);
    }

    @Override
    public SwitchEquipmentDialogComponent.Builder setAppComponent(AppComponent appComponent) {
      return storeAppComponent(appComponent);
    }

    @Override
    public SwitchEquipmentDialogComponent build() {
      // AppComponent is checked before the dialog, and each failure throws IllegalStateException
      // naming that type.
      if(appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      if(dialog == null) {
        throw new IllegalStateException(SwitchEquipmentDialog.class.getCanonicalName() + " must be set");
      }
      return new DaggerSwitchEquipmentDialogComponent(this);
    }

    /**
     * Rejects null right away through checkNotNull, so the checks in build only see a setter that
     * was never called.
     */
    public Builder storeDialog(SwitchEquipmentDialog dialog) {
      this.dialog = Preconditions.checkNotNull(dialog);
      return this;
    }

    public Builder storeAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
