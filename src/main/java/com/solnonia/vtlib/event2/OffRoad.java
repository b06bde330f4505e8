/*
 * Records a fixed "Off Road" remark. The static block sets the note, the companion's getNote reads
 * it through accessNote, and the constructor hands it with the session, vehicle data and event
 * time to NoteEvent.
 */
package com.solnonia.vtlib.event2;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public final class OffRoad extends NoteEvent {
    static {
        companion = new Companion(null);
        // note is declared below this block without an initializer. Giving that declaration a
        // value would run after this block and overwrite "Off Road".
        note = "Off Road";
    }
    @NotNull
    public static final Companion companion;
    private static String note;

    public static final String accessNote() {
        return note;
    }

    public final static class Companion {
        @NotNull
        public final String getNote() {
            return OffRoad.accessNote();
        }
        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
    /**
     * The note is the same for every instance; only the session, vehicle data and event time vary,
     * and NoteEvent's constructor already checks those for null before these checks run.
     */
    public OffRoad(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        super(userSession, vbusData, companion.getNote(), eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
    }
}
