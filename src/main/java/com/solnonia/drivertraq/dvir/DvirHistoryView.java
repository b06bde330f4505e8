package com.solnonia.drivertraq.dvir;

/**
 * The DVIR history view under the name the Dagger wiring binds the fragment as.
 */
public interface DvirHistoryView extends DvirHistoryContract.DvirHistoryView {
}
