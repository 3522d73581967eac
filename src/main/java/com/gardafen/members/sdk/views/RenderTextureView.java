/*
 * Runs OpenGL ES rendering for an abstract TextureView on its own thread, paced by the UI thread's
 * Choreographer. When the view's SurfaceTexture becomes available, startRenderThread launches
 * RenderThread. That thread sets up EGL on the texture, calls onRenderStart, then loops drawFrame:
 * make the context current, call onRenderFrame, swap buffers, and sleep until interrupted. Each
 * Choreographer doFrame on the UI thread interrupts the sleeping thread and reposts itself, so at
 * most one frame is drawn per vsync. The stopped flag is shared by both threads: the UI side sets
 * it to stop, EGL failures set it on the render thread, and the loop then exits into releaseEgl,
 * which calls onRenderStop.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public abstract class RenderTextureView extends TextureView implements TextureView.SurfaceTextureListener, Choreographer.FrameCallback {

    /**
     * Null before the texture is available and after either UI-side stop path; doFrame,
     * wakeRenderThread and isFinished all test it first.
     */
    RenderThread renderThread;
    /**
     * Recorded only when the texture first becomes available; onSurfaceTextureSizeChanged leaves
     * these unchanged.
     */
    int surfaceWidth;
    int surfaceHeight;
    float density;

    protected abstract void onRenderStart();
    protected abstract void onRenderStop();
    /**
     * Called on the render thread once per wake-up, after the context is made current, between
     * onRenderStart and onRenderStop.
     */
    abstract void onRenderFrame();

    private class RenderThread extends Thread {

        /**
         * Written from both the UI thread and this thread; the loop in run reads it only between
         * frames, so a stop takes effect once the current drawFrame returns.
         */
        boolean stopped;

        RenderTextureView owner;

        private EGL10 egl;
        private EGLDisplay eglDisplay;
        private EGLConfig eglConfig;
        private EGLContext eglContext;
        private EGLSurface eglSurface;

        Surface surface;
        SurfaceTexture surfaceTexture;

        /**
         * The TextureView's own SurfaceTexture, used as the native window for the EGL window
         * surface.
         */
        private final SurfaceTexture texture;
        /**
         * Assigned by the render thread in run and read from the UI thread; it stays null until
         * the thread has prepared its Looper, which is why doFrame and onSurfaceTextureDestroyed
         * check it.
         */
        private volatile RenderHandler handler;

        RenderThread(RenderTextureView textureView, SurfaceTexture texture) {
            this.texture = texture;
            this.owner = textureView;
        }

        private void makeCurrent() {
            // Skips eglMakeCurrent when this context and draw surface are already bound, the usual
            // case after initEgl; a failed rebind ends the loop after this frame.
            if (!eglContext.equals(egl.eglGetCurrentContext()) || !eglSurface.equals(egl.eglGetCurrentSurface(EGL10.EGL_DRAW))) {
                if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                    stopped = true;
                }
            }
        }

        private void checkEglError() {
            // eglGetError reports the last EGL error on this thread, so a failure from the swap or
            // earlier EGL calls in this frame stops rendering and shows the fallback.
            int error = egl.eglGetError();
            if (error != EGL10.EGL_SUCCESS) {
                showFallback();
                this.stopped = true;
            }
        }

        private EGLConfig chooseConfig() {
            int[] configsCount = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            int[] configSpec = buildConfigAttributes();
            // Asks for at most one matching config; null means none matched the attributes.
            if (egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsCount) && configsCount[0] > 0) {
                return configs[0];
            }
            return null;
        }

        private void drawFrame() {
            makeCurrent();

            owner.onRenderFrame();

            if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
                stopped = true;
            }

            checkEglError();

            // sleeps until the next frame callback interrupts the thread
            try {
                // If the interrupt arrived while onRenderFrame was running, the interrupt flag is
                // still set and this sleep throws at once, so that wake-up is not lost.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ignore) { }
        }

        private void releaseEgl() {

            if (owner != null) {
                // Runs before any teardown, so the subclass gets its stop callback while the
                // context and surface still exist.
                owner.onRenderStop();
            }

            releaseSurfaces();

            // Unbinds the context and surface from this thread before they are destroyed; the
            // display is terminated last.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

            if (eglContext != null) {
                egl.eglDestroyContext(eglDisplay, eglContext);
            }
            if (eglSurface != null) {
                egl.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglDisplay != null) {
                egl.eglTerminate(eglDisplay);
            }
        }

        private int[] buildConfigAttributes()
        {
            // 8-bit red, green, blue and alpha with no depth or stencil buffer; the attribute list
            // must end with EGL_NONE.
            return new int[] {
                    EGL10.EGL_RENDERABLE_TYPE, 4,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_NONE
            };
        }

        private void initEgl() {
            egl = (EGL10) EGLContext.getEGL();

            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // Failures in this method only set stopped; the later steps still run, and the flag is
            // first checked by the loop in run, after onRenderStart.
            if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                this.stopped = true;
            }

            int[] version = new int[2];
            if (!egl.eglInitialize(eglDisplay, version)) {
                this.stopped = true;
            }

            eglConfig = chooseConfig();
            if (eglConfig == null) {
                this.stopped = true;
            }

            eglContext = createContext(egl, eglDisplay, eglConfig);
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, texture, null);

            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                int error = egl.eglGetError();
                // A bad native window returns early without showing the fallback or setting
                // stopped; any other surface failure does both.
                if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                    return;
                }
                showFallback();
                this.stopped = true;
            }

            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                showFallback();
                this.stopped = true;
            }

            eglContext.getGL();
        }

        private void showFallback() {
            // Requires the view's Context to be MainActivity, or the cast throws; the views are
            // changed through runOnUiThread because this runs on the render thread.
            final MainActivity activity = (MainActivity)owner.getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onLaunchAnimationFinished();
                    activity.launchAnimationView.setVisibility(View.GONE);
                    activity.launchBackgroundView.setVisibility(View.GONE);
                }
            });
        }

        private void quitLooper() {
            // Runs on the render thread via the handler, so myLooper is the Looper prepared in
            // run.
            Looper.myLooper().quit();
        }

        EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
            // Requests an OpenGL ES 2 context that shares with no other context.
            int[] attrs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };
            return egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrs);
        }

        public RenderHandler getHandler() { return handler; }

        public void releaseSurfaces() {

            if (surface != null) {
                surface.release();
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surface = null;
            surfaceTexture = null;
        }

        @Override
        public void run() {
            // The handler is published before EGL setup, so the UI side can find it as early as
            // possible.
            Looper.prepare();
            handler = new RenderHandler(this);

            initEgl();
            releaseSurfaces();

            owner.onRenderStart();

            while (!stopped) {
                drawFrame();
            }

            releaseEgl();
        }
    }

    private class RenderHandler extends Handler {

        /**
         * Held weakly so a pending message does not keep a finished RenderThread reachable;
         * messages arriving after it is collected are dropped.
         */
        private WeakReference<RenderThread> threadRef;

        public RenderHandler(RenderThread thread) {
            threadRef = new WeakReference<RenderThread>(thread);
        }

        public void requestQuit() {
            sendMessage(obtainMessage(MSG_QUIT));
        }

        @Override
        public void handleMessage(Message msg) {

            int what = msg.what;
            RenderThread thread = threadRef.get();

            if (thread == null) {
                return;
            }

            switch (what) {
                case MSG_QUIT:
                    thread.quitLooper();
                    break;
                case MSG_FRAME:
                    thread.drawFrame();
                    break;
            }
        }
    }

    private static final int MSG_FRAME = 1;
    private static final int MSG_QUIT = 2;

    public RenderTextureView(Context context) {
        super(context);
        // Non-opaque so pixels the renderer leaves transparent show what lies behind the view.
        setOpaque(false);
        density = getResources().getDisplayMetrics().density;
        setSurfaceTextureListener(this);
    }

    private void startRenderThread(SurfaceTexture texture, int width, int height) {
        renderThread = new RenderThread(this, texture);
        renderThread.start();

        if (renderThread != null) {
            surfaceWidth = width;
            surfaceHeight = height;
        }
    }

    //
    // Choreographer Callback
    //

    @Override
    public void doFrame(long l) {
        // Returning without reposting ends the per-vsync chain once the thread reference is
        // cleared.
        if (renderThread == null) {
            return;
        }

        // No wake-up is sent until run has published the handler.
        if (renderThread.getHandler() != null) {
            wakeRenderThread();
        }

        Choreographer.getInstance().postFrameCallback(this);
    }

    public void wakeRenderThread() {
        if (renderThread != null) {
            if (!this.renderThread.stopped) {
                renderThread.interrupt();
            }
        }
    }

    public void stopRenderThread() {
        if (renderThread != null) {
            // The flag is set before interrupting so the woken loop sees it and runs releaseEgl on
            // its own thread; this method does not wait. Clearing the reference stops doFrame
            // reposting and makes isFinished return false.
            renderThread.stopped = true;
            renderThread.interrupt();
            renderThread = null;
        }
    }

    public boolean isFinished() {
        // True only after the thread has stopped itself on an EGL failure, since both UI-side stop
        // paths clear the reference.
        return renderThread != null && renderThread.stopped;
    }

    //
    // SurfaceTextureListener methods
    //

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startRenderThread(surface, width, height);

        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Asks the render thread to quit and then waits for it on the UI thread. Returning true
        // tells TextureView to release the SurfaceTexture itself.
        if (renderThread != null) {
            if (!this.renderThread.stopped) {
                RenderHandler handler = renderThread.getHandler();
                if (handler != null) {
                    handler.requestQuit();
                    // Setting stopped and interrupting ends the loop; join then blocks the UI
                    // thread until releaseEgl has run, so EGL is torn down before TextureView
                    // releases the texture.
                    renderThread.stopped = true;
                    renderThread.interrupt();
                    try {
                        renderThread.join();
                    } catch (InterruptedException ignore) { }
                }

                // Also reached when the handler is not yet published; then no stop is signalled
                // and only the reference is dropped.
                renderThread = null;
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
