package com.ixtenix.talkingfriends.event;

/**
 * Receives the events of {@link EventBus} that it was added for.
 */
public interface EventListener {
    /**
     * Runs on the firing thread; a RuntimeException thrown here is logged by the bus.
     */
    void onEvent(int id, Object data);
}
