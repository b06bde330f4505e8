/*
 * Single-method source of values of type T, read through getValue.
 */
package com.solnonia.vtlib.vbus.utils;

public interface ValueSource<T> {

    T getValue();
}
