/*
 * Deprecated record of one distance-recording session: whether recording is on, the metres
 * covered, start and stop times and a tag, all set through chainable setters.
 */
package com.solnonia.vtlib.model.impl;

import java.io.Serializable;

import org.joda.time.DateTime;

@Deprecated
public class Mileage extends Model implements Serializable {
    private boolean isRecording;
    /**
     * Starts at -1 until setMeters is called, so a fresh record reads -1 rather than 0.
     */
    private double meters=-1;
    private DateTime startTime, stopTime;
    private String tag;

    /**
     * The times start at the epoch rather than null, so the getters return a DateTime unless a
     * caller stores null.
     */
    public Mileage() {
        startTime = new DateTime(0);
        stopTime = new DateTime(0);
    }

    public boolean isRecording() {
        return isRecording;
    }

    public Mileage setRecording(boolean isRecording) {
        this.isRecording = isRecording;
        return this;
    }

    public double getMeters() {
        return meters;
    }

    public Mileage setMeters(double meters) {
        this.meters = meters;
        return this;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public Mileage setStartTime(DateTime startTime) {
        this.startTime = startTime;
        return this;
    }

    public DateTime getStopTime() {
        return stopTime;
    }

    public Mileage setStopTime(DateTime stopTime) {
        this.stopTime = stopTime;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public Mileage setTag(String tag) {
        this.tag = tag;
        return this;
    }
}
