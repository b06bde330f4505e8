/*
 * Builds and records a remark noting that the vehicle crossed from one state or country into
 * another. The static block fixes a prefix and a four-slot format template built from it, and
 * formatNote fills the template from the two IftaResult values before the text reaches NoteEvent.
 * The companion exposes the prefix, as both getNote and getPrefix, and the template.
 */
package com.solnonia.vtlib.event2;

import com.solnonia.ifta.IftaResult;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public final class CrossedStateLine extends NoteEvent {
    public static String prefix;
    private static String formatTemplate;

    static {
        companion = new Companion(null);
        prefix = "Crossed into ";
        // The template is built once from prefix here, so assigning prefix later changes what
        // getNote and getPrefix return but not the text of new notes.
        formatTemplate = prefix + "%s, %s from %s, %s";
    }

    public static final String accessPrefix() {
        return prefix;
    }

    public static final String accessFormatTemplate() {
        return formatTemplate;
    }

    public CrossedStateLine(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime,
                            @NotNull IftaResult newStateCounty, @NotNull IftaResult previousStateCountry) {
        super(userSession, vbusData, formatNote(newStateCounty, previousStateCountry), eventTime);
    }

    /**
     * Slots are filled as new state, new country, previous state, previous country; for example,
     * new TX/US and previous OK/US give "Crossed into TX, US from OK, US".
     */
    private static String formatNote(IftaResult newStateCounty, IftaResult previousStateCountry) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = accessFormatTemplate();
        Object[] args = new Object[]{newStateCounty.getStateCode(), newStateCounty.getCountry(), previousStateCountry.getStateCode(), previousStateCountry.getCountry()};
        String text = String.format(format, Arrays.copyOf(args, args.length));
        Intrinsics.checkExpressionValueIsNotNull(text,"java.lang.String.format(format, *args)");
        return text;
    }
    @NotNull
    public static final Companion companion;

    public static final class Companion {
        /**
         * Static bridge to the private loadFormat, called with the companion instance.
         */
        public static final /* synthetic */ String resolveFormat(Companion $receiver) {
            return $receiver.loadFormat();
        }
        /** The note prefix under the name the HOS helpers read it. */
        @NotNull
        public final String getNote() {
            return CrossedStateLine.accessPrefix();
        }
        @NotNull
        public final String getPrefix() {
            return CrossedStateLine.accessPrefix();
        }
        @NotNull
        private final String loadFormat() {
            return CrossedStateLine.accessFormatTemplate();
        }
        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
