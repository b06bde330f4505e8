/*
 * Records a fixed remark note marking the end of a HazMat in-attendance break. The static block
 * sets the text once, the companion's getNote returns it through accessNote, and the constructor
 * passes it with the session, vehicle data and event time to NoteEvent.
 */
package com.solnonia.vtlib.event2;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public final class EndHazMatBreak extends NoteEvent {
    private static String note;

    static {
        // getNote reads note lazily, so the companion may be created before the string is
        // assigned.
        companion = new Companion(null);
        note = "Ending HazMat 30 Minute In-attendance Break";
    }
    /**
     * Created in the static block and used by the constructor to fetch the note.
     */
    @NotNull
    public static final Companion companion;

    public static final String accessNote() {
        return note;
    }

    public final static class Companion {
        @NotNull
        public final String getNote() {
            return EndHazMatBreak.accessNote();
        }

        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
    /**
     * Every instance carries the same note, and nothing here checks that a matching start was
     * recorded first.
     */
    public EndHazMatBreak(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        super(userSession, vbusData, companion.getNote(), eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
    }
}
