package o7.org.nexage.sourcekit.vast.model;

/**
 * Stand-in for the VAST/MRAID kit's tracking event types (the Tracking elements' "event" names).
 */
public enum TRACKING_EVENTS_TYPE {
    creativeView, start, firstQuartile, midpoint, thirdQuartile, complete, pause, resume, fullscreen, close
}
