package com.solnonia.hvat;

import android.os.Looper;

import org.robolectric.Shadows;

/** The screens' tests let the main looper run the loaders' and workers' posts for a while. */
public final class MainLooper {

    private MainLooper() {
    }

    public static void settle() {
        settle(300);
    }

    /** Runs the main looper's posts every 10 ms for the given time. */
    public static void settle(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
