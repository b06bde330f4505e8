/*
 * Stateless singleton that turns a user session's HOS record list into per-day distance and
 * engine-hours figures, and shifts odometer values by the current asset's mileage. Both segment
 * builders scan the same window, from the daily's end time to one day later, through the indices
 * given by the algorithm's getDayIndex. They keep only records that have an asset ID and are
 * either cycle resets or Inter events, and they start a new group whenever the asset ID changes.
 * computeOdometerDistance totals a list of begin/end pairs given in kilometres. The two odometer
 * helpers count the mileage as zero when no asset is set.
 */
package com.solnonia.vtlib.util;

import android.content.Context;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class DailyLogCalculator {
    public static final DailyLogCalculator INSTANCE = new DailyLogCalculator();

    private DailyLogCalculator() {
    }
    
    /**
     * Each pair is converted and rounded end by end before subtracting. For example, with
     * kilometres in and out, [100.4, 150.6] becomes 100 and 151 and adds 51. An empty list gives
     * 0.
     */
    public final long computeOdometerDistance(List<double[]> beginEndOdometerKmList, OdometerUnits odometerUnit) {
        long result = 0;
        for(double[] beginEnd : beginEndOdometerKmList) {
            long begin = Math.round(DeviceSessionHelper.UnitConverter.convert(beginEnd[0], OdometerUnits.KILOMETERS, odometerUnit));
            long end = Math.round((double)DeviceSessionHelper.UnitConverter.convert(beginEnd[1], OdometerUnits.KILOMETERS, odometerUnit));
            result += end-begin;
        }
        return result;
    }
    
    /**
     * Returns one OdometerSegments per run of records with the same asset, in scan order, and
     * always returns at least one. For example, asset A readings 1000 and 1010 followed by asset B
     * reading 2000 with an early limit time give A [[1000,1010]] and B [[2000,2000]].
     */
    public final List<OdometerSegments> buildOdometerSegments(IUserSession userSession, IDriverDaily daily) {
        List<OdometerSegments> segmentList = new ArrayList();
        DateTime beginTime = daily.getEndTime();
        DateTime endTime = beginTime.plusDays(1);

        IHosAlgorithm hosAlg = userSession.getHosAlgorithm();
        List<IDriverHos> hosList = hosAlg.getHosList();
        // Both bounds are inclusive in the loop below, so the record at endIndex is examined too.
        int startIndex = hosAlg.getDayIndex(beginTime);
        int endIndex = hosAlg.getDayIndex(endTime);

        double begin = 0.0;
        double end = 0.0;
        long lastRecordId = -1;
        OdometerSegments odo = new OdometerSegments();

        int segmentCount=0;
        for(int hourIdx=startIndex; hourIdx<=endIndex; hourIdx++) {
            IDriverHos h = hosList.get(hourIdx);
            if ((h.getAssetId() != null) && (h.isCycleReset() || EventType.Inter.equals(h.getEventType()))) {
                // Records before the window start are skipped even if getDayIndex placed them
                // inside the index range.
                if (!h.getEventTime().isBefore(beginTime)) {
                    if (lastRecordId==-1) {
                        lastRecordId = h.getAssetId();
                    }
                    else if (lastRecordId != h.getAssetId()) {
                        // An asset change closes the pending pair into the old group even when no
                        // reading was taken, which can store a [0,0] pair.
                        odo.addSegment(begin, end);
                        segmentList.add(odo);
                        odo = new OdometerSegments();
                        begin = 0;
                        end = 0;
                        segmentCount = 0;
                        lastRecordId = h.getAssetId();
                    }

                    // A zero odometer reading is ignored; the first nonzero reading of a segment
                    // sets begin and every reading moves end.
                    if (h.getOdometer() != 0) {
                        if (segmentCount == 0) {
                            begin = h.getOdometer();
                        }
                        end = h.getOdometer();
                        segmentCount++;
                        // Close the segment when the record's limit time falls before the end of the day
                        if ((h.getCalc().getLimitTime() != null) && h.getCalc().getLimitTime().isBefore(endTime)){
                            odo.addSegment(begin,end);
                            begin=0.0;
                            end=0.0;
                            segmentCount=0;
                        }
                    }
                }
            }
        }
        // Flushes the pending pair, or stores [0,0] when the group has none, so every group holds
        // at least one pair.
        if (odo.getSegmentsView().isEmpty() || begin != 0.0) {
            odo.addSegment(begin, end);
        }
        segmentList.add(odo);
        return (List)segmentList;
    
    }

    /**
     * Builds one [begin, end] engine-hours pair per asset run, in scan order. The final pair is
     * always added, so the list is never empty and is [ZERO, ZERO] when no record qualifies.
     */
    public final List<Duration[]> buildEngineHoursSegments(IUserSession userSession, IDriverDaily daily) {
        List<Duration[]> segmentList = new ArrayList();
        DateTime beginTime = daily.getEndTime();
        DateTime endTime = beginTime.plusDays(1);

        IHosAlgorithm hosAlg = userSession.getHosAlgorithm();
        List<IDriverHos> hosList = hosAlg.getHosList();
        int startIndex = hosAlg.getDayIndex(beginTime);
        int endIndex = hosAlg.getDayIndex(endTime);

        Duration beginEngineHours = Duration.ZERO;
        Duration endEngineHours = Duration.ZERO;
        long lastRecordId = -1;


        for (int hourIdx = startIndex; hourIdx <= endIndex; hourIdx++) {
            IDriverHos h = hosList.get(hourIdx);
            if ((h.getAssetId() != null) && (h.isCycleReset() || EventType.Inter.equals(h.getEventType()))) {
                if (!h.getEventTime().isBefore(beginTime)) {
                    if (lastRecordId == -1) {
                        lastRecordId = h.getAssetId();

                    } else if (lastRecordId != h.getAssetId()) {
                        segmentList.add(new Duration[]{beginEngineHours, endEngineHours});
                        lastRecordId = h.getAssetId();
                        // End is left as is here; the next record of the new asset overwrites both
                        // values.
                        beginEngineHours = Duration.ZERO;
                    }

                    // A ZERO begin counts as unset, so when a record reports zero engine hours the
                    // next record's value becomes the begin.
                    if (Duration.ZERO.equals(beginEngineHours)) {
                        beginEngineHours = h.getEngineHours();
                    }
                    endEngineHours =  h.getEngineHours();
                }
            }
        }
        segmentList.add(new Duration[]{beginEngineHours, endEngineHours});
        return (List)segmentList;

    }

    /**
     * Adds the current asset's mileage to a value relative to that asset.
     */
    public final double currentOdometer(Context context, double odometerAssetRelativeKM) {
        IAsset currentAsset = VtApplication.Companion.getInstance(context).getCurrentAsset();
        return odometerAssetRelativeKM + (currentAsset != null ? currentAsset.getMileage() : 0);
    }

    /**
     * Converts the absolute kilometre reading into the app unit first, then subtracts the asset's
     * mileage.
     */
    public final double toAssetRelativeOdometer(Context context, double odometerAbsoluteKM, OdometerUnits currentOdometerUnit) {
        IAsset currentAsset = VtApplication.Companion.getInstance(context).getCurrentAsset();
        double odometerAbsoluteInAppUnit = DeviceSessionHelper.UnitConverter.convertToAppUnit(odometerAbsoluteKM, currentOdometerUnit);
        return odometerAbsoluteInAppUnit - (currentAsset != null ? currentAsset.getMileage() : 0);
    }

    /**
     * Ordered list of [beginOdometer, endOdometer] pairs; both getters return the same mutable
     * list.
     */
    public static final class OdometerSegments {
        private final List<double[]> segments = (List)(new ArrayList());

        public final List<double[]> getSegments() {
            return this.segments;
        }

        public final List<double[]> getSegmentsView() {
            return this.segments;
        }

        public final void addSegment(double beginOdometer, double endOdometer) {
            this.segments.add(new double[]{beginOdometer, endOdometer});
        }
    }
}
