/*
 * Implements DvirComponent for SelectDvirFormFragment. The Builder must receive an AppComponent
 * and the fragment, and build rejects either one missing; the instance keeps only the
 * AppComponent. Each inject pulls the content resolver, getLocationUtil's DvirManager,
 * getEventBus's AssetRepository and the sync request helper from it, then passes each to a static
 * setter on DvirHistoryInjector.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.dvir.DvirHistoryInjector;
import com.solnonia.drivertraq.dvir.SelectDvirFormFragment;

import dagger.internal.Preconditions;

public final class DaggerDvirComponent implements DvirComponent {
  /**
   * Assigned only in initialize; inject calls its getters each time rather than holding their
   * results.
   */
  private AppComponent appComponent;

  private DaggerDvirComponent(Builder builder) {

    initialize(builder);
  }

  public static DvirComponent.Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(SelectDvirFormFragment dvir) {
    injectSelectDvirFormFragment(dvir);
  }

  /**
   * No setter runs until its getter's result passes checkNotNull, yet a null from getEventBus
   * still leaves the content resolver and DvirManager already set.
   */
  private SelectDvirFormFragment injectSelectDvirFormFragment(SelectDvirFormFragment instance) {
    DvirHistoryInjector.setContentResolver(
        instance,
        Preconditions.checkNotNull(
            appComponent.getContentResolver(),
            "Cannot return null from a non-@Nullable component method"));
    DvirHistoryInjector.setSettings(
        instance,
        Preconditions.checkNotNull(
            appComponent.getLocationUtil(),
            "Cannot return null from a non-@Nullable component method"));
    DvirHistoryInjector.setRepository(
        instance,
        Preconditions.checkNotNull(
            appComponent.getEventBus(),
            "Cannot return null from a non-@Nullable component method"));
    DvirHistoryInjector.setSyncAdapter(
        instance,
        Preconditions.checkNotNull(
            appComponent.getSyncAdapterHelper(),
            "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private static final class Builder implements DvirComponent.Builder {
    private SelectDvirFormFragment dvir;

    private AppComponent appComponent;

    @Override
    public DvirComponent.Builder setDvir(SelectDvirFormFragment dvir) {
        return storeDvir(dvir);
    }

    @Override
    public DvirComponent.Builder setAppComponent(AppComponent appComponent) {
      return storeAppComponent(appComponent);
    }

    @Override
    public DvirComponent build() {
      // A missing AppComponent is reported before a missing fragment.
      if(appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      if(dvir == null) {
        throw new IllegalStateException(SelectDvirFormFragment.class.getCanonicalName() + " must be set");
      }
      return new DaggerDvirComponent(this);
    }

    /**
     * checkNotNull rejects null at once with a NullPointerException, so the null check in build
     * only catches a setter that was never called.
     */
    public Builder storeDvir(SelectDvirFormFragment dvir) {
      this.dvir = Preconditions.checkNotNull(dvir);
      return this;
    }

    public Builder storeAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
