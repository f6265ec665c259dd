/*
 * Drives the activity's GL renderer and Robolectric's main looper by hand, so tests control
 * exactly how many frames run and when posted work lands. The constructor takes the renderer out
 * of the GLSurfaceView and performs surface creation and sizing once, so a Host must be built
 * before drawFrames. The static helpers only run the looper.
 */
package com.jalveno.towerdefence;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.jalveno.engine.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part, as a device would do it: draws frames through the GL view's renderer (the GL
 * thread) and runs the main looper.
 */
public class Host {

	private final GLSurfaceView.Renderer renderer;

	public Host(MainActivity activity) throws Exception {
		// GLSurfaceView keeps its renderer in a private field, so it is read by reflection.
		Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		renderer = (GLSurfaceView.Renderer) field.get(activity.getGlView());
		renderer.onSurfaceCreated(null, null);
		// The surface size is fixed at 1080 by 1920 for every test that builds a Host.
		renderer.onSurfaceChanged(null, 1080, 1920);
	}

	/** Draws count frames, running the main looper's due tasks after each, as the UI thread would. */
	public void drawFrames(int count) {
		for (int i = 0; i < count; i++) {
			renderer.onDrawFrame(null);
			// Work the frame posted to the main thread runs before the next frame is drawn.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper through the given time. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (work of other threads lands there), 10 s at most. */
	public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
		// 200 rounds with a 50 ms sleep give about 10 s; the sleep lets background threads post
		// results before the next check.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
