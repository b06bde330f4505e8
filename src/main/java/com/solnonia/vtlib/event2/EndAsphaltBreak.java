/*
 * Records a fixed remark note marking the end of an Asphalt on-duty break. The static block sets
 * the text, the companion reads it on demand, and the constructor hands it to NoteEvent together
 * with the session, vehicle data and event time.
 */
package com.solnonia.vtlib.event2;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public final class EndAsphaltBreak extends NoteEvent {
    private static String note;

    static {
        // getNote reads note only when called, so creating the companion before note is set
        // cannot leak a null note.
        companion = new Companion(null);
        note = "Ending Asphalt 30 Minute OnDuty Break";
    }

    public static final String accessNote() {
        return note;
    }

    /**
     * No null checks run here; NoteEvent's constructor checks the session, vehicle data and event
     * time.
     */
    public EndAsphaltBreak(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        super(userSession, vbusData, companion.getNote(), eventTime);
    }

    @NotNull
    public static final Companion companion;


    public static final class Companion {
        @NotNull
        public final String getNote() {
            return EndAsphaltBreak.accessNote();
        }
        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
