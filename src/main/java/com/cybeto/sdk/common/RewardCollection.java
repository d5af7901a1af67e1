/*
 * A reward list starting with the given collection's elements, in its iteration order.
 */
package com.cybeto.sdk.common;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The rewards claimed together.
 */
public class RewardCollection extends ArrayList<Reward> {

    public RewardCollection(Collection<Reward> rewards) {
        super(rewards);
    }
}
