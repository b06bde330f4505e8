/*
 * Single-method callback that IUserPreferenceUtil registers; it receives one String.
 */
package com.solnonia.vtlib.model;

public interface OnUserPreferenceChangeListener {
    void onPreferenceChanged(String str);
}
