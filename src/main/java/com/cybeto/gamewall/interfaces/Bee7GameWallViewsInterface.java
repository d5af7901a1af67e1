package com.cybeto.gamewall.interfaces;

/**
 * Views the app hands to the game wall to show with it.
 */
public interface Bee7GameWallViewsInterface {
}
