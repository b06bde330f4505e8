/*
 * Single inspection item inside an area, holding the entered value and comment, a severity, repair
 * details and attached media. Setters return this, so a point can be built in one chained
 * expression. The repair outcome uses the nested RepairedStatus enum, which Gson reads and writes
 * under the JSON key repaired. Each RepairedStatus constant turns into a localized label through
 * an Android string resource.
 */
package com.solnonia.vtlib.model.impl;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DvirPoint extends Model {

    private String comment;
    private long dvirAreaId;
    /**
     * The point's place within its area; setPosition writes this same field.
     */
    private int index;
    private String name;
    private DateTime timestamp;
    private String value;
    private String repairComment;
    private String repairOrderNumber;
    /**
     * Gson uses the JSON key repaired; the field stays null until it is set.
     */
    @SerializedName("repaired")
    private RepairedStatus repairedStatus;
    private DvirPointSeverity severity;
    private DvirPointType type;
    /**
     * Starts empty so addMedia can append at once; setMedia replaces the reference, and passing
     * null makes the next addMedia throw.
     */
    private List<Media> media = new ArrayList<>();

    public String getComment() {
        return comment;
    }

    public DvirPoint setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public long getDvirAreaId() {
        return dvirAreaId;
    }

    public DvirPoint setDvirAreaId(long dvirAreaId) {
        this.dvirAreaId = dvirAreaId;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public DvirPoint setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getName() {
        return name;
    }

    public DvirPoint setName(String name) {
        this.name = name;
        return this;
    }

    public DvirPointType getType() {
        return type;
    }

    public DvirPoint setType(DvirPointType type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public DvirPoint setValue(String value) {
        this.value = value;
        return this;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public DvirPoint setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public DvirPointSeverity getSeverity() {
        return severity;
    }

    public DvirPoint setSeverity(DvirPointSeverity severity) {
        this.severity = severity;
        return this;
    }

    public RepairedStatus getRepairedStatus() {
        return repairedStatus;
    }

    public DvirPoint setRepairedStatus(RepairedStatus repairedStatus) {
        this.repairedStatus = repairedStatus;
        return this;
    }

    public String getRepairOrderNumber() {
        return repairOrderNumber;
    }

    public DvirPoint setRepairOrderNumber(String repairOrderNumber) {
        this.repairOrderNumber = repairOrderNumber;
        return this;
    }

    public String getRepairComment() {
        return repairComment;
    }

    /** The point's place in its area, under the name the DVIR editor uses. */
    public DvirPoint setPosition(int position) {
        return setIndex(position);
    }

    public DvirPoint setRepairComment(String repairComment) {
        this.repairComment = repairComment;
        return this;
    }

    public DvirPoint addMedia(Media media) {
        this.media.add(media);
        return this;
    }

    public List<Media> getMedia() {
        // Returns the live list, not a copy, so changes through it affect this point.
        return media;
    }

    public DvirPoint setMedia(List<Media> media) {
        this.media = media;
        return this;
    }

    /**
     * Each constant stores an Android string-resource id rather than text, so the wording shown
     * comes from the app's resources for the current locale.
     */
    public enum RepairedStatus {
        REPAIRS_MADE(R.string.repaired_made),
        REPAIRS_NOT_NEEDED(R.string.repaired_not_needed);

        private int mLabelResource;

        RepairedStatus(int labelResource) {
            mLabelResource = labelResource;
        }

        public int getLabelResource() {
            return mLabelResource;
        }

        /** The label's string resource id, under the name the DVIR screens use. */
        public int getStringRes() {
            // Returns the same id as getLabelResource.
            return getLabelResource();
        }

        public String getLabel(Context context) {
            // Resolves the id through the given Context, which must not be null; Android's
            // getString throws Resources.NotFoundException if the id is not found.
            return context.getString(mLabelResource);
        }
    }
}
