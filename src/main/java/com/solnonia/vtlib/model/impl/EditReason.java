/*
 * Immutable edit reason with a non-null name and flags for default and enabled.
 */
package com.solnonia.vtlib.model.impl;

import kotlin.jvm.internal.Intrinsics;

public final class EditReason {

    private final String name;
    private final boolean isDefault;
    private final boolean isEnabled;

    public EditReason(String name, boolean isDefault, boolean isEnabled) {
        // A null name fails construction, so getName never returns null.
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.name = name;
        this.isDefault = isDefault;
        this.isEnabled = isEnabled;
    }

    public final String getName() {
        return name;
    }

    public final boolean isEnabled() {
        return isEnabled;
    }

}
