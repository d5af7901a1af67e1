/*
 * Provides a GameCenter that does nothing: it reports no connection and no player id, refuses
 * sign-in and opening the achievements or leaderboards screens, and ignores every achievement,
 * score and sign-out call, so getScore never invokes its callback.
 */
package com.ixtenix.funnetworks.game;

public class DummyGameCenter implements GameCenter{

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public String getPlayerId() {
		return null;
	}

	@Override
	public boolean signIn() {
		return false;
	}

	@Override
	public void signOut() {
	}

	@Override
	public void unlockAchievement(int achievementId) {
	}

	@Override
	public void incrementAchievement(int achievementId, int steps, float numStepsToSet) {
	}

	@Override
	public void setAchievementSteps(int achievementId, int steps, float numStepsToSet) {
	}

	@Override
	public void submitScore(int leaderboardId, long rawScore, long displayScore) {
	}

	@Override
	public void getScore(String leaderboardId, GameCenterCallback callback) {
	}

	@Override
	public boolean openAchievements() {
		return false;
	}

	@Override
	public boolean openLeaderboards(String leaderboardId) {
		return false;
	}	
}
