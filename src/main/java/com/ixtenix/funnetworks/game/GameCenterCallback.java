package com.ixtenix.funnetworks.game;

/**
 * Receives the player's score loaded by GameCenter.getScore.
 */
public interface GameCenterCallback {

	void callback(long score);
}
