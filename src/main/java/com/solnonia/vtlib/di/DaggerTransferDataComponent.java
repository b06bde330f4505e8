/*
 * Implements TransferDataComponent for TransferDataDialog. The Builder collects the AppComponent
 * and the dialog, build rejects a missing one, and the component keeps the AppComponent. inject
 * reads nine objects from it, among them the AccountHelper, the FmcsaService and three provider
 * and table types. Each is null-checked and passed to one of the static inject methods of
 * TransferDataDialog_MembersInjector.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog;
import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog_MembersInjector;

import dagger.internal.Preconditions;

public final class DaggerTransferDataComponent implements TransferDataComponent {
  /**
   * The only field; every inject reads from it.
   */
  private AppComponent appComponent;

  private DaggerTransferDataComponent(Builder builder) {

    initialize(builder);
  }

  public static TransferDataComponent.Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(TransferDataDialog transferData) {
    injectTransferDataDialog(transferData);
  }

  /**
   * Nine calls in a fixed order: a null from getApiClient, the sixth, stops injection with the
   * first five fields set and the last three not.
   */
  private TransferDataDialog injectTransferDataDialog(TransferDataDialog instance) {
    TransferDataDialog_MembersInjector.injectAccountGeneral(
        instance,
        Preconditions.checkNotNull(
            appComponent.getAuthenticationManager(),
            "Cannot return null from a non-@Nullable component method"));
    TransferDataDialog_MembersInjector.injectAppUtils(
        instance,
        Preconditions.checkNotNull(
            appComponent.getDateUtil(),
            "Cannot return null from a non-@Nullable component method"));
    TransferDataDialog_MembersInjector.injectAssetDbHelper(
        instance,
        Preconditions.checkNotNull(
            appComponent.getEldEventDao(),
            "Cannot return null from a non-@Nullable component method"));
    TransferDataDialog_MembersInjector.injectDevicePrefs(
        instance,
        Preconditions.checkNotNull(
            appComponent.getPreferencesStore(),
            "Cannot return null from a non-@Nullable component method"));
    TransferDataDialog_MembersInjector.injectDriverHistoryDbHelper(
        instance,
        Preconditions.checkNotNull(
            appComponent.getTripDao(), "Cannot return null from a non-@Nullable component method"));
    TransferDataDialog_MembersInjector.injectFmcsaApiRequest(
        instance,
        Preconditions.checkNotNull(
            appComponent.getApiClient(), "Cannot return null from a non-@Nullable component method"));
    TransferDataDialog_MembersInjector.injectNetworkUtils(
        instance,
        Preconditions.checkNotNull(
            appComponent.getPermissionUtil(),
            "Cannot return null from a non-@Nullable component method"));
    TransferDataDialog_MembersInjector.injectUserDbHelper(
        instance,
        Preconditions.checkNotNull(
            appComponent.getWorkOrderDao(),
            "Cannot return null from a non-@Nullable component method"));
    TransferDataDialog_MembersInjector.injectUserUtils(
        instance,
        Preconditions.checkNotNull(
            appComponent.getStorage(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private static final class Builder implements TransferDataComponent.Builder {
    private TransferDataDialog transferData;

    private AppComponent appComponent;

    @Override
    public TransferDataComponent.Builder setTransferData(TransferDataDialog transferData) {
        return storeTransferData(transferData);
    }

    @Override
    public TransferDataComponent.Builder setAppComponent(AppComponent appComponent) {
      return storeAppComponent(appComponent);
    }

    @Override
    public TransferDataComponent build() {
      // Checks run AppComponent first, then the dialog, each throwing IllegalStateException with
      // that type's canonical name.
      if(appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      if(transferData == null) {
        throw new IllegalStateException(TransferDataDialog.class.getCanonicalName() + " must be set");
      }
      return new DaggerTransferDataComponent(this);
    }

    /**
     * storeTransferData and storeAppComponent throw NullPointerException on null, so the state
     * check in build catches only an omitted call.
     */
    public Builder storeTransferData(TransferDataDialog transferData) {
      this.transferData = Preconditions.checkNotNull(transferData);
      return this;
    }

    public Builder storeAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
