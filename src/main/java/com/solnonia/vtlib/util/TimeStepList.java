/*
 * Holds a fixed, ascending list of remaining-time ceilings (1 hour, 3 hours, 1000 days). They are
 * checked in order with isShorterThan, and index i selects the color at index i of ColorSetList.
 * The Object overloads of contains, indexOf, lastIndexOf and remove reject non-Duration arguments
 * with false or -1, and otherwise delegate to ArrayList.
 */
package com.solnonia.vtlib.util;

import java.util.ArrayList;

import org.joda.time.Duration;

public final class TimeStepList extends ArrayList<Duration> {
    /**
     * Example: 90 minutes is not under 1 hour but is under 3 hours, so index 1 is used. Anything
     * from 3 hours up to just under 1000 days falls to the last entry.
     */
    TimeStepList() {
        this.add(Duration.standardHours(1));
        this.add(Duration.standardHours(3));
        this.add(Duration.standardDays(1000));
    }

    public int count() {
        return super.size();
    }

    /**
     * Lookups use Duration equality, so any Duration of the same length matches an entry.
     */
    public boolean containsValue(Duration value) {
        return super.contains(value);
    }

    public int indexOfValue(Duration value) {
        return super.indexOf(value);
    }

    public int lastIndexOfValue(Duration value) {
        return super.lastIndexOf(value);
    }

    @Override
    public final boolean contains(Object element) {
        return element instanceof Duration ? this.containsValue((Duration)element) : false;
    }

    public boolean removeValue(Duration value) {
        return super.remove(value);
    }

    @Override
    public final int indexOf(Object element) {
        return element instanceof Duration ? this.indexOfValue((Duration)element) : -1;
    }

    @Override
    public final int lastIndexOf(Object element) {
        return element instanceof Duration ? this.lastIndexOfValue((Duration)element) : -1;
    }

    @Override
    public final boolean remove(Object element) {
        return element instanceof Duration ? this.removeValue((Duration)element) : false;
    }

    @Override
    public final int size() {
        return this.count();
    }
}
