/*
 * Holds one global flag that starts false and only has a reader.
 */
package com.solnonia.vtlib.app;

public class AppFlags {

    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }
}
