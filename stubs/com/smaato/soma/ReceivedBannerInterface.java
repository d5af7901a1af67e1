package com.smaato.soma;

/**
 * Stand-in for Smaato's received banner (not the real SDK): only its load result.
 */
public interface ReceivedBannerInterface {
    ErrorCode getErrorCode();
}
