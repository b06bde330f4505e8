/*
 * Names the vehicle values a caller can ask for and offers one shared filter object that tells
 * whether a given set contains a particular value. Each containsX method is a plain Set.contains
 * test. The isXRequired methods are the names readers call: those for VIN and odometer forward to
 * containsX, and the rest return a fixed false.
 */
package com.solnonia.vtlib.vbus.connection;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public enum VehicleDataField {
    ENGINE_HOURS,
    ODOMETER,
    RPM,
    VEHICLE_SPEED,
    VIN;

    /**
     * Created once when the enum class initializes. The constructor is private, so this field and
     * Companion are the only references, and both point to one instance.
     */
    public static final VehicleDataFieldFilter FILTER = new VehicleDataFieldFilter();

    /** The same filter under the name the readers use. */
    public static final VehicleDataFieldFilter Companion = FILTER;

    public static final class VehicleDataFieldFilter {
        private VehicleDataFieldFilter() {
        }

        /**
         * Rejects a null set with an exception, and an empty set gives false. Example: for the set
         * {RPM}, containsRpm returns true and this method returns false.
         */
        public final boolean containsVehicleSpeed(Set<? extends VehicleDataField> set) {
            Intrinsics.checkParameterIsNotNull(set, "set");
            return set.contains(VEHICLE_SPEED);
        }

        public final boolean containsRpm(Set<? extends VehicleDataField> set) {
            Intrinsics.checkParameterIsNotNull(set, "set");
            return set.contains(RPM);
        }

        public final boolean containsOdometer(Set<? extends VehicleDataField> set) {
            Intrinsics.checkParameterIsNotNull(set, "set");
            return set.contains(ODOMETER);
        }

        public final boolean containsEngineHours(Set<? extends VehicleDataField> set) {
            Intrinsics.checkParameterIsNotNull(set, "set");
            return set.contains(ENGINE_HOURS);
        }

        public final boolean containsVin(Set<? extends VehicleDataField> set) {
            Intrinsics.checkParameterIsNotNull(set, "set");
            return set.contains(VIN);
        }

    
        // The names the readers ask by. Fuel level and position are not fields a user can
        // require (the enum has no such values), so they are never required.

        public final boolean isVinRequired(Set<? extends VehicleDataField> set) {
            return containsVin(set);
        }

        public final boolean isOdometerRequired(Set<? extends VehicleDataField> set) {
            return containsOdometer(set);
        }

        /**
         * Returns false without looking at the set and makes no null check, so even a null set
         * gives false here.
         */
        public final boolean isFuelLevelRequired(Set<? extends VehicleDataField> set) {
            return false;
        }

        public final boolean isLatitudeRequired(Set<? extends VehicleDataField> set) {
            return false;
        }

        public final boolean isLongitudeRequired(Set<? extends VehicleDataField> set) {
            return false;
        }
    }
}
