package com.ixtenix.funnetworks.tracker;

/**
 * Events that several parts of the SDK log, each with its id and group.
 */
public class EventTrackerCommonEvents {

    public static final class CommonEvent {
        final String eventId;
        final String groupId;

        /**
         * Package-private, so the only common events are the constants declared in this class.
         */
        CommonEvent(String eventId, String groupId) {
            this.eventId = eventId;
            this.groupId = groupId;
        }
    }

    /** A purchase in the app's store: p1 product, p2 currency, p3 price, p4 quantity, p5 transaction. */
    public static final CommonEvent eventIap = new CommonEvent("iap", "purchase");

    /** The age gate's first answer: p1 "yes" when the user may share data. */
    public static final CommonEvent eventSharingEnabled = new CommonEvent("sharing-enabled", "age-gate");
}
