/*
 * Pairs a duration limit with the time used and what remains.
 */
package com.solnonia.model.impl;

import org.joda.time.Duration;

public class TriSpan {
    public final Duration limit;
    public final Duration used;
    public final Duration left;

    public TriSpan(Duration limit, Duration used) {
        this.limit = limit;
        this.used = used;
        // Can go negative: a limit of 11h with 12h used gives minus 1h.
        this.left = limit.minus(used);
    }
}
