/*
 * Records a fixed remark marking the start of a toll road stretch. The static block sets the note,
 * the companion reads it through accessNote on each call, and the constructor passes it with the
 * session, vehicle data and event time to NoteEvent.
 */
package com.solnonia.vtlib.event2;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public final class TollRoadStart extends NoteEvent {
    private static String note;

    static {
        companion = new Companion(null);
        note = "Start Toll Road";
    }
    @NotNull
    public static final Companion companion;

    public static final String accessNote() {
        return note;
    }

    public final static class Companion {
        @NotNull
        public final String getNote() {
            return TollRoadStart.accessNote();
        }
        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
    /**
     * The note is fixed for the class, so every toll road start entry carries identical text and
     * differs only in session, vehicle data and time.
     */
    public TollRoadStart(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        super(userSession, vbusData, companion.getNote(), eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
    }
}
