package com.smaato.soma;

/**
 * Stand-in for Smaato's banner load results (not the real SDK).
 */
public enum ErrorCode {
    NO_ERROR,
    NO_AD_AVAILABLE
}
