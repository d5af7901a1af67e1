package tv.superawesome.sdk.publisher;

/**
 * Stand-in for SuperAwesome's ad events (not the real SDK).
 */
public enum SAEvent {
    adLoaded,
    adEmpty,
    adFailedToLoad,
    adShown,
    adFailedToShow,
    adClicked,
    adEnded,
    adClosed
}
