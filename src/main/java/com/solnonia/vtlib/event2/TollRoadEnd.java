/*
 * Records a fixed remark marking the end of a toll road stretch. The static block sets the note,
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

public final class TollRoadEnd extends NoteEvent {
    private static String note;

    static {
        // Creating the companion before note is set is harmless, because getNote reads note only
        // when called.
        companion = new Companion(null);
        note = "End Toll Road";
    }
    @NotNull
    public static final Companion companion;

    public static final String accessNote() {
        return note;
    }


    public final static class Companion {
        @NotNull
        public final String getNote() {
            return TollRoadEnd.accessNote();
        }

        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
    public TollRoadEnd(@NotNull IUserSession userSession, @NotNull VbusData vbusData,@NotNull DateTime eventTime) {
        super(userSession, vbusData, companion.getNote(), eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
    }
}
