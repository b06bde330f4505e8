/*
 * Inspection area inside a form, holding its ordered points and a count of completed points. Gson
 * reads and writes the points under the JSON key points. The completed-points counter is set only
 * by callers through setCompletedPointsCount, and isComplete compares that counter with the number
 * of points in the list.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DvirArea extends Model {

    @SerializedName("points")
    private List<DvirPoint> dvirPoints = new ArrayList<>();
    private long dvirFormId;
    private String name;
    private int index;
    /**
     * Kept out of JSON only when Gson is built to honour Expose; either way, nothing here updates
     * it as points change.
     */
    @Expose(serialize = false, deserialize = false)
    private int completedPointsCount = 0;

    public long getDvirFormId() {
        return dvirFormId;
    }

    public DvirArea setDvirFormId(long dvirFormId) {
        this.dvirFormId = dvirFormId;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public DvirArea setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getName() {
        return name;
    }

    public DvirArea setName(String name) {
        this.name = name;
        return this;
    }

    public DvirArea addDvirPoints(List<DvirPoint> dvirPoints) {
        // Appends to the current list; a null argument makes addAll throw.
        this.dvirPoints.addAll(dvirPoints);
        return this;
    }

    public List<DvirPoint> getDvirPoints() {
        // Returns the live list, so additions made through it change the size that isComplete
        // checks.
        return dvirPoints;
    }

    /** The same list as getDvirPoints, under the name the PDF serializer and DvirManager use. */
    public List<DvirPoint> getDvirPointList() {
        return getDvirPoints();
    }

    public DvirArea setDvirPoints(List<DvirPoint> dvirPoints) {
        this.dvirPoints = dvirPoints;
        return this;
    }

    public DvirArea setCompletedPointsCount(int completedPointsCount) {
        this.completedPointsCount = completedPointsCount;
        return this;
    }

    public int getCompletedPointsCount() {
        return completedPointsCount;
    }

    public boolean isComplete() {
        // True only when the counter equals the list size exactly: 3 points with 3 completed is
        // complete, 3 with 2 is not, and an empty area with the counter at its default 0 counts as
        // complete.
        return dvirPoints.size() == completedPointsCount;
    }

    /** The area's place in its form, under the name the DVIR editor uses. */
    public DvirArea setPosition(int position) {
        return setIndex(position);
    }
}
