// Stand-in for Google Play Games services (leaderboards). Score submission is checked and then
// dropped; the leaderboard intent is delivered at once when an account and a leaderboard id exist.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public final class LeaderboardsClient {
    private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public void submitScore(String leaderboardId, long score) {
        if (leaderboardId == null || leaderboardId.isEmpty()) {
            throw new IllegalArgumentException("leaderboard id is empty");
        }
        if (account == null) {
            throw new IllegalArgumentException("no signed-in account");
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (leaderboardId == null || leaderboardId.isEmpty() || account == null) {
            // A task that never completes; the SDK's task fails instead, so its failure listeners
            // would run.
            return Task.never();
        }
        return Task.forResult(new Intent(ACTION_SHOW_LEADERBOARD));
    }
}
