/*
 * Passes just the first click of a burst to onSafeClick; later clicks only bump a counter until a
 * reset posted on the view zeroes it delayMillis later (150 ms by default).
 */
package com.solnonia.drivertraq.certify;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private final long delayMillis;
    private int clickCount = 0;

    protected DebouncedClickListener(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    protected DebouncedClickListener() {
        this(150L);
    }

    private final Runnable resetClickCount = () -> clickCount = 0;

    @Override
    public final void onClick(View v) {
        clickCount++;

        if (clickCount == 1) {
            try {
                onSafeClick(v);
            } finally {
                // Posted in finally, so a throwing handler still re-arms the listener.
                v.postDelayed(resetClickCount, delayMillis);
            }
        }
    }

    protected abstract void onSafeClick(View v);
}
