/*
 * Holds one work order as a Gson-mapped model whose times default to epoch 0 (meaning "not set"),
 * with a free-form string field map and a signature kept as a PNG file on disk. The work order's
 * state is never stored directly: getStatus derives it from the completed, view and start times.
 * Flags such as signature-required and on-device live in the field map under keys that begin with
 * HIDDEN_FIELD_PREFIX, and they count as set whenever the key has any value. The signature moves
 * between memory and disk through saveSignature and getSignatureBitmap, which share
 * signatureFilename as the only link to the file.
 */
package com.solnonia.vtlib.model.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.IFields;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

public class WorkOrder extends Model implements IFields, Serializable {

    /**
     * Marks field-map keys used for internal flags rather than user-visible data, so both keys
     * below start with it.
     */
    public static final String HIDDEN_FIELD_PREFIX = "__";

    private static final String KEY_SIGNATURE_REQUIRED = HIDDEN_FIELD_PREFIX + "signatureRequired";
    private static final String KEY_WORK_ORDER_ON_DEVICE = HIDDEN_FIELD_PREFIX + "WORK_ORDER_ON_DEVICE";

    /**
     * Read and written under the JSON name "userId" by Gson, so the Java name can differ from the
     * payload name.
     */
    @SerializedName("userId") private Long userServerId;
    /**
     * All DateTime fields start at epoch millis 0, and the status and completion checks treat that
     * value as "unset".
     */
    private DateTime actualStartTime = new DateTime(0);
    private DateTime actualStopTime = new DateTime(0);
    private DateTime completedTime = new DateTime(0);
    private DateTime requestedStartTime = new DateTime(0);
    private DateTime viewTimestamp = new DateTime(0);

    private String comment = "";
    private String description = "";
    private long jobSiteId;
    /**
     * Only this class changes the map directly; getFields hands out an unmodifiable view, so
     * outside changes go through putField, setField or setFields.
     */
    private Map<String, String> fields = new HashMap<>();
    private Duration totalTimeWorked = Duration.ZERO;
    /**
     * Absolute path of the PNG written by saveSignature, carried in JSON as "signature"; null
     * means no file has been created yet.
     */
    @SerializedName("signature") private String signatureFilename;

    private List<Media> media;

    public WorkOrder() {
        media = new ArrayList<>();
    }

    public String getComment() {
        return comment;
    }

    public WorkOrder setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public DateTime getCompletedTime() {
        return completedTime;
    }

