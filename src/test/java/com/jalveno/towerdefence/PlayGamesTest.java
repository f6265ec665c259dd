/*
 * Checks Play Games sign-in as the activity drives it: signIn starts the sign-in screen for a
 * result, and the result decides whether the player is signed in and whether a leaderboard screen
 * follows. Robolectric's ShadowActivity records started activities and delivers results back to
 * the activity.
 */
package com.jalveno.towerdefence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Play Games sign-in through the activity: the sign-in screen, its result, and the leaderboard after it. */
public class PlayGamesTest extends AppTestCase {

	/**
	 * Checks the request code and action of the started sign-in intent so the later receiveResult
	 * is matched to it.
	 */
	private IntentForResult startSignIn() {
		activity.signIn(true, -1);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(9001, started.requestCode);
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
		return started;
	}

	@Test
	public void signInResultSignsInAndAsksForLeaderboard() {
		assertFalse(activity.isSignedIn());
		IntentForResult started = startSignIn();
		ShadowActivity shadow = shadowOf(activity);

		// receiveResult hands the result to the activity under the request code the intent was
		// started with.
		shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());

		assertTrue(activity.isSignedIn());
		// The leaderboard is asked for, but the app's leaderboard id is empty (getLeaderboardId is
		// never overridden) and the stand-in refuses an empty id, so no leaderboard screen starts.
		assertNull(shadow.getNextStartedActivityForResult());
	}

	@Test
	public void cancelledSignInLeavesPlayerSignedOut() {
		IntentForResult started = startSignIn();

		// A cancel with no data leaves the player signed out and starts no further screen.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

		assertFalse(activity.isSignedIn());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void signInWithoutClientStartsNothing() {
		// Without a sign-in client, signIn returns without starting any activity.
		activity._signInClient = null;

		activity.signIn(true, -1);

		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
