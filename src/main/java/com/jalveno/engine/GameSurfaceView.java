/*
 * Builds a GLSurfaceView that asks for an OpenGL ES 2 context, chooses an EGL config from native
 * view settings, and drives the native engine from the render thread. The context and
 * window-surface factories record the display, context and window surface in one-slot arrays, so
 * makeCurrent can later bind or release them. The renderer follows a startup order fixed by frame
 * number: engine init, then the login check, then each frame runs pending tasks and steps native
 * code, with one-time actions at later frames. Touches become Runnables passed to
 * AppEnvironment.queueTask, each carrying an event code (1 down, 0 up, 2 move), pixel coordinates
 * and a pointer id plus one.
 */
package com.jalveno.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.StringTokenizer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GameSurfaceView extends GLSurfaceView {
    private EGL10 egl = null;
    private EGLDisplay display = null;
    private EGLSurface surface = null;
    private EGLContext[] contexts = null;
    private EGLSurface[] surfaces = null;
    /**
     * Raw EGL attribute ids used in the config specs and coverage scoring below.
     */
    private static int coverageBuffersAttr = 0x30E0;
    private static int coverageSamplesAttr = 0x30E1;
    private static int clientApiAttr = 0x30E2;
    private static int extraAttr = 0x30E3;
    /**
     * Placed in both config specs as the EGL_RENDERABLE_TYPE value, which is the standard ES 2
     * renderable bit.
     */
    private static int esVersionBit = 0x0004;
    /**
     * The standard EGL_CONTEXT_CLIENT_VERSION attribute; createContext pairs it with the value 2.
     */
    private static int contextClientVersionAttr = 0x3098;
    private static int[] pbufferAttributes = new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};

    public GameSurfaceView(Context context, boolean translucent) {
        super(context);
        // Keeps the context across onPause where the device allows it, so destroyContext and a new
        // createContext do not run on every pause.
        setPreserveEGLContextOnPause(true);
        configure(translucent);
    }

    private void configure(boolean translucent) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        // Create an OpenGL ES 2.0 context.
        setEGLContextFactory(new ContextFactory());
        setEGLWindowSurfaceFactory(new WindowSurfaceFactory());
        setEGLConfigChooser(new ConfigChooser());
        // GLSurfaceView requires the factories and chooser to be set before setRenderer, which
        // starts the render thread, so this call must stay last.
        setRenderer(new GameRenderer());
    }

    private class ContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            try {
                int[] attrib_list = {contextClientVersionAttr, 2, EGL10.EGL_NONE};
                EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
                // The display and egl handles kept here are what makeCurrent later uses, so
                // makeCurrent fails until a context has been created.
                GameSurfaceView.this.display = display;
                GameSurfaceView.this.egl = egl;
                contexts = new EGLContext[1];
                surfaces = new EGLSurface[1];
                contexts[0] = context;
                // Copies whatever window surface was last stored, which may still be null;
                // createWindowSurface updates this slot later.
                surfaces[0] = surface;
                int[] valueList = new int[1];
                // attribute/value pairs; the zero values are filled in from the current config
                int[] attribList = {
                        EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_RED_SIZE, 0, EGL10.EGL_GREEN_SIZE, 0, EGL10.EGL_BLUE_SIZE, 0,
                        EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_RENDERABLE_TYPE, 0, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                        EGL10.EGL_NONE};
                int attr;
                // Fills each zero value with the chosen config's own value and stops at the first
                // nonzero value slot, EGL_PBUFFER_BIT at index 15. That leaves attr at 15 after
                // seven attributes, alpha through renderable type, have been filled in.
                for (attr = 1; attribList[attr] == 0; attr += 2) {
                    egl.eglGetConfigAttrib(display, eglConfig, attribList[attr - 1], valueList);
                    attribList[attr] = valueList[0];
                }
                // With a null array, eglChooseConfig only writes the count of matching configs
                // into valueList[0].
                egl.eglChooseConfig(display, attribList, null, 0, valueList);
                if (valueList[0] > 0) {
                    EGLConfig[] pbufferConfigs = new EGLConfig[valueList[0]];
                    egl.eglChooseConfig(display, attribList, pbufferConfigs, pbufferConfigs.length, valueList);
                    if (valueList[0] != pbufferConfigs.length)
                        throw new RuntimeException("something is terribly wrong");
                    // With attr at 15 this is 13, so the inner loop compares the six sizes at odd
                    // indices 1 to 11, and the bit test uses EGL_RENDERABLE_TYPE at index 12 with
                    // its value at 13.
                    int TARGET_SIZE = attr - 2;
                    for (int x = 0; x < pbufferConfigs.length; ++x) {
                        boolean diff = false;
                        for (int y = 1; y < TARGET_SIZE; y += 2) {
                            egl.eglGetConfigAttrib(display, pbufferConfigs[x], attribList[y - 1], valueList);
                            if (valueList[0] != attribList[y]) {
                                diff = true;
                                break;
                            }
                        }
                        if (!diff) {
                            egl.eglGetConfigAttrib(display, pbufferConfigs[x], attribList[TARGET_SIZE - 1], valueList);
                            // A candidate with equal sizes is accepted if it shares any
                            // renderable-type bit with the window config, and the loop stops at
                            // the first such config.
                            if ((attribList[TARGET_SIZE] & valueList[0]) != 0) {
                                EGLConfig eglPbufferConfig = pbufferConfigs[x];
                                break;
                            }
                        }
                    }
                }
                // Leaves no context bound on this thread before returning; the caller binds the
                // new context itself.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                return context;
            } catch (Exception ex) {
                // A null return reaches GLSurfaceView as context creation failure.
                return null;
            }
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            try {
                // Exceptions are swallowed, so teardown continues, and AppEnvironment is not
                // notified if the destroy call throws.
                egl.eglDestroyContext(display, context);
                AppEnvironment.getInstance().onContextDestroyed();
            } catch (Exception ex) {
            }
        }
    }

    private class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
                                              Object nativeWindow) {
            // The returned surface is stored in both the field and the array slot, so
            // makeCurrent(0) binds the current window surface.
            EGLSurface result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            surface = result;
            if (surfaces != null) {
                surfaces[0] = result;
            }
            return result;
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display,
                                   EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
            // The parameter shadows the field, so the outer instance is named explicitly to clear
            // the stored reference.
            GameSurfaceView.this.surface = null;
            if (surfaces != null) {
                surfaces[0] = null;
            }
        }
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * eglChooseConfig treats these sizes as minimums, so 4 bits per channel admits both 565
         * and 888 configs; this spec differs from configAttribs only in the added
         * clientApiAttr/extraAttr pair.
         */
        private static int[] coverageConfigAttribs = {
                EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, esVersionBit,
                clientApiAttr, extraAttr,
                EGL10.EGL_NONE
        };
        private static int[] configAttribs = {
                EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, esVersionBit,
                EGL10.EGL_NONE
        };
        /**
         * Set in chooseConfig from GL2JNILib; chooseBestConfig requires the color and alpha sizes
         * to match exactly and treats depth and stencil as minimums.
         */
        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int depthSize;
        protected int stencilSize;
        protected int coverageTarget;
        /**
         * A scratch buffer reused by every findConfigAttrib call.
         */
        private int[] attribValue = new int[1];

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // The GL2JNILib static fields are read only after this call.
            GL2JNILib.getViewSettings();
            // The extension list is split on whitespace to find the NV coverage extension.
            String extensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
            StringTokenizer tokens = new StringTokenizer(extensions);
            boolean platformSupportsMultisampling = false;
            while (tokens.hasMoreTokens()) {
                if (tokens.nextToken().equals("EGL_NV_coverage_sample")) {
                    platformSupportsMultisampling = true;
                    break;
                }
            }
            // For example, 32 gives 8/8/8 with 8 alpha, 24 gives 8/8/8 with no alpha, and 16 or
            // any other value, such as 30, gives 5/6/5 with no alpha.
            switch (GL2JNILib.colorBits) {
                case 32:
                    redSize = blueSize = greenSize = 8;
                    alphaSize = 8;
                    break;
                case 24:
                    redSize = blueSize = greenSize = 8;
                    alphaSize = 0;
                    break;
                case 16:
                default:
                    redSize = 5;
                    greenSize = 6;
                    blueSize = 5;
                    alphaSize = 0;
                    break;
            }
            depthSize = GL2JNILib.depthBits;
            stencilSize = GL2JNILib.stencilBits;
            coverageTarget = GL2JNILib.coverageSamples;
            // Only the exact value 1 requests multisampling.
            boolean multisamplingRequested = GL2JNILib.multisampling == 1;
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, coverageConfigAttribs, null, 0,
                    num_config);
            int numConfigs = num_config[0];
            boolean configSupportsMultisampling = multisamplingRequested;
            // Falls back to the plain spec when multisampling was not requested or the coverage
            // spec matches nothing; from here on, the flag records which spec the configs array is
            // filled from.
            if ((numConfigs <= 0) || (!configSupportsMultisampling)) {
                configSupportsMultisampling = false;
                egl.eglChooseConfig(display, configAttribs, null, 0, num_config);
                numConfigs = num_config[0];
            }
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];
            // Fills the array with the same spec that produced numConfigs, so the array length and
            // the count agree.
            if (configSupportsMultisampling) {
                egl.eglChooseConfig(display, coverageConfigAttribs, configs,
                        numConfigs, num_config);
            } else {
                egl.eglChooseConfig(display, configAttribs, configs, numConfigs,
                        num_config);
            }
            // Scoring follows platform extension support, not which spec was used, so coverage
            // attributes are also read from configs chosen by the plain spec.
            return chooseBestConfig(egl, display, configs,
                    platformSupportsMultisampling);
        }

        /**
         * Filters configs, then picks the one whose coverage buffers times samples equals
         * coverageTarget, or else the smallest nonzero distance from it; with no positive product
         * the first candidate is kept. For example, with target 4 and products 0, 8 and 5, the 0
         * is skipped, 8 scores 4, and 5 scores 1 and wins. Returns null when no config passes the
         * filter.
         */
        public EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, boolean platformSupportsMultisampling) {
            EGLConfig[] candidateAll = new EGLConfig[configs.length];
            int nCandidates = 0;
            for (EGLConfig config : configs) {
                int d = findConfigAttrib(egl, display, config,
                        EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config,
                        EGL10.EGL_STENCIL_SIZE, 0);
                // A missing attribute reads as 0, so when stencil bits are requested, a config
                // that does not report stencil is rejected.
                if ((d < depthSize) || (s < stencilSize))
                    continue;
                int r = findConfigAttrib(egl, display, config,
                        EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, config,
                        EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, config,
                        EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, config,
                        EGL10.EGL_ALPHA_SIZE, 0);
                if ((r != redSize) || (g != greenSize) || (b != blueSize)
                        || (a != alphaSize))
                    continue;
                candidateAll[nCandidates++] = config;
            }
            if (nCandidates == 0) {
                return null;
            }
            EGLConfig bestConfig = candidateAll[0];
            int bestScore;
            bestScore = Integer.MAX_VALUE;
            for (int i = 0; i < nCandidates; ++i) {
                int memBufferSize = 0;
                EGLConfig candidate = candidateAll[i];
                if (platformSupportsMultisampling) {
                    int coverageBuffers = findConfigAttrib(egl, display,
                            candidate, coverageBuffersAttr, 0);
                    int coverageSamples = findConfigAttrib(egl, display,
                            candidate, coverageSamplesAttr, 0);
                    memBufferSize = coverageBuffers * coverageSamples;
                }
                // When the platform lacks the extension, every product is 0, so a target of 0
                // picks the first candidate right away.
                if (coverageTarget == memBufferSize) {
                    bestConfig = candidate;
                    break;
                }
                if ((memBufferSize <= 0)
                        || (Math.abs(memBufferSize - coverageTarget) >= bestScore))
                    continue;
                bestScore = Math.abs(memBufferSize - coverageTarget);
                bestConfig = candidate;
            }
            return bestConfig;
        }

        private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                                     EGLConfig config, int attribute, int defaultValue) {
            // Returns defaultValue when the query fails instead of using whatever was left in
            // attribValue.
            if (egl.eglGetConfigAttrib(display, config, attribute, attribValue)) {
                return attribValue[0];
            }
            return defaultValue;
        }
    }

    private class GameRenderer implements GLSurfaceView.Renderer {
        /**
         * Starts at 0 and rises by one per drawn frame, so each startup branch below runs once;
         * frames 0 and 3 do nothing.
         */
        public int frame = 0;

        @Override
        public void onDrawFrame(GL10 gl) {
            if (frame == 1) {
                MainActivity.getInstance().initEngine();
            } else if (frame == 2) {
                MainActivity.getInstance().checkLoginOnStart();
            } else if (frame == 3) {
            } else if (frame > 3) {
                // From frame 4 on, pending tasks run before each native step, so touches queued
                // since the last frame reach that step.
                MainActivity.getInstance().runPendingTasks();
                GL2JNILib.step();
                if (frame == 8) {
                    AppEnvironment.getInstance().onRenderStarted();
                } else if (frame == 50) {
                    MainActivity.getInstance().enableTouch();
                } else if (frame == 200) {
                    MainActivity.getInstance().enableTouch();
                    if (ConfigLoader.failed) {
                        AppEnvironment.getInstance().onConfigLoadFailed();
                    }
                }
            }
            ++frame;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            // Engine setup runs in onDrawFrame at frame 1, so onSurfaceCreated has nothing to do
            // and resize may reach native code before it.
            GL2JNILib.resize(w, h);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch is swallowed, still returning true, until isTouchEnabled reports true.
        if (!MainActivity.getInstance().isTouchEnabled()) {
            return true;
        }
        int pointerCount = 0;
        // A cancelled gesture lifts every finger still down, as an up for each pointer.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL) {
            final int touchEvent = event.getAction() == MotionEvent.ACTION_MOVE ? 2 /*move*/ : 0 /*up*/;
            pointerCount = event.getPointerCount();
            for (int j = 0; j < pointerCount; ++j) {
                final int x = (int) event.getX(j);
                final int y = (int) event.getY(j);
                // Pointer ids are shifted by one, so native code sees finger ids starting at 1.
                final int fingerId = event.getPointerId(j) + 1;
                // Touches are queued to run on the render thread rather than calling native code
                // from the UI thread; each pointer is queued separately.
                AppEnvironment.getInstance().queueTask(new Runnable() {
                    @Override
                    public void run() {
                        GL2JNILib.touchEvent(touchEvent, x, y, fingerId);
                    }
                });
            }
        } else {
            int action = event.getAction(), actionCode = action & MotionEvent.ACTION_MASK;
            // For example, a second finger down gives action 0x0105, so actionCode is
            // ACTION_POINTER_DOWN (5) and the pointer index is 0x0100 >> 8 = 1.
            int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int touchEvent;
            // ACTION_DOWN never carries index bits, so comparing the raw action is enough.
            if (action == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_POINTER_DOWN) {
                touchEvent = 1; //down
            } else if (actionCode == MotionEvent.ACTION_POINTER_UP || actionCode == MotionEvent.ACTION_UP) {
                touchEvent = 0; // up
            } else {
                // Other actions, such as hover or outside, are consumed without queuing anything.
                return true;
            }
            final int x = (int) event.getX(actionIndex);
            final int y = (int) event.getY(actionIndex);
            final int fingerId = event.getPointerId(actionIndex) + 1;
            AppEnvironment.getInstance().queueTask(new Runnable() {
                @Override
                public void run() {
                    GL2JNILib.touchEvent(touchEvent, x, y, fingerId);
                }
            });
        }
        return true;
    }

    /**
     * A negative index releases the current binding; index 0 is the only slot. An index out of
     * range, or a call before createContext has run, throws, and the catch turns that into false.
     */
    public boolean makeCurrent(int index) {
        try {
            if (index < 0) {
                return egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
            return egl.eglMakeCurrent(display,
                    surfaces[index], surfaces[index],
                    contexts[index]);
        } catch (Exception ex) {
            return false;
        }
    }

}
