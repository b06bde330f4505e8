/*
 * Tags a stored preference with one of four value types.
 */
package com.solnonia.model.impl;

public enum PrefType {
    INT_PREF, LONG_PREF, STRING_PREF, BOOL_PREF
}
