/*
 * Connects the game view to the native engine: getViewSettings has to run before the view's config
 * chooser reads the static bit counts, and step, resize and touchEvent forward each frame, size
 * change and touch to the engine.
 */
package com.jalveno.engine;

/**
 * The engine's view and renderer entry points. The native side fills the view settings that
 * GameSurfaceView's config chooser reads.
 */
public class GL2JNILib {

	public static int colorBits;
	public static int depthBits;
	public static int stencilBits;
	public static int coverageSamples;
	public static int multisampling;

	/**
	 * Makes the game view, keeps it in MainActivity._glView and puts it at the bottom of the
	 * overlay layout.
	 */
	public static void createView() {
		MainActivity activity = MainActivity.getInstance();
		activity._glView = new GameSurfaceView(activity, false);
		// Index 0 puts the view below every existing child, so later overlays draw over it.
		activity.getOverlayLayout().addView(activity._glView, 0);
	}

	public static native void step();

	public static native void resize(int width, int height);

	public static native void touchEvent(int action, int x, int y, int fingerId);

	public static native void getViewSettings();
}
