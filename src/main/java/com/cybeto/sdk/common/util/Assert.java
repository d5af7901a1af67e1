/*
 * Each check returns normally when it holds and throws with the given message otherwise. notNull,
 * hasText and isTrue throw IllegalArgumentException; state throws IllegalStateException.
 */
package com.cybeto.sdk.common.util;

/**
 * Argument and state checks that throw with the given message.
 */
public class Assert {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void hasText(String text, String message) {
        // Whatever Utils.hasText rejects fails this check.
        if (!Utils.hasText(text)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void state(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
