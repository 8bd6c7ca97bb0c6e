/*
 * Shared GL helpers: a 4x4 identity matrix filled once at class load, and a check that throws on
 * the first pending GL error.
 */
package com.lordedex.gallery.cardboard;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class GlUtil {
    public static final float[] identityMatrix = new float[16];

    static {
        Matrix.setIdentityM(identityMatrix, 0);
    }

	public static void checkGlError(String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
		}
	}	
}
