package com.solnonia.vtlib.services.service_vbus;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/** The vehicle-bus service tests' wait: idles the main looper until the check gives a value (20 s at most). */
final class Waits {

    private Waits() {
    }

    static <T> T waitFor(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
