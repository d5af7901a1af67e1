package com.ixtenix.funnetworks.game;

/**
 * The game's online game service: sign-in, achievements and leaderboards. Achievement and
 * leaderboard ids are string resource ids.
 */
public interface GameCenter {

	boolean isConnected();

	String getPlayerId();

	boolean signIn();

	void signOut();

	void unlockAchievement(int achievementId);

	void incrementAchievement(int achievementId, int steps, float numStepsToSet);

	void setAchievementSteps(int achievementId, int steps, float numStepsToSet);

	void submitScore(int leaderboardId, long rawScore, long displayScore);

	/**
	 * Here the leaderboard id is a string, unlike the resource ids used by submitScore.
	 */
	void getScore(String leaderboardId, GameCenterCallback callback);

	boolean openAchievements();

	/**
	 * Like openAchievements, this returns a boolean for the caller to check.
	 */
	boolean openLeaderboards(String leaderboardId);
}
