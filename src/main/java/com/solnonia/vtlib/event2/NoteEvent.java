/*
 * Records a free-text remark in the driver's history. Each instance reports the Remark event type,
 * skips asset status updates and compliance tests, and adds its note, and a location when one is
 * given, to the history builder the parent class creates.
 */
package com.solnonia.vtlib.event2;

import android.text.TextUtils;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.event.manual.ManualEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class NoteEvent extends ManualEvent {
    @NotNull
    private final String note;
    /**
     * Empty unless the second constructor receives a value; an empty location is left out of the
     * history.
     */
    @NotNull
    private String location;
    public NoteEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull String note, @NotNull DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        location = "";
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(note, "note");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
        this.note = note;
    }
    /**
     * An empty location argument behaves like the first constructor, since createHistoryBuilder
     * skips it.
     */
    public NoteEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull String note, @NotNull String location, @NotNull DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.location = "";
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(note, "note");
        Intrinsics.checkParameterIsNotNull(location, "location");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
        this.note = note;
        this.location = location;
    }
    @Override
    @NotNull
    public EventType getEventType() {
        return EventType.Remark;
    }
    /**
     * Left empty, so a remark leaves asset status unchanged.
     */
    @Override
    protected void updateAssetStatus(@NotNull IDriverHistory h) {
    }
    /**
     * Only checks the argument for null; no compliance rule is applied to remarks.
     */
    @Override
    protected void applyComplianceTests(@NotNull IDriverHistory h) {
        Intrinsics.checkParameterIsNotNull(h, "h");
    }
    @Override
    @NotNull
    protected DriverHistory.Builder createHistoryBuilder(@NotNull EventType eventType) {
        Intrinsics.checkParameterIsNotNull(eventType, "eventType");
        DriverHistory.Builder builder = super.createHistoryBuilder(eventType).withNote(this.note);
        // TextUtils.isEmpty treats null and "" alike, so neither adds a location.
        if (!TextUtils.isEmpty(this.location)) {
            builder.withLocation(this.location);
        }
        return builder;
    }
}
