package com.jalveno.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * GLSurfaceView under the engine's own names: the factories, the config chooser and the renderer
 * that GameSurfaceView implements, and the calls MainActivity and SoundManager make on the view.
 */
public class BaseGLSurfaceView extends GLSurfaceView {

	public interface EglContextFactory extends GLSurfaceView.EGLContextFactory {
	}

	public interface EglWindowSurfaceFactory extends GLSurfaceView.EGLWindowSurfaceFactory {
	}

	public interface EglConfigChooser extends GLSurfaceView.EGLConfigChooser {
	}

	public interface FrameRenderer extends GLSurfaceView.Renderer {
	}

	public BaseGLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Queues the task onto the GL thread.
	 */
	public void runOnGlThread(Runnable task) {
		queueEvent(task);
	}

	public void resumeRendering() {
		onResume();
	}

	public void pauseRendering() {
		onPause();
	}
}
