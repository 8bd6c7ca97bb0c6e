/*
 * Wraps one EGL window surface built from an EglCore's display and config over a Surface. A caller
 * makes it current, draws, stamps a presentation time and swaps to push each frame to the
 * Surface's consumer. releaseEglSurface drops only the EGL surface, so recreate can build a new
 * one over the same Surface. release also frees the Surface when the constructor was told to own
 * it.
 */
package com.lordedex.encoder.gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An EGL window surface over a Surface (the video encoder's input), drawn with an EglCore's
 * context.
 */
public class EglRenderer
{
    private EglCore eglCore;
    private Surface surface;
    /**
     * True when this object owns the Surface, so release frees it as well.
     */
    private boolean releaseSurface;
    /**
     * Holds EGL_NO_SURFACE from releaseEglSurface until the next recreate.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public EglRenderer(EglCore eglCore, Surface surface, boolean releaseSurface)
    {
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        recreate(eglCore);
    }

    /**
     * Builds the window surface again with another EglCore, after releaseEglSurface.
     */
    public void recreate(EglCore newEglCore)
    {
        eglCore = newEglCore;
        int[] attributes = { EGL14.EGL_NONE };
        // The attribute list holds only EGL_NONE, so the surface takes EGL's defaults; the config
        // comes from the new core and must suit the Surface's consumer.
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface, attributes, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
        }
    }

    public void makeCurrent()
    {
        // The same surface serves for drawing and reading; a failure throws with EGL's error code.
        if (!EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context)) {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    public void swapBuffers()
    {
        // Posts the drawn frame; it carries the time last given to setPresentationTime.
        EGL14.eglSwapBuffers(eglCore.display, eglSurface);
    }

    /**
     * The time, in nanoseconds, that the next swapped frame carries to the encoder.
     */
    public void setPresentationTime(long nsecs)
    {
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs);
    }

    public int getWidth()
    {
        return query(EGL14.EGL_WIDTH);
    }

    public int getHeight()
    {
        return query(EGL14.EGL_HEIGHT);
    }

    private int query(int what)
    {
        int[] value = new int[1];
        // If the query fails, value keeps its initial 0.
        EGL14.eglQuerySurface(eglCore.display, eglSurface, what, value, 0);
        return value[0];
    }

    /**
     * Reads the drawn frame as RGBA, width x height x 4 bytes, rewound for
     * Bitmap.copyPixelsFromBuffer.
     */
    public ByteBuffer getPixels()
    {
        int width = getWidth();
        int height = getHeight();
        // Four bytes per pixel, e.g. 1920 x 1080 gives 8,294,400 bytes; glReadPixels writes into
        // the direct buffer's memory.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the surface that is current, so makeCurrent must come first; rows arrive bottom
        // row first, as GL's origin is the lower left.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        return pixels;
    }

    public void releaseEglSurface()
    {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public void release()
    {
        // The EGL surface goes before the Surface beneath it.
        releaseEglSurface();
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
