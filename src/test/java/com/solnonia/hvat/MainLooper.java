package com.solnonia.hvat;

import android.os.Looper;

import org.robolectric.Shadows;

/** The fleet screens' tests let the main looper run the loaders' and workers' posts for a while. */
public final class MainLooper {

    private MainLooper() {
    }

    public static void settle() {
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
