package com.cybeto.gamewall.interfaces;

/**
 * Callback that the game wall header keeps for its subclasses; the header itself calls nothing on
 * it.
 */
public interface GamewallHeaderCallbackInterface {
}
