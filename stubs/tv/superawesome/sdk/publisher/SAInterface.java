package tv.superawesome.sdk.publisher;

/**
 * Stand-in for SuperAwesome's ad event listener (not the real SDK).
 */
public interface SAInterface {
    void onEvent(int placementId, SAEvent event);
}
