/*
 * Runs the whole app under Robolectric without assertions so its behaviour can be watched in the
 * log. It starts the GameServer, builds the activity through resume, draws 201 frames so the
 * config report fires, and then waits through the 8 s and 16 s delays. The idleUntil results are
 * ignored, so a wait that times out still lets the run finish.
 */
package com.jalveno.towerdefence;

import android.util.Log;

import com.jalveno.engine.ConfigLoader;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric (README's start command): the game-server stand-in, the launcher
 * activity through resume, the start-up frames, and the 8 s and 16 s delays. The app's log and
 * the engine's lines are printed as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// Prints every log line to standard output as it is written, not only at the end.
		ShadowLog.stream = System.out;
		GameServer.start();
		// setup() runs create, start and resume, as a launch from the home screen would.
		CustomMainActivity activity = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
		Log.i("launcher", "layout shown, overlay " + activity.getOverlayLayout() + ", GL view in it: "
				+ (activity.getGlView().getParent() == activity.getOverlayLayout()));
		Host host = new Host(activity);
		host.drawFrames(201);
		Log.i("launcher", "201 frames drawn, config failed: " + ConfigLoader.failed);
		Host.idleFor(8000);
		// Waits for the first TowerDefence log line after the 8 s delay.
		Host.idleUntil(() -> !ShadowLog.getLogsForTag("TowerDefence").isEmpty());
		Host.idleFor(16000);
		// Waits for the billing helper's inventory line after the 16 s delay.
		Host.idleUntil(() -> ShadowLog.getLogsForTag("BillingHelper").stream().anyMatch(l -> l.msg.startsWith("Inventory")));
		Log.i("launcher", "done");
	}
}
