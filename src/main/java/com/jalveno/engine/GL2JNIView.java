/*
 * A GL surface view that drives a native engine through GL2JNILib. It picks an EGL config from the
 * pixel, depth, stencil and coverage settings the engine publishes, creates an OpenGL ES 2
 * context, and relays surface-created, resize and per-frame callbacks to native code; touch events
 * are posted to the main thread. The context factory, window-surface factory and setCurrentContext
 * share the EGL handles kept in this view's fields, and the window-surface factory mirrors the
 * live surface into mSurface and slot 0. Destroying the context tells the engine its GL state is
 * gone, clears those fields and calls GameUtils.killSelf.
 */
package com.jalveno.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.StringTokenizer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView {
    private static String TAG = "GL2JNIView";
    private static final boolean DEBUG = false;
    private static int[] s_extraSurfaceAttribs2 = {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};

    public GL2JNIView(Context context, boolean translucent) {
        super(context);
        setPreserveEGLContextOnPause(true);
        init(translucent);
    }

    /**
     * A translucent format only takes effect if the chosen config has alpha bits. ConfigChooser
     * gives alpha only when GL2JNILib.mPixelSize is 32.
     */
    private void init(boolean translucent) {
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextFactory(new ContextFactory());
        setEGLWindowSurfaceFactory(new WindowSurfaceFactory());
        setEGLConfigChooser( new ConfigChooser() );
        setRenderer(new Renderer());

    }

    public GL2JNIView(Context context,  AttributeSet attrs ){
        super( context, attrs );
        setPreserveEGLContextOnPause(true);
        init(false);
    }

    /**
     * Forwards touches as GL2JNILib.touchEvent(code, x, y, id) on the main thread, where code 1 is
     * down, 0 is up and 2 is move. Ids are the pointer id plus one, so the first finger is 1.
     * Returns true for every event, so the view keeps receiving the whole gesture.
     */
    public boolean onTouchEvent(final MotionEvent event)
    {
        int action = event.getAction();
        // The low byte holds the action kind and the next byte holds the index of the pointer that
        // changed. For example, action 0x0105 gives maction 5 (ACTION_POINTER_DOWN) and index 1.
        int maction = action & 0xFF;
        int pc = event.getPointerCount();
        int id = (action & 0xFF00) >> 8;
        long timestamp = event.getEventTime();
        // This compares the whole action, so only a plain ACTION_MOVE or ACTION_CANCEL goes in
        // here. A move sends an event for every pointer, using code 2; a cancel sends an up
        // (code 0) for every pointer, so no finger stays down.
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
            final int code = action == MotionEvent.ACTION_MOVE ? 2 : 0;
            for (int i = 0; i < pc; i++) {
                // Coordinates are copied into finals because the runnable runs later, after the
                // framework may have recycled the MotionEvent.
                final int x = (int) event.getX(i);
                final int y = (int) event.getY(i);
                final int nId = event.getPointerId(i) + 1;
                if(DEBUG)DebugUtil.LogDebug(TAG, "ACTION_MOVE x:" + x + " y:" + y + " nId:" + nId + " timeStamp:" + timestamp);

                GameUtils.runInMainThread(new Runnable() {
                    public void run() {
                        GL2JNILib.touchEvent(code, x, y, nId);
                    }
                });
            }
        }
        else if (action == MotionEvent.ACTION_DOWN || maction == MotionEvent.ACTION_POINTER_DOWN || maction == MotionEvent.ACTION_POINTER_UP || maction == MotionEvent.ACTION_UP) {
            boolean bDown = false;
            if (action == MotionEvent.ACTION_DOWN || maction == MotionEvent.ACTION_POINTER_DOWN) {
                bDown = true;
            }
            else if (maction == MotionEvent.ACTION_POINTER_UP || maction == MotionEvent.ACTION_UP) {
                bDown = false;
            }

            // Reads the pointer at the index taken from the action, so a lifted finger reports the
            // position where it left the screen, not where pointer 0 is.
            final int x = (int) event.getX(id);
            final int y = (int) event.getY(id);
            final int nId = event.getPointerId(id) + 1;
            final int isDown = bDown ? 1 : 0;
            if(DEBUG)DebugUtil.LogDebug(TAG, "check touch event isDown:" + isDown + " x:" + x + " y:" + y + " nId:" + nId + " timeStamp:" + timestamp);
            GameUtils.runInMainThread(new Runnable() {
                public void run() {
                    GL2JNILib.touchEvent(isDown, x, y, nId);
                }
            });
        }
        else {
            // Other actions, such as hover or outside, reach native code only as this debug trace.
            if(DEBUG)DebugUtil.LogDebug(TAG, "touch event action:" + action + " id:" + id);
        }
        return true;
    }

    /**
     * Set in ContextFactory.createContext; these are null before it runs and again after
     * destroyContext.
     */
    private EGL10 mEgl = null;
    private EGLDisplay mDisplay = null;
    private EGLSurface mSurface = null;
    /**
     * Parallel arrays indexed by setCurrentContext. Slot 0 holds this view's context and window
     * surface, and createContext makes only that one slot.
     */
    private EGLContext[] mContexts = null;
    private EGLSurface[] mSurfaces = null;


    /**
     * A negative index unbinds any context from the calling thread; otherwise slot index's surface
     * is bound for both drawing and reading. Returns false on an EGL failure or any exception, for
     * example before createContext has run (null handles) or for an index past the arrays.
     */
    public boolean setCurrentContext(int index) {
        try {
            if(index < 0) {
                return mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
            return mEgl.eglMakeCurrent(mDisplay, mSurfaces[index],mSurfaces[index], mContexts[index]);
        } catch( Exception e ) {
            return false;
        }
    }

    private class ContextFactory implements GLSurfaceView.EGLContextFactory
    {
        /**
         * EGL attribute key for the client API version; it is paired with 2 below to request an
         * OpenGL ES 2 context.
         */
        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        /**
         * Creates the ES 2 context, stores the display and EGL object in the view, and seeds slot
         * 0. It then searches the display's pbuffer-capable configs for one whose colour, depth
         * and stencil sizes equal the chosen config's. Any exception, including the count mismatch
         * below, makes it return null instead of a context.
         */
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            if(DEBUG)DebugUtil.LogDebug(TAG, "check createContext " + egl);
            try
            {
                int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
                EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
                mDisplay = display;
                mEgl = egl;

                mContexts = new EGLContext[1];
                mSurfaces = new EGLSurface[1];

                mContexts[0] = context;
                // mSurface is still null if createWindowSurface hasn't run yet. In that case
                // WindowSurfaceFactory fills slot 0 later, since mSurfaces is now non-null.
                mSurfaces[0] = GL2JNIView.this.mSurface;

                int[] num_config = new int[1];
                // Attribute and value pairs. The zero values act as placeholders, filled from
                // eglConfig below, and the last pair asks for pbuffer support.
                int[] s_configAttribs2 =
                        {
                                EGL10.EGL_ALPHA_SIZE, 0,
                                EGL10.EGL_RED_SIZE, 0,
                                EGL10.EGL_GREEN_SIZE, 0,
                                EGL10.EGL_BLUE_SIZE, 0,
                                EGL10.EGL_DEPTH_SIZE, 0,
                                EGL10.EGL_STENCIL_SIZE, 0,
                                EGL10.EGL_RENDERABLE_TYPE, 0,
                                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                                EGL10.EGL_NONE
                        };

                // fill the zero entries with the values of the chosen config
                int i=1;
                // Visits value slots 1, 3, 5 and on while they are zero, filling alpha through
                // renderable type (seven pairs) from the chosen config. It stops at slot 15, whose
                // EGL_PBUFFER_BIT value is non-zero, leaving i at 15.
                while(s_configAttribs2[i]==0) {
                    egl.eglGetConfigAttrib(display,eglConfig,s_configAttribs2[i-1], num_config);
                    s_configAttribs2[i]=num_config[0];
                    i+=2;
                }

                // Calling with a null array only counts the matches into num_config[0]; the second
                // call fetches that many configs.
                egl.eglChooseConfig( display, s_configAttribs2, null, 0, num_config );
                int nbrcfg = num_config[0];
                int[] val1 = new int[1];
                if( nbrcfg > 0 ){
                    EGLConfig[] tconf = new EGLConfig[nbrcfg];
                    egl.eglChooseConfig( display, s_configAttribs2, tconf, tconf.length, num_config );
                    if( num_config[0] != tconf.length ){
                        throw new RuntimeException("something is terribly wrong");
                    }
                    // i becomes 13, the renderable-type value slot. The inner loop then compares
                    // slots 1 to 11 exactly (alpha, red, green, blue, depth, stencil), and
                    // renderable type is tested separately as a bitmask.
                    i-=2;
                    // A config that differs in any size moves on to the next one. The first config
                    // whose renderable-type bits overlap the chosen config's ends the search.
                    boxloop: for( int j = 0; j < tconf.length; j++ ) {
                        for( int y = 1; y < i; y+=2 ) {
                            egl.eglGetConfigAttrib(display, tconf[j], s_configAttribs2[y-1], val1);
                            if( val1[0] != s_configAttribs2[y] )
                                continue boxloop;
                        }
                        egl.eglGetConfigAttrib(display, tconf[j], s_configAttribs2[i-1], val1);
                        if( ( s_configAttribs2[i] & val1[0] ) != 0 )
                            break;
                    }
                }

                if (mContexts.length-1 != 0) {
                    EGLContext[] newcontexts = new EGLContext[1];
                    EGLSurface[] newsurfaces = new EGLSurface[1];
                    System.arraycopy( mContexts, 0, newcontexts, 0, 1 );
                    System.arraycopy( mSurfaces, 0, newsurfaces, 0, 1 );
                }

                mEgl.eglMakeCurrent( mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

                return context;
            }
            catch(Exception e) {
                return null;
            }
        }

        /**
         * Signals the engine that GL state is lost before any EGL object is destroyed. It then
         * destroys slots from index 1 up (createContext makes none) and the main context. Slot 0's
         * window surface is left to WindowSurfaceFactory.destroySurface. Clearing the shared
         * fields makes setCurrentContext return false afterwards.
         */
        public void destroyContext(EGL10 egl, EGLDisplay display,EGLContext context) {
            if(DEBUG)DebugUtil.LogDebug(TAG, "check destroyContext start");

            try {
                GL2JNILib.stateChanged(false);
                for(int i=1;i<mContexts.length;i++) {
                    egl.eglDestroyContext(display, mContexts[i]);
                    egl.eglDestroySurface(display, mSurfaces[i]);
                }
                egl.eglDestroyContext(display, context);

                mContexts = null;
                mSurfaces = null;
                mDisplay = null;
                mEgl = null;
                GameUtils.killSelf();
            } catch(Exception e) {
                return;
            }
        }
    }

    /**
     * Creates and destroys the window surface, keeping mSurface and, once createContext has built
     * the arrays, slot 0 pointed at the live surface or at null.
     */
    private class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,EGLConfig config, Object nativeWindow)
        {
            if(DEBUG)DebugUtil.LogDebug(TAG, "check createWindowSurface start" + egl + " " + display + " " + config + " " + nativeWindow);

            // A null attribute list creates the surface with EGL's default attributes.
            EGLSurface result = egl.eglCreateWindowSurface(display, config,nativeWindow, null);

            GL2JNIView.this.mSurface = result;

            if(DEBUG)DebugUtil.LogDebug(TAG, "check createWindowSurface over:" + result);

            if( GL2JNIView.this.mSurfaces != null ) {
                GL2JNIView.this.mSurfaces[0] = result;
            }
            return result;
        }

        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
        {
            if(DEBUG)DebugUtil.LogDebug(TAG, "check destroySurface start");
            egl.eglDestroySurface(display, surface);
            GL2JNIView.this.mSurface = null;
            if( GL2JNIView.this.mSurfaces != null ) {
                GL2JNIView.this.mSurfaces[0] = null;
            }
            if(DEBUG)DebugUtil.LogDebug(TAG, "check destroySurface over");
        }
    }

    /**
     * Relays render-thread callbacks to native code. onSurfaceCreated reports that GL state is
     * available, onSurfaceChanged passes the new size in pixels, and onDrawFrame runs one engine
     * step.
     */
    private class Renderer implements GLSurfaceView.Renderer {
        public void onDrawFrame(GL10 gl) {
            if(DEBUG)DebugUtil.LogDebug(TAG, "check step start:" + gl);
            GL2JNILib.step();
            if(DEBUG)DebugUtil.LogDebug(TAG, "check step over:" + gl);
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if(DEBUG)DebugUtil.LogDebug(TAG, "check onSurfaceChanged start:" + gl + " " + width + " " + height);
            GL2JNILib.resize(width, height);
            if(DEBUG)DebugUtil.LogDebug(TAG, "check onSurfaceChanged over:" + gl);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            if(DEBUG)DebugUtil.LogDebug(TAG, "check onSurfaceCreated:" + gl);
            GL2JNILib.stateChanged( true );
        }
    }

    /**
     * Chooses the EGL config. The engine first publishes its wanted settings into GL2JNILib's
     * static fields; EGL then lists ES 2 configs with at least 4 bits per colour; finally the
     * second overload filters those for exact colour sizes and picks by coverage samples.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

        /**
         * The renderable-type bit for OpenGL ES 2, so only ES 2-capable configs are listed.
         */
        private static int EGL_OPENGL_ES2_BIT = 4;
        /**
         * NVIDIA coverage-sampling attributes. They are queried only when the display's extension
         * list contains EGL_NV_coverage_sample.
         */
        private static int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
        private static int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
        private static int EGL_DEPTH_ENCODING_NV = 0x30E2;
        private static int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;
        /**
         * eglChooseConfig treats colour sizes as minimums, so the exact sizes are enforced later
         * in the second chooseConfig.
         */
        private static int[] s_configAttribs_nonlinear =
                {
                        EGL10.EGL_RED_SIZE, 4,
                        EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL_DEPTH_ENCODING_NV, EGL_DEPTH_ENCODING_NONLINEAR_NV,
                        EGL10.EGL_NONE
                };
        private static int[] s_configAttribs_default =
                {
                        EGL10.EGL_RED_SIZE, 4,
                        EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };

        /**
         * Wanted sizes copied from GL2JNILib during chooseConfig and compared against each
         * candidate in the second overload.
         */
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        protected int mCSAA;

        private int[] mValue = new int[1];

        public ConfigChooser() {
        }

        /**
         * initGL and getViewSettings run first; the pixel, depth, stencil, CSAA and non-linear
         * settings read below come from GL2JNILib's static fields.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
            GL2JNILib.initGL();

            GL2JNILib.getViewSettings();

            String extensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
            // The extension string is space-separated, and only an exact token match sets nv_csaa.
            StringTokenizer tok = new StringTokenizer( extensions );

            boolean nv_csaa = false;
            while( tok.hasMoreTokens() )
            {
                String nexttok = tok.nextToken();
                if( nexttok.equals("EGL_NV_coverage_sample") )
                    nv_csaa = true;
            }

            // Bits per pixel map to channel sizes: 24 gives 8/8/8 with no alpha, 32 gives 8/8/8/8,
            // and 16 or any other value gives 5/6/5 with no alpha.
            int v = GL2JNILib.mPixelSize;
            switch(v)
            {
                case 24:
                    mRedSize = 8;
                    mGreenSize = 8;
                    mBlueSize = 8;
                    mAlphaSize = 0;
                    break;

                case 32:
                    mRedSize = 8;
                    mGreenSize = 8;
                    mBlueSize = 8;
                    mAlphaSize = 8;
                    break;

                case 16:
                default:
                    mRedSize = 5;
                    mGreenSize = 6;
                    mBlueSize = 5;
                    mAlphaSize = 0;
                    break;
            }

            mDepthSize = GL2JNILib.mDepthSize;
            mStencilSize = GL2JNILib.mStencilSize;
            mCSAA = GL2JNILib.mCSAA;
            boolean useNonlinear = GL2JNILib.mDepthNonLinear==1;

            int[] num_config = new int[1];
            egl.eglChooseConfig(display, s_configAttribs_nonlinear, null, 0, num_config);

            int numConfigs = num_config[0];

            // Falls back to the default spec when the engine didn't ask for non-linear depth or
            // the device has no such config. For example, mDepthNonLinear 1 with zero matches
            // still uses the default list.
            if (numConfigs <= 0 || useNonlinear==false) {
                useNonlinear = false;
                egl.eglChooseConfig(display, s_configAttribs_default, null, 0, num_config);
                numConfigs = num_config[0];
            }

            // Thrown to the caller of chooseConfig when even the default spec matches nothing.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException( "No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (useNonlinear)
                egl.eglChooseConfig(display, s_configAttribs_nonlinear, configs, numConfigs, num_config);
            else
                egl.eglChooseConfig(display, s_configAttribs_default, configs, numConfigs, num_config);
            return chooseConfig( egl, display, configs, nv_csaa );
        }

        /**
         * Keeps configs with at least the wanted depth and stencil and exactly the wanted RGBA
         * sizes, then picks the one whose coverage samples best match mCSAA. Returns null if none
         * pass the filter.
         */
        public EGLConfig chooseConfig( EGL10 egl, EGLDisplay display, EGLConfig[] configs, boolean nv_csaa )
        {
            EGLConfig[] tconf = new EGLConfig[configs.length];
            int tc = 0;
            for( EGLConfig cfg : configs )
            {
                int d = findConfigAttrib(egl, display, cfg, EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, cfg, EGL10.EGL_STENCIL_SIZE, 0);
                // Depth and stencil are minimums, but the colour sizes below must match exactly. A
                // 32-bit request therefore rejects an 8/8/8 config that has no alpha.
                if( d < mDepthSize || s < mStencilSize )
                    continue;

                int r = findConfigAttrib(egl, display, cfg, EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, cfg, EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, cfg, EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, cfg, EGL10.EGL_ALPHA_SIZE, 0);

                if (r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize) {
                    tconf[tc++] = cfg;
                }
            }

            if( tc == 0 )
                return null;

            // The first candidate is the fallback when no candidate has non-zero coverage near
            // mCSAA.
            EGLConfig best = tconf[0];
            int bestn = Integer.MAX_VALUE;

            for( int i = 0; i < tc; i++ )
            {
                EGLConfig cfg = tconf[i];

                // t is coverage buffers times coverage samples, or 0 when the extension is absent.
                int t = nv_csaa?findConfigAttrib(egl, display, cfg, EGL_COVERAGE_BUFFERS_NV, 0)*findConfigAttrib(egl, display, cfg, EGL_COVERAGE_SAMPLES_NV, 0):0;

                // An exact match is taken at once; otherwise the nearest non-zero t wins. For
                // example, with mCSAA 4 and candidates t = 0, 2, 5: 0 is skipped, 2 sets bestn to
                // 2, and 5 gives 1, which is less than 2, so it becomes best. With mCSAA 0, the
                // first config with t 0 is taken.
                if( mCSAA == t ) {
                    best = cfg;
                    break;
                }
                else if( t > 0 && Math.abs( t-mCSAA ) < bestn ) {
                    bestn = Math.abs( t-mCSAA );
                    best = cfg;
                }
            }

            return best;
        }

        /**
         * Returns defaultValue when the query fails, for example for an attribute the driver
         * doesn't know. It writes into the shared mValue buffer.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
        {
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue))
            {
                return mValue[0];
            }

            return defaultValue;
        }
    }
}
