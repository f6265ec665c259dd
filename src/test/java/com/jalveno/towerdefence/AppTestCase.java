/*
 * Base for the app tests. The game server starts once per class; before each test the static ad
 * flags, the billing store, the signed-in account, the server's last form and the log are reset,
 * and a fresh CustomMainActivity is built through setup. Tests then read the engine's output with
 * engine() and reach private state with the reflection helpers.
 */
package com.jalveno.towerdefence;

import com.android.vending.billing.StandInStore;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.jalveno.engine.ConfigLoader;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the app as the device does (CustomMainActivity through resume) with the game-server
 * stand-in running; the engine's lines are read from the log (tag "engine").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ActivityController<CustomMainActivity> controller;
	protected CustomMainActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		GameServer.start();
	}

	@Before
	public void launch() throws Exception {
		// static state of the app and the stand-ins outlives a test in the shared sandbox
		ConfigLoader.failed = false;
		// Ads on and a zero ad rate are the baseline for every test; tests that need other values
		// set them after launch.
		setStatic(CustomMainActivity.class, "adsOn", true);
		setStatic(CustomMainActivity.class, "adRate", 0.0);
		StandInStore.getInstance().reset();
		GoogleSignIn.setLastSignedInAccount(null);
		GameServer.lastForm = null;
		ShadowLog.clear();
		// setup() takes the activity through create, start and resume, so it is in the resumed
		// state when the test begins.
		controller = Robolectric.buildActivity(CustomMainActivity.class).setup();
		activity = controller.get();
	}

	/** The engine's lines so far. */
	protected static List<String> engine() {
		// Keeps only the message text, in log order; clearing ShadowLog empties this list as well.
		return ShadowLog.getLogsForTag("engine").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** onCustomInit as the engine calls it: whether it showed or reported an interstitial. */
	protected boolean interstitialsShown() {
		// Cleared first so lines from earlier calls cannot count.
		ShadowLog.clear();
		activity.onCustomInit();
		return engine().stream().anyMatch(l -> l.equals("onRewardShown") || l.equals("onRewardFailed"));
	}

	protected static Object getField(Object target, String name) throws Exception {
		Class<?> c = target.getClass();
		// Walks up from the object's runtime class, so fields declared in a superclass are found;
		// the nearest declaring class wins, and NoSuchFieldException is rethrown once Object has
		// been passed.
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) throw e;
			}
		}
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// A null target works for static fields only; for an instance field Field.set throws
		// NullPointerException.
		f.set(null, value);
	}
}
