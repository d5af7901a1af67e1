/*
 * Carries three values of independent types together in one object, read directly through public
 * final fields.
 */
package com.cybeto.sdk.common.util;

/**
 * Three values handed on together.
 */
public class Triplet<F, S, T> {

    public final F first;
    public final S second;
    public final T third;

    public Triplet(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
