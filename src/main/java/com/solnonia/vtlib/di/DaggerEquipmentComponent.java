/*
 * Implements EquipmentComponent for AddOrEditEquipmentDialog, and unlike the other components
 * shown it also builds a presenter. initialize wraps the dialog in an instance provider and
 * exposes that same dialog as the EquipmentContract.View2. It then sets up a memoized provider
 * that passes the view and the AssetRepository from getEventBus to
 * EquipmentProviders.provideEquipmentHandler. inject sets the preferences store and that presenter
 * on the dialog through EquipmentPresenterBinder. Because the presenter provider is a DoubleCheck,
 * the first inject creates the presenter and later injects on the same component reuse it.
 */
package com.solnonia.vtlib.di;

import com.solnonia.drivertraq.equipment.edit.AddOrEditEquipmentDialog;
import com.solnonia.drivertraq.equipment.edit.EquipmentContract;
import com.solnonia.drivertraq.equipment.edit.EquipmentPresenterBinder;
import com.solnonia.vtlib.di.providers.EquipmentProviders;
import com.solnonia.vtlib.util.AssetRepository;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DaggerEquipmentComponent implements EquipmentComponent {
  /**
   * Wraps the builder's dialog; the InstanceFactory's get returns that same object every time.
   */
  private Provider<AddOrEditEquipmentDialog> equipmentProvider;

  private Provider<EquipmentContract.View2> equipmentFactoryProvider;

  private UtilProvider utilProvider;

  private Provider<EquipmentContract.Presenter> equipmentPresenterProvider;

  private AppComponent appComponent;

  private DaggerEquipmentComponent(Builder builder) {

    initialize(builder);
  }

  public static EquipmentComponent.Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
    this.equipmentProvider = InstanceFactory.create(builder.equipment);
    // The raw Provider cast makes the dialog itself the presenter's view, which holds only while
    // AddOrEditEquipmentDialog implements EquipmentContract.View2.
    this.equipmentFactoryProvider = DoubleCheck.provider((Provider) equipmentProvider);
    this.utilProvider = new UtilProvider(builder.appComponent);
    // The lambda reads equipmentFactoryProvider and utilProvider lazily, so getEventBus is not
    // called until the first inject asks for the presenter; after that DoubleCheck returns the
    // stored presenter.
    this.equipmentPresenterProvider =
        DoubleCheck.provider((Provider<EquipmentContract.Presenter>) () -> EquipmentProviders.provideEquipmentHandler(equipmentFactoryProvider.get(), utilProvider.get()));
  }

  @Override
  public void inject(AddOrEditEquipmentDialog equipment) {
    injectAddOrEditEquipmentDialog(equipment);
  }

  private AddOrEditEquipmentDialog injectAddOrEditEquipmentDialog(
      AddOrEditEquipmentDialog instance) {
    EquipmentPresenterBinder.setPreferences(
        instance,
        Preconditions.checkNotNull(
            appComponent.getPreferencesStore(),
            "Cannot return null from a non-@Nullable component method"));
    // Preferences are set before the presenter is requested, so a null from getEventBus during
    // presenter creation throws with preferences already set.
    EquipmentPresenterBinder.setPresenter(instance, equipmentPresenterProvider.get());
    return instance;
  }

  /**
   * Not memoized: each get calls getEventBus again, but in this class it is called only from the
   * memoized presenter lambda.
   */
  private static class UtilProvider implements Provider<AssetRepository> {
    private final AppComponent appComponent;

    UtilProvider(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public AssetRepository get() {
      return provideUtil();
    }

    public AssetRepository provideUtil() {
      return Preconditions.checkNotNull(
          appComponent.getEventBus(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static final class Builder implements EquipmentComponent.Builder {
    private AddOrEditEquipmentDialog equipment;

    private AppComponent appComponent;

    @Override
    public EquipmentComponent.Builder setEquipment(AddOrEditEquipmentDialog equipment) {
        return storeEquipment(equipment);
    }

    @Override
    public EquipmentComponent.Builder setAppComponent(AppComponent appComponent) {
      return storeAppComponent(appComponent);
    }

    @Override
    public EquipmentComponent build() {
      if(appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      if(equipment == null) {
        throw new IllegalStateException(AddOrEditEquipmentDialog.class.getCanonicalName() + " must be set");
      }
      return new DaggerEquipmentComponent(this);
    }

    public Builder storeEquipment(AddOrEditEquipmentDialog equipment) {
      this.equipment = Preconditions.checkNotNull(equipment);
      return this;
    }

    public Builder storeAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