    public WorkOrder setCompletedTime(DateTime completedTime) {
        this.completedTime = completedTime;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public WorkOrder setDescription(String description) {
        this.description = description;
        return this;
    }

    public List<Media> getMedia() {
        return media;
    }

    public WorkOrder setMedia(List<Media> images) {
        this.media = images;
        return this;
    }

    public long getJobSiteId() {
        return jobSiteId;
    }

    public WorkOrder setJobSiteId(long jobSiteId) {
        this.jobSiteId = jobSiteId;
        return this;
    }

    /**
     * Checks run in a fixed order: completion wins over everything else, then "never viewed", then
     * whether work has started. Example: completedTime after epoch with viewTimestamp still 0
     * gives CLOSED, not NEW; viewed but actualStartTime 0 gives NOT_STARTED.
     */
    public WorkOrderStatus getStatus() {
        if (isCompleted()) {
            return WorkOrderStatus.CLOSED;
        } else if (isNew()) {
            return WorkOrderStatus.NEW;
        } else {
            return actualStartTime.getMillis() > 0 ? WorkOrderStatus.IN_PROGRESS : WorkOrderStatus.NOT_STARTED;
        }
    }

    public Long getUserServerId() {
        return userServerId;
    }

    public WorkOrder setUserServerId(Long userId) {
        this.userServerId = userId;
        return this;
    }

    public DateTime getActualStartTime() {
        return actualStartTime;
    }

    public WorkOrder setActualStartTime(DateTime actualStartTime) {
        this.actualStartTime = actualStartTime;
        return this;
    }

    public DateTime getActualStopTime() {
        return actualStopTime;
    }

    public WorkOrder setActualStopTime(DateTime actualStopTime) {
        this.actualStopTime = actualStopTime;
        return this;
    }

    public DateTime getRequestedStartTime() {
        return requestedStartTime;
    }

    public WorkOrder setRequestedStartTime(DateTime requestedStartTime) {
        this.requestedStartTime = requestedStartTime;
        return this;
    }

    public Duration getTotalTimeWorked() {
        return totalTimeWorked;
    }

    public WorkOrder setTotalTimeWorked(Duration totalTimeWorked) {
        this.totalTimeWorked = totalTimeWorked;
        return this;
    }

    public enum WorkOrderStatus {
        NEW, NOT_STARTED, IN_PROGRESS, CLOSED
    }

    public String getSignatureFilename() {
        return signatureFilename;
    }

    public void setSignatureFilename(String signatureFilename) {
        this.signatureFilename = signatureFilename;
    }

    /**
     * Returns null both when no path is stored and when BitmapFactory cannot decode the file at
     * that path.
     */
    public Bitmap getSignatureBitmap() {
        if (signatureFilename == null) {
            return null;
        } else {
            return BitmapFactory.decodeFile(signatureFilename, null);
        }
    }

    /**
     * A null bitmap deletes the existing file but leaves signatureFilename set, so a later save
     * writes to the same path again.
     */
    public void saveSignature(Bitmap signatureBitmap) {
        // Delete the signature if no bitmap is passed in
        if (signatureBitmap == null) {
            if (signatureFilename != null) {
                new File(signatureFilename).delete();
            }

            return;
        }

        // Create a filename if needed
        if (signatureFilename == null) {
            // The directory is created on first use; a new path is made only once per work order
            // and then reused on every later save.
            File workOrderSignatureDir = new File(FileUtils.workOrderSignatureDir);

            if (!workOrderSignatureDir.exists()) {
                workOrderSignatureDir.mkdirs();
            }

            // The millisecond-precision timestamp gives each signature its own file name inside
            // the shared signature directory.
            String timestamp = DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss.SSS").print(DateTime.now());
            signatureFilename = workOrderSignatureDir + File.separator + timestamp + ".png";
        }

        // Save the file
        FileOutputStream output = null;

        try {
            output = new FileOutputStream(signatureFilename);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (FileNotFoundException e) {
            // Only a failure to open the file is caught and logged, and the work order keeps its
            // path even when nothing was written.
            Log.e("WorkOrder", "Error writing work order signature", e);
        } finally {
            // Runs on both paths, and output may still be null here when the open failed.
            FileUtils.closeQuietly(output);
        }
    }

    @Override
    public Map<String, String> getFields() {
        // A read-only view, so callers see later changes but cannot change the map through it.
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Replaces the whole map. Passing the same map object is a no-op, and passing null clears
     * every entry, including the hidden flags.
     */
    public WorkOrder setFields(Map<String, String> fields) {
        if (this.fields != fields) {
            // The copy is taken before clear so that a map backed by this.fields, such as the view
            // from getFields, still supplies its entries after the clear.
            Map<String, String> entries = fields != null ? new HashMap<>(fields) : null;
            this.fields.clear();

            if (entries != null) {
                this.fields.putAll(entries);
            }
        }

        return this;
    }

    @Override
    public IFields setField(String key, String value) {
        return putField(key, value);
    }

    public WorkOrder putField(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public String getField(String key) {
        return fields.get(key);
    }

    public DateTime getViewTimestamp() {
        return viewTimestamp;
    }

    public WorkOrder setViewTimestamp(DateTime viewTimestamp) {
        this.viewTimestamp = viewTimestamp;
        return this;
    }

    public boolean isNew() {
        // Exact equality with epoch 0 is what marks a work order as new, and setting any other
        // view time ends that state.
        return viewTimestamp.isEqual(new DateTime(0));
    }

    public boolean isOnDevice() {
        // Any non-null value under the hidden key counts, not just the "true" that markOnDevice
        // stores.
        return fields.get(KEY_WORK_ORDER_ON_DEVICE) != null;
    }

    public WorkOrder markOnDevice() {
        putField(KEY_WORK_ORDER_ON_DEVICE, "true");
        return this;
    }

    public boolean isCompleted() {
        // Only a time after epoch counts as completed, so 0 and negative millis both mean open.
        return completedTime.isAfter(new DateTime(0));
    }

    public boolean isSignatureRequired() {
        // Goes by the presence of the hidden key alone; the stored string is never parsed.
        return getField(KEY_SIGNATURE_REQUIRED) != null;
    }

    @Override
    public boolean isEqualTo(Object otherModel) {
        if (otherModel instanceof WorkOrder) {
            WorkOrder workOrder = (WorkOrder) otherModel;

            // Times and durations are compared as millis, so the same instant in different zones
            // matches; userServerId, viewTimestamp, signatureFilename and media are not compared.
            org.apache.commons.lang3.builder.EqualsBuilder equalsBuilder = new org.apache.commons.lang3.builder.EqualsBuilder()
                    .append(actualStartTime.getMillis(), workOrder.getActualStartTime().getMillis())
                    .append(actualStopTime.getMillis(), workOrder.getActualStopTime().getMillis())
                    .append(completedTime.getMillis(), workOrder.getCompletedTime().getMillis())
                    .append(totalTimeWorked.getMillis(), workOrder.getTotalTimeWorked().getMillis())
                    .append(comment, workOrder.getComment())
                    .append(description, workOrder.getDescription())
                    .append(jobSiteId, workOrder.getJobSiteId())
                    .append(requestedStartTime.getMillis(), workOrder.getRequestedStartTime().getMillis())
                    .append(fields, workOrder.getFields());

            return !equalsBuilder.isEquals();
        } else {
            return true;
        }
    }
}
