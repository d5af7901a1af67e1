/*
 * Builds loggers tagged with a class's simple name, an object's runtime class's simple name, or a
 * given string verbatim.
 */
package com.ixtenix.ads.utils.logging;

public class O7AdsLoggerFactory {

    public static O7AdsLogger getO7AdsLogger(Class classToLog) {
        return new O7AdsLogger(classToLog.getSimpleName());
    }

    public static O7AdsLogger getO7AdsLogger(String tag) {
        return new O7AdsLogger(tag);
    }

    public static O7AdsLogger getO7AdsLogger(Object objectToLog) {
        return getO7AdsLogger(objectToLog.getClass());
    }

}
