/*
 * Records a fixed remark note marking the start of a HazMat in-attendance break. The static block
 * sets the note once, the companion's getNote reads it through accessNote, and the constructor
 * passes that text with the session, vehicle data and event time to NoteEvent, which stores it as
 * the history note.
 */
package com.solnonia.vtlib.event2;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public final class BeginHazMatBreak extends NoteEvent {
    private static String note;

    static {
        // Creating the companion first is harmless. getNote reads note only when called, and by
        // then class initialization has set it.
        companion = new Companion(null);
        note = "Beginning HazMat 30 Minute In-attendance Break";
    }
    @NotNull
    public static final Companion companion;

    public static final String accessNote() {
        return note;
    }

    public final static class Companion {
        @NotNull
        public final String getNote() {
            return BeginHazMatBreak.accessNote();
        }
        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
    /**
     * Each instance carries the same note; only the session, vehicle data and event time differ
     * between events.
     */
    public BeginHazMatBreak(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        super(userSession, vbusData, companion.getNote(), eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
    }
}
