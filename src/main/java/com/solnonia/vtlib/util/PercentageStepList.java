/*
 * Holds a fixed, ascending list of percentage ceilings (25, 50, 100). These are checked in order
 * against the share of time remaining, and index i is matched to the color at index i of
 * ColorSetList. The Object overloads of contains, indexOf, lastIndexOf and remove reject
 * non-Integer arguments with false or -1, and otherwise delegate to ArrayList.
 */
package com.solnonia.vtlib.util;

import java.util.ArrayList;

public final class PercentageStepList extends ArrayList<Integer> {

    /**
     * The ascending order matters because the first ceiling at or above the percentage wins. The
     * ceiling of 100 covers every value from 50 up to full.
     */
    PercentageStepList() {
        this.add(25);
        this.add(50);
        this.add(100);
    }

    public int count() {
        return super.size();
    }

    public boolean containsValue(Integer value) {
        return super.contains(value);
    }

    public int indexOfValue(Integer value) {
        return super.indexOf(value);
    }

    public int lastIndexOfValue(Integer value) {
        return super.lastIndexOf(value);
    }

    @Override
    public final boolean contains(Object element) {
        return element instanceof Integer ? this.containsValue((Integer)element) : false;
    }

    public boolean removeValue(Integer value) {
        return super.remove(value);
    }

    @Override
    public final int indexOf(Object element) {
        return element instanceof Integer ? this.indexOfValue((Integer)element) : -1;
    }

    @Override
    public final int lastIndexOf(Object element) {
        return element instanceof Integer ? this.lastIndexOfValue((Integer)element) : -1;
    }

    @Override
    public final boolean remove(Object element) {
        // An Integer argument removes by value, so removing 50 takes out the element 50, not index
        // 50.
        return element instanceof Integer ? this.removeValue((Integer)element) : false;
    }

    @Override
    public final int size() {
        return this.count();
    }
}
