/*
 * Checks what launch sets up and what the engine sees frame by frame: start-up work on the first
 * frames, queued tasks, the render-start and config-failure reports, touch delivery, lifecycle and
 * back-key calls, the advertising-id lookup that outlives the activity, and the language code.
 * Frames are drawn through Host, and the engine's lines are read through engine() from
 * AppTestCase. Frame counts in the tests add up, so changing one step shifts the ones after it.
 */
package com.jalveno.towerdefence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalveno.engine.AppEnvironment;
import com.jalveno.engine.ConfigLoader;
import com.jalveno.engine.GameSurfaceView;
import com.jalveno.engine.MainActivity;
import com.jalveno.engine.SoundManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Launch, start-up frames, touch and lifecycle (jobs 1, 2, 14, 15). */
public class LaunchTest extends AppTestCase {

	@Test
	public void launchShowsTheGameLayoutWithTheGlViewInTheOverlay() throws Exception {
		assertSame(activity.findViewById(R.id.gameLayout), activity.getOverlayLayout());
		assertSame(activity.getGlView(), activity.getOverlayLayout().getChildAt(0));
		assertTrue(ConfigLoader.failed); // no data2.dat ships
		// The sound pool is created at launch with all 64 players filled.
		assertEquals(64, SoundManager.getInstance().players.length);
		assertNotNull(SoundManager.getInstance().players[63]);
		assertNotNull(getField(activity, "admobInterstitial"));
		assertNotNull(activity._signInClient);
		assertTrue(engine().containsAll(List.of("GameUtils.init", "AudioEngine.init")));
	}

	@Test
	public void startUpFramesStartTheEngineLoginAndConfigReport() throws Exception {
		Host host = new Host(activity);
		// After the first two frames the engine has its asset base, language and package, and the
		// login action, but billing is not yet set up.
		host.drawFrames(2);
		String base = AppEnvironment.getInstance().getBasePath();
		assertTrue(engine().contains("sa assets " + base + " en com.jalveno.towerdefence"));
		assertTrue(engine().contains("registerAction PlayGame"));
		assertTrue(new java.io.File(base, "icons").isDirectory());
		assertNull(activity._billingHelper);
		// The third frame loads data1.bin, prepares ads and creates the billing helper.
		host.drawFrames(1);
		assertTrue(engine().containsAll(List.of("loadBinFile data1.bin", "prepareAds")));
		assertNotNull(activity._billingHelper);

		boolean[] ran = {false};
		// Queued after three frames: the fourth frame skips tasks and the fifth runs this one.
		AppEnvironment.getInstance().queueTask(() -> ran[0] = true);
		host.drawFrames(1); // frame 3 runs no tasks
		assertFalse(ran[0]);
		host.drawFrames(1);
		assertTrue(ran[0]);
		assertFalse(engine().contains("onRenderStarted"));
		// Five frames have been drawn, so onRenderStarted comes within frames six to nine.
		host.drawFrames(4);
		assertTrue(engine().contains("onRenderStarted"));
		// This brings the total to 200 frames with no failure report; the 201st frame reports it
		// because no config loaded.
		host.drawFrames(191);
		assertFalse(engine().contains("onConfigLoadFailed"));
		host.drawFrames(1);
		assertTrue(engine().contains("onConfigLoadFailed"));
	}

	@Test
	public void touchesReachTheEngineOnTheRenderThreadFromFrame50() throws Exception {
		Host host = new Host(activity);
		GameSurfaceView view = activity.getGlView();
		host.drawFrames(5);
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 10, 20));
		host.drawFrames(1);
		// A touch during the first frames is dropped rather than held, since the expected list
		// below does not contain it.
		assertFalse(engine().stream().anyMatch(l -> l.startsWith("touchEvent")));

		// 52 frames have now been drawn, so the touches below are in the accepted range.
		host.drawFrames(46);
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 120, 300));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 130, 310));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 1, 130, 310));
		// a cancelled gesture lifts every finger still down
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 2, 140, 320));
		// Touches are held until the next frame and handed to the engine on the render thread.
		assertFalse(engine().stream().anyMatch(l -> l.startsWith("touchEvent")));
		host.drawFrames(1);
		List<String> touches = new ArrayList<>();
		for (String line : engine()) {
			if (line.startsWith("touchEvent")) touches.add(line);
		}
		// Each line is the engine action (1 down, 2 move, 0 up or cancel), x, y and pointer id
		// plus one, one line per pointer; for example, the two-pointer move gives 130,310 and
		// 230,410.
		assertEquals(List.of("touchEvent 1 120 300 1", "touchEvent 2 130 310 1", "touchEvent 2 230 410 2",
				"touchEvent 0 130 310 1", "touchEvent 0 140 320 1", "touchEvent 0 240 420 2"), touches);
	}

	/**
	 * Pointer i gets id i and sits 100 px right and down of pointer i-1, so two pointers at
	 * 120,300 are 120,300 and 220,400.
	 */
	private static MotionEvent touch(int action, int pointers, float x, float y) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + 100 * i;
			coords[i].y = y + 100 * i;
		}
		long now = SystemClock.uptimeMillis();
		// The two 1 values are the x and y precision; the metadata and button state, device id,
		// edge flags, source and flags are all 0.
		return MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void lifecycleAndBackKeyReachTheEngine() throws Exception {
		new Host(activity).drawFrames(3);
		controller.pause().stop();
		assertTrue(engine().contains("pauseSession"));
		// The log is cleared so the checks after restart see only lines logged since then.
		ShadowLog.clear();
		controller.restart().resume();
		assertTrue(engine().contains("resumeSession"));
		activity.onBackPressed();
		assertTrue(engine().contains("onExit"));
		// Back is handed to the engine as onExit and does not finish the activity.
		assertFalse(activity.isFinishing());

		controller.pause().stop().destroy();
		assertTrue(engine().containsAll(List.of("GameUtils.purge", "shutdown")));
		assertNull(MainActivity.getInstance());
		assertNull(activity._billingHelper);
	}

	@Test
	public void advertisingIdLookupOutlivingTheActivityEndsOnIt() throws Exception {
		List<Runnable> background = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the advertising-id lookup can be finished
		// after the activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		activity.initEngine();
		controller.pause().stop().destroy();
		assertEquals(1, background.size());
		background.get(0).run();
		// The lookup's result is posted to the main looper and is still stored on the destroyed
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), activity.getAdvertisingId());
	}

	@Test
	public void languageCodeTellsTraditionalChineseApart() {
		// The default locale is global to the JVM, so it is restored in finally for the tests that
		// follow.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.TAIWAN);
			assertEquals("tw", activity.getLanguageCode());
			// Both a TW region and the Hant script give "tw"; Hans, China and other languages give
			// their language code.
			Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
			assertEquals("tw", activity.getLanguageCode());
			Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
			assertEquals("zh", activity.getLanguageCode());
			Locale.setDefault(Locale.CHINA);
			assertEquals("zh", activity.getLanguageCode());
			Locale.setDefault(Locale.US);
			assertEquals("en", activity.getLanguageCode());
		} finally {
			Locale.setDefault(saved);
		}
	}
}
