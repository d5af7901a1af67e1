package com.ixtenix.funnetworks.exceptions;

/**
 * Called by {@link TopExceptionHandler} before an uncaught exception ends the app.
 */
public interface OnTopExceptionCallback {
    /**
     * Runs on the thread that threw, before the previous default handler receives the exception.
     */
    void safelyCloseAndFinish();
}
