package com.solnonia.vtlib.event2;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * Plain remark event that records a fixed note marking the start of an asphalt 30-minute on-duty
 * break.
 */
public final class BeginAsphaltBreak extends NoteEvent {
    private static String note;

    static {
        // The companion is created before note is set. That is safe because getNote reads note
        // only when called, after this block has finished.
        companion = new Companion(null);
        note = "Beginning Asphalt 30 Minute OnDuty Break";
    }

    public BeginAsphaltBreak(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        // This constructor does no null checks of its own. It relies on the ones NoteEvent runs
        // after its own super call.
        super(userSession, vbusData, companion.getNote(), eventTime);
    }

    public static final String accessNote() {
        return note;
    }
    @NotNull
    public static final Companion companion;
    public static final class Companion {
        @NotNull
        public final String getNote() {
            return BeginAsphaltBreak.accessNote();
        }
        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
