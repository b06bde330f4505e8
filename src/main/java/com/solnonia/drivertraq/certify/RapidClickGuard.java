package com.solnonia.drivertraq.certify;

import android.os.SystemClock;

public final class RapidClickGuard {
    private static final int RAPIDE_CLICK_THRESHOLD = 500;
    /**
     * Static, so one 500 ms window is shared by every caller of the singleton.
     */
    private static long lastClickTime = 0L;

    // Singleton instance
    public static final RapidClickGuard INSTANCE = new RapidClickGuard();

    // Private constructor to prevent external instantiation
    private RapidClickGuard() {
    }

    /**
     * True when under 500 ms has passed since the last accepted click, on the monotonic boot
     * clock.
     */
    public final boolean isRapidClick() {
        boolean rapidClick;
        if (SystemClock.elapsedRealtime() - lastClickTime < RAPIDE_CLICK_THRESHOLD) {
            rapidClick = true;
        } else {
            // Only accepted clicks update the click time
            lastClickTime = SystemClock.elapsedRealtime();
            rapidClick = false;
        }

        return rapidClick;
    }
}
