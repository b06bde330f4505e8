package com.solnonia.drivertraq.dvir;

/**
 * Members injector the Dagger component calls for DvirHistoryFragment: it sets the presenter.
 */
public final class DvirHistoryFragment_MembersInjector {

    public static void injectPresenter(DvirHistoryFragment fragment, DvirHistoryContract.DvirHistoryPresenter presenter) {
        DvirHistoryFragmentBinder.bindPresenter(fragment, presenter);
    }
}
