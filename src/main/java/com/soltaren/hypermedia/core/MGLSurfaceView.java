/*
 * Owns an EGL display, context and window surface for the engine to draw into. They are created
 * when the holder reports its surface and released when that surface goes away. The caller's loop
 * calls update, then draw, which makes the context current, clears to black and hands the view
 * size to CoreLib.draw, then swapBuffers. Captures redraw the frame and read it back with
 * glReadPixels, turning GL's bottom-up RGBA rows into a top-down ARGB bitmap that can be written
 * as a PNG. Every drawing step checks mEglSurface first, so calls made before surfaceCreated or
 * after surfaceDestroyed fall through without touching GL.
 */
package com.soltaren.hypermedia.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * The surface the engine draws the content on. It has no render thread: MTopLayout's main loop
 * drives it on the UI thread, update() then draw() (the engine renders into this view's EGL
 * context) and, once the other views are drawn, swapBuffers(). Until the surface exists (and on a
 * host with no display) there is nothing to draw on and those calls do nothing.
 */
public class MGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /** The view's size in pixels. */
    public int mWidth;
    public int mHeight;

    /**
     * Set by startContent and cleared by onDestroy; isContentLoaded treats null as not loaded.
     */
    private String mContentPath;
    /**
     * Read only by createEgl, so a change takes effect only when the EGL objects are made again.
     */
    private boolean mAntialiasing = false;

    /**
     * createEgl sets all three together. mEglSurface doubles as the flag that EGL is ready, and
     * releaseEgl nulls the surface and context but keeps the display.
     */
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;

    /**
     * layout and dpi are not kept; registering as the holder's callback is what later drives
     * createEgl and releaseEgl.
     */
    public MGLSurfaceView(Activity activity, MTopLayout layout, float dpi) {
        super(activity);
        getHolder().addCallback(this);
    }

    /**
     * Takes the document that is being opened; the view counts as loaded once the engine holds it.
     */
    public void startContent(String path) {
        mContentPath = path;
    }

    public boolean isContentLoaded() {
        // A path alone is not enough: the engine must also report a count above zero from
        // getMagazineDocumentTemplateTotalArticles.
        return mContentPath != null && CoreLib.getMagazineDocumentTemplateTotalArticles() > 0;
    }

    /**
     * Lets the engine advance one tick; true when it has a new frame to draw.
     */
    public boolean update() {
        return CoreLib.update();
    }

    public void draw() {
        // The context is made current on every draw because nothing else here keeps it bound; with
        // no surface, or if the bind fails, nothing is drawn.
        if (makeCurrent()) {
            // The viewport follows the size last given by onSizeChanged.
            GLES20.glViewport(0, 0, mWidth, mHeight);
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            CoreLib.draw(mWidth, mHeight);
        }
    }

    public void swapBuffers() {
        // Skips the swap while there is no surface.
        if (mEglSurface != null) {
            EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
        }
    }

    /**
     * Antialiasing takes a multisampled surface, so a change makes the surface again.
     */
    public void setAntialiasing(boolean antialiasing) {
        if (mAntialiasing != antialiasing) {
            mAntialiasing = antialiasing;
            // With no surface the new setting waits for the next surfaceCreated, which reads it
            // then.
            if (mEglSurface != null) {
                releaseEgl();
                createEgl();
            }
        }
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void onDestroy() {
        // Also drops the path, so isContentLoaded answers false afterwards.
        releaseEgl();
        mContentPath = null;
    }

    public Bitmap screenCaptureBitmap() throws IOException {
        return screenCaptureBitmap(0, 0, mWidth, mHeight);
    }

    /**
     * A capture of a region of the frame. As in GL, y counts from the bottom edge up to the
     * region's lower edge. A region not wholly inside the view throws. With no surface the frame
     * is the cleared (black) one.
     */
    public Bitmap screenCaptureBitmap(int x, int y, int width, int height) throws IOException {
        // Example: on a 1080x1920 view, 0,0 1080x1920 passes, but 100,0 1080x10 throws because 100
        // + 1080 exceeds 1080; a zero width or height also throws.
        if (width <= 0 || height <= 0 || x < 0 || y < 0 || x + width > mWidth || y + height > mHeight) {
            throw new IOException("Capture region " + x + "," + y + " " + width + "x" + height + " is not inside the view " + mWidth + "x" + mHeight);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filled with black first so the result is defined even when makeCurrent fails.
        bitmap.eraseColor(Color.BLACK);
        if (makeCurrent()) {
            // The back buffer is undefined after a swap, so the frame is drawn again first.
            draw();
            // Four bytes per pixel in a little-endian buffer, so the bytes R, G, B, A read back as
            // the int 0xAABBGGRR.
            IntBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // GL rows run bottom-up, each pixel's bytes R, G, B, A.
                    int abgr = buffer.get(row * width + col);
                    // Keeps alpha and green, swaps red and blue into 0xAARRGGBB, and writes GL row
                    // 0 (the bottom) to the bitmap's last row; an opaque red pixel read as
                    // 0xFF0000FF becomes 0xFFFF0000.
                    pixels[(height - 1 - row) * width + col] = (abgr & 0xff00ff00) | ((abgr & 0xff) << 16) | ((abgr >> 16) & 0xff);
                }
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;
    }

    /**
     * Writes a capture of the whole view as a PNG under external storage and answers its path.
     */
    public String screenCapture() throws IOException {
        return writeCapture(screenCaptureBitmap());
    }

    public String screenCapture(int x, int y, int width, int height) throws IOException {
        return writeCapture(screenCaptureBitmap(x, y, width, height));
    }

    private static String writeCapture(Bitmap bitmap) throws IOException {
        // The millisecond timestamp gives each capture its own file name.
        File file = new File(Environment.getExternalStorageDirectory(), "DBPlayer/capture_" + System.currentTimeMillis() + ".png");
        // Creates the DBPlayer folder when it is absent; if that fails, opening the stream below
        // throws.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // A false from compress becomes an IOException, and the finally block still closes the
            // stream.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Couldn't write " + file);
            }
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept for draw and the captures, which use these values rather than asking the view for
        // its size.
        mWidth = w;
        mHeight = h;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        createEgl();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseEgl();
    }

    private void createEgl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The version numbers land in version[0] and version[1] and are not used further.
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
        EGLConfig config = chooseConfig(mAntialiasing);
        // Falls back only when antialiasing was asked for and no multisampled config matched.
        if (config == null && mAntialiasing) {
            // No multisampled surface on this device: draw without antialiasing.
            config = chooseConfig(false);
        }
        // Asks for an OpenGL ES 2 context, matching the ES2 bit required of the config.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEglContext = EGL14.eglCreateContext(mEglDisplay, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        // Binds to the holder's current surface, so this can only work after surfaceCreated.
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, config, getHolder().getSurface(), new int[]{EGL14.EGL_NONE}, 0);
    }

    private EGLConfig chooseConfig(boolean multisample) {
        // RGBA 8888 with a 16-bit depth buffer; with multisample it asks for one sample buffer of
        // 4 samples, otherwise none.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SAMPLE_BUFFERS, multisample ? 1 : 0, EGL14.EGL_SAMPLES, multisample ? 4 : 0,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Takes only the first matching config; count[0] says whether any matched.
        EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, count, 0);
        return count[0] > 0 ? configs[0] : null;
    }

    private boolean makeCurrent() {
        return mEglSurface != null && EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
    }

    private void releaseEgl() {
        if (mEglSurface != null) {
            // Unbinds first so the surface and context are not current while they are destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            mEglSurface = null;
            mEglContext = null;
        }
    }
}
