package com.cybeto.sdk.common;

/**
 * Marks classes whose names and members stay as they are in the built app.
 */
public interface NonObfuscatable {
}
