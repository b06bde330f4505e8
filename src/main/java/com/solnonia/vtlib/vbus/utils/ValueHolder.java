/*
 * Wraps a value fixed at construction and serves it unchanged through the ValueSource interface.
 */
package com.solnonia.vtlib.vbus.utils;

public class ValueHolder<T> implements ValueSource<T> {
    private T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return getHeldValue();
    }

    public T getHeldValue() {
        return value;
    }
}
