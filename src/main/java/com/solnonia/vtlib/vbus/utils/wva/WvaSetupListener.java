/*
 * Callbacks through which WvaConfigurator reports progress messages, success, or a failure.
 */
package com.solnonia.vtlib.vbus.utils.wva;

public interface WvaSetupListener {

    void onSuccess();

    void onError(Throwable e);

    void onProgress(String message);
}
