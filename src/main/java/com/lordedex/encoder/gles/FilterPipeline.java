package com.lordedex.encoder.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external texture over the whole viewport through the current TextureFilter.
 */
public class FilterPipeline
{
    // a full-viewport quad as a triangle strip, and the texture corners on it
    private static final FloatBuffer POSITIONS = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    /**
     * Matches POSITIONS corner for corner: texture (0,0) sits at the bottom-left vertex (-1,-1).
     */
    private static final FloatBuffer TEXTURE_COORDS = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private TextureFilter current;

    public FilterPipeline(TextureFilter filter)
    {
        current = filter;
    }

    private static FloatBuffer floats(float... values)
    {
        // Direct and in native byte order, because glVertexAttribPointer reads the buffer in
        // place.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Creates a new external texture for the camera's SurfaceTexture.
     */
    public int createTexture()
    {
        return current.createTexture();
    }

    public TextureFilter getCurrent()
    {
        return current;
    }

    /**
     * Draws with the given filter from now on; the previous one is released.
     */
    public void setFilter(TextureFilter filter)
    {
        // Deleting the old program needs its GL context to be current on the calling thread.
        current.release();
        current = filter;
    }

    /**
     * Draws the texture over the viewport, its coordinates transformed by texMatrix.
     */
    public void drawFrame(int textureId, float[] texMatrix)
    {
        // Four vertices make two triangles that cover the viewport.
        current.draw(textureId, texMatrix, POSITIONS, TEXTURE_COORDS, 4);
    }

    /**
     * With doEglCleanup false the program goes with its EGL context, which is being released.
     */
    public void release(boolean doEglCleanup)
    {
        if (current != null) {
            if (doEglCleanup) {
                current.release();
            }
            // Nulled, so a second release does nothing.
            current = null;
        }
    }
}
