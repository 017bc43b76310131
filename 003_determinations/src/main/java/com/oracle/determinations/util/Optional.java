/*
 * Immutable box around one value, which may itself be null; the field is public and final, so no
 * getter is needed.
 */
package com.oracle.determinations.util;

/**
 * A holder that tells a value given as {@code null} apart from a value not given at all: a {@code null}
 * Optional means "not given", an Optional holding {@code null} means "given as null".
 */
public final class Optional<T> {

    public final T value;

    public Optional(T value) {
        this.value = value;
    }
}
