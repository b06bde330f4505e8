/*
 * Keeps stored cycle-reset calculations in step with an ordered list of hours-of-service entries.
 * applyCalcs attaches stored calcs to cycle-reset entries, looking each one up with the entry's
 * created time as the history id. updateFromChange finds where a change begins and widens back to
 * the nearest earlier cycle reset. It then runs syncCalc on every cycle reset from there to the
 * end of the list. syncCalc compares an entry's current calc with the stored one and deletes,
 * inserts or rewrites the stored row through the DriverCalcTable.
 */
package com.solnonia.hos.calc;

import com.solnonia.cycle.AbstractHosAlgorithm;
import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.IDriverCalc;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverCalc;
import com.solnonia.vtlib.provider.adapters.DriverCalcTable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import org.joda.time.DateTime;

public final class HosCalcUpdater {

    private final DriverCalcTable calcDbHelper;
    private final IUserSession userSession;

    public HosCalcUpdater(DriverCalcTable driverCalcDbHelper, IUserSession userSession) {
        Intrinsics.checkParameterIsNotNull(driverCalcDbHelper, "driverCalcDbHelper");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        this.calcDbHelper = driverCalcDbHelper;
        this.userSession = userSession;
    }

    public final void applyCalcs(List<? extends IDriverHos> historyList) {
        Intrinsics.checkParameterIsNotNull(historyList, "historyList");
        Iterator iterator = historyList.iterator();

        while (iterator.hasNext()) {
            IDriverHos hos = (IDriverHos)iterator.next();
            if (hos.isCycleReset()) {
                IDriverCalc calc = calcDbHelper.findByHistoryId(hos.getCreatedMillis());
                // A stored calc in the DELETING rest state is skipped, so the entry keeps whatever
                // calc it already had. Entries that are not cycle resets are never touched.
                if (calc != null && !Intrinsics.areEqual(calc.getRestState(), RestState.DELETING)) {
                    hos.setCalc(calc);
                }
            }
        }
    }

    public final void updateFromChange(List<? extends IDriverHos> hosList, DateTime firstChangeTs) {
        Intrinsics.checkParameterIsNotNull(hosList, "hosList");
        Intrinsics.checkParameterIsNotNull(firstChangeTs, "firstChangeTs");
        // The walk starts one entry before the index that indexOfHistoryAt returns for the change time.
        int changeIndex = AbstractHosAlgorithm.companion.indexOfHistoryAt(hosList, firstChangeTs) - 1;
        int changeStartIndex = changeIndex;

        // Walk back to the nearest cycle reset before the change; fall back to the change position
        int i;
        byte minIndex = 1;
        // Example: indexOfHistoryAt returns 4, so changeIndex is 3. If entry 3 is not a reset but
        // entry 2 is, the loop stops at i = 2 and entries 2 to the end are checked. Index 0 is
        // never inspected or included. changeIndex must be below hosList.size(), since get(i) runs
        // at once whenever it is 1 or more.
        for(i = changeIndex; i >= minIndex && !hosList.get(i).isCycleReset(); --i) {
        }

        // If no reset turns up among entries 1 to 3, the walk ends at 0 and the range restarts at
        // 3. With changeIndex -1, max(-1, 1) = 1 selects every entry after entry 0.
        if (i < minIndex) {
            i = changeStartIndex;
        }

        Iterable affectedHos = CollectionsKt.slice(hosList, RangesKt.until(Math.max(i, minIndex), hosList.size()));
        Collection cycleResets = new ArrayList();
        Iterator iterator = affectedHos.iterator();

        Object element;
        while(iterator.hasNext()) {
            element = iterator.next();
            if (((IDriverHos)element).isCycleReset()) {
                cycleResets.add(element);
            }
        }

        iterator = cycleResets.iterator();

        while(iterator.hasNext()) {
            element = iterator.next();
            this.syncCalc((IDriverHos)element);
        }

    }

    private final void syncCalc(IDriverHos hos) {
        ICalc newDriverCalc = hos.getCalc();
        if (newDriverCalc != null) {
            SortedSet<IDriverViolation> violations = newDriverCalc.getViolations();
            // A calc with an empty violation set and no start, limit or end time counts as absent.
            // A null violation set keeps it present.
            if (violations != null && violations.size() == 0 && newDriverCalc.getStartTime() == null && newDriverCalc.getLimitTime() == null && newDriverCalc.getEndTime() == null) {
                newDriverCalc = null;
            }
        }

        IDriverCalc oldDriverCalc = this.calcDbHelper.findByHistoryId(hos.getCreatedMillis());
        // Only a stored calc means delete it. Only a new calc means mark a copy dirty. Both
        // present but not overlapping means rewrite. Both overlapping, or both absent, leaves the
        // table as is.
        if (newDriverCalc == null && oldDriverCalc != null) {
            this.calcDbHelper.deleteCalc(oldDriverCalc, this.userSession);
        } else if (newDriverCalc != null && oldDriverCalc == null) {
            this.calcDbHelper.markDirty(new DriverCalc(newDriverCalc), this.userSession);
        } else if (newDriverCalc != null && !newDriverCalc.overlaps(oldDriverCalc)) {
            DriverCalc newDbDriverCalc = new DriverCalc(newDriverCalc);
            // oldDriverCalc is non-null here, because the branch above took the case of a new calc
            // with no stored one.
            if (oldDriverCalc == null) {
                Intrinsics.throwNpe();
            }

            // The copy takes the stored row's created time as its id, plus its sync time and
            // updated time, so the rewritten calc carries the stored row's identity and timestamps
            // into markDirty.
            newDbDriverCalc.setId(oldDriverCalc.getCreatedMillis());
            DateTime lastChangedDate = oldDriverCalc.getSyncTime();
            Intrinsics.checkExpressionValueIsNotNull(lastChangedDate, "oldDriverCalc.lastChangedDate");
            newDbDriverCalc.setSyncTime(lastChangedDate);
            newDbDriverCalc.setUpdatedMillis(oldDriverCalc.getUpdatedMillis());
            this.calcDbHelper.markDirty(newDbDriverCalc, this.userSession);
        }

    }
}
