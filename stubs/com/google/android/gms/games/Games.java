/*
 * Stand-in for Google Play games services (not rebuilt): leaderboards kept in the client, shown
 * by an Intent that carries each leaderboard's best score as an extra.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static class Leaderboards {
		public static final String ACTION_SHOW_ALL = "com.google.android.gms.games.SHOW_LEADERBOARDS";

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			client.mScores.merge(leaderboardId, score, Math::max);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			Intent intent = new Intent(ACTION_SHOW_ALL);
			for (String id : client.mScores.keySet())
				intent.putExtra(id, client.mScores.get(id).longValue());
			return intent;
		}
	}
}
