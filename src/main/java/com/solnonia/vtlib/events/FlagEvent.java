package com.solnonia.vtlib.events;

/**
 * Convenience class holding a flag
 */
public class FlagEvent {

    private final boolean flag;

    /**
     * The flag is fixed here and never changes.
     */
    public FlagEvent(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
