/*
 * Holds a fixed, ordered list of three color resource ids: red, amber, green. Index i is used
 * together with index i of PercentageStepList or TimeStepList to color the countdown arc. The
 * Object overloads of contains, indexOf, lastIndexOf and remove return false or -1 for non-Integer
 * arguments. Otherwise they delegate to ArrayList through the typed helpers, and size goes through
 * count.
 */
package com.solnonia.vtlib.util;

import java.util.ArrayList;

import com.solnonia.vtlib.R;

public final class ColorSetList extends ArrayList<Integer> {
    /**
     * The order must stay aligned with the step lists, because updateArcProgress picks a color by
     * the index of the first matching step.
     */
    ColorSetList() {
        this.add(R.color.time_remaining_red);
        this.add(R.color.time_remaining_amber);
        this.add(R.color.time_remaining_green);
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
        return element instanceof Integer ? indexOfValue((Integer)element)  : -1;
    }

    @Override
    public final int lastIndexOf(Object element) {
        return element instanceof Integer ? this.lastIndexOfValue((Integer)element) : -1;
    }

    @Override
    public final boolean remove(Object element) {
        // An Integer argument removes by value. The remove(int) overload that removes by index is
        // inherited unchanged.
        return element instanceof Integer ? this.removeValue((Integer)element) : false;
    }

    @Override
    public final int size() {
        return count();
    }
}
