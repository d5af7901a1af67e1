package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.common.NonObfuscatable;

/**
 * Extends AppOffer with flag, OR-priority, icon-effect, visibility and validity data.
 */
public interface AppOfferV2 extends AppOffer, NonObfuscatable {

    enum FlagType {
        NEW,
        HOT;
    }

    enum IconEffectType {
        WOBBLE;
    }

    /**
     * Get the ad type, manually defined. Maybe a null.
     * @return Promotion type (NEW, HOT or null)
     */
    FlagType getFlag();

    /**
     * Get current OR priority.
     * @return OR priority
     */
    int getOrPriority();

    /**
     * Set OR priority.
     * @param priority OR priority
     */
    void setOrPriority(int priority);

    /**
     * Returns icon effect.
     * Effect type will be null if effect is not set.
     */
    IconEffectType getIconEffect();

    /**
     * Returns hidden state.
     * @return hidden state
     */
    boolean isHidden();

    /**
     * Whether the offer is displayed with an ad label.
     */
    boolean isShowAdLabel();

    /**
     * Whether the offer is valid at the given timestamp.
     */
    boolean isValid(long timestamp);

    /**
     * Changes the offer state and reports whether it actually changed.
     */
    boolean update(State state);

}
