/*
 * Start and stop lifecycle that DataTransferDiagnostics implements for its background check.
 */
package com.solnonia.vtlib.compliance_tests;

public interface DataTransferMonitor {
    void start();

    void stop();
}
