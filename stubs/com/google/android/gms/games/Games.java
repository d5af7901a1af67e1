/*
 * Stand-in for the Play Games services (players, achievements, leaderboards). The service is not
 * rebuilt: it keeps each signed-in player's achievements and scores in memory and logs each call.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final PlayersApi Players = new PlayersApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final Leaderboards Leaderboards = new Leaderboards();

    private Games() {
    }

    public static class PlayersApi {
        public String getCurrentPlayerId(GoogleApiClient client) {
            return client.getPlayerId();
        }
    }

    /**
     * Unlike Play Games, achievements live only in this object's memory, keyed by player id and
     * achievement id, so they last only as long as the process.
     */
    public static class AchievementsApi {
        public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

        /** "player/achievement" of each unlocked achievement. */
        public final Set<String> unlocked = new HashSet<>();
        /** Steps of each incremental achievement, by "player/achievement". */
        public final Map<String, Integer> steps = new HashMap<>();

        public void unlock(GoogleApiClient client, String achievementId) {
            unlocked.add(key(client, achievementId));
            Log.i("PlayGames", "achievement " + achievementId + " unlocked");
        }

        /**
         * Incremental steps have no total here: they grow without limit and never unlock the
         * achievement.
         */
        public void increment(GoogleApiClient client, String achievementId, int numSteps) {
            String key = key(client, achievementId);
            Integer current = steps.get(key);
            steps.put(key, (current == null ? 0 : current) + numSteps);
            Log.i("PlayGames", "achievement " + achievementId + " incremented by " + numSteps);
        }

        /** Steps never go down. */
        public void setSteps(GoogleApiClient client, String achievementId, int numSteps) {
            String key = key(client, achievementId);
            Integer current = steps.get(key);
            steps.put(key, Math.max(current == null ? 0 : current, numSteps));
            Log.i("PlayGames", "achievement " + achievementId + " set to " + numSteps + " steps");
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_VIEW_ACHIEVEMENTS);
        }

        private static String key(GoogleApiClient client, String achievementId) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            return client.getPlayerId() + "/" + achievementId;
        }
    }
}
