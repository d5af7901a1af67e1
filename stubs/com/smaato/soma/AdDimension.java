package com.smaato.soma;

/**
 * Stand-in for Smaato's banner sizes (not the real SDK).
 */
public enum AdDimension {
    DEFAULT
}
