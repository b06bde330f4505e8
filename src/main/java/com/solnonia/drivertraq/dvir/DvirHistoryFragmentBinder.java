/*
 * Assigns a presenter to a DvirHistoryFragment's package-private field from within the same
 * package.
 */
package com.solnonia.drivertraq.dvir;

public final class DvirHistoryFragmentBinder {

    public static void bindPresenter(DvirHistoryFragment fragment, DvirHistoryContract.DvirHistoryPresenter presenter) {
        fragment.presenter = presenter;
    }

}
