package com.solnonia.vtlib.event2;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * Plain remark event that records a fixed "On Road" note.
 */
public final class OnRoad extends NoteEvent {
    private static String note;

    static {
        // getNote reads note only when called, so it is set by the time any constructor asks for
        // it.
        companion = new Companion(null);
        note = "On Road";
    }
    @NotNull
    public static final Companion companion;

    public static final String accessNote() {
        return note;
    }

    public final static class Companion {
        @NotNull
        public final String getNote() {
            return OnRoad.accessNote();
        }
        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
    public OnRoad(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        // The note comes from the companion. Changing note changes every OnRoad event recorded
        // afterwards.
        super(userSession, vbusData, companion.getNote(), eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
    }
}
