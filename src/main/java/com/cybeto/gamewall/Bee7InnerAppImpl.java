package com.cybeto.gamewall;

import com.cybeto.gamewall.interfaces.Bee7InnerApp;

/**
 * Base of the game's inner apps that the wall lists; the game's minigames extend it.
 */
public abstract class Bee7InnerAppImpl implements Bee7InnerApp {

    @Override
    public boolean isReward() {
        return false;
    }
}
