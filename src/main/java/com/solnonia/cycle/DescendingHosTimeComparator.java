/*
 * Orders driver records newest first by comparing the second record's end time with the first's;
 * arguments that are not driver records fail the cast.
 */
package com.solnonia.cycle;

import com.solnonia.model.IDriverHos;

import java.util.Comparator;

final class DescendingHosTimeComparator<T> implements Comparator {
    public static final DescendingHosTimeComparator INSTANCE = new DescendingHosTimeComparator();

    @Override
    public int compare(Object p1, Object p2) {
        return compareHosTimes((IDriverHos) p1, (IDriverHos) p2);
    }

    public final int compareHosTimes(IDriverHos h1, IDriverHos h2) {
        return h2.getEndTime().compareTo(h1.getEndTime());
    }
}
