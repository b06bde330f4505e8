/*
 * Random subclass with one instance per thread, reached through getInstance, whose seed cannot be
 * changed once it has been built. It keeps its own 48-bit state and overrides next, so every
 * inherited nextX method draws from that state.
 */
package com.solnonia.vtlib.util;

import java.util.Random;

public class SafeRandom extends Random {
    /**
     * Each thread lazily gets its own instance, so the generator is never shared across threads.
     */
    private static final ThreadLocal<SafeRandom> instances = new ThreadLocal() {
        protected Object initialValue() {
            return this.createInstance();
        }

        protected SafeRandom createInstance() {
            return new SafeRandom();
        }
    };

    private long seed;

    // Still false while Random's constructor seeds the generator, locked afterwards
    boolean seedLocked= true;
    
    public static SafeRandom getInstance() {
        return (SafeRandom)instances.get();
    }

    public void setSeed(long seed) {
        if (this.seedLocked) {
            // Reached on every call made after construction.
            throw new UnsupportedOperationException();
        } else {
            // Scrambles the seed with the multiplier and keeps the low 48 bits (the mask is 2^48 −
            // 1).
            this.seed = (seed ^ 25214903917L) & 281474976710655L;
        }
    }

    protected int next(int bits) {
        // Linear congruential step on the 48-bit state; the top bits are then returned.
        this.seed = this.seed * 25214903917L + 11L & 281474976710655L;
        return (int)(this.seed >>> 48 - bits);
    }

    /**
     * Equal bounds are rejected as well. For example, start 2, end 5 and nextDouble 0.5 give 3.5;
     * the result lies in [start, end).
     */
    public double nextDoubleInRange(double start, double end) {
        if (start >= end) {
            throw new IllegalArgumentException();
        } else {
            return this.nextDouble() * (end - start) + start;
        }
    }
    
    SafeRandom() {
    }
}
