/*
 * Builds one GL program per TextureType. Every type shares a vertex shader that passes positions
 * through and multiplies texture coordinates by uTexMatrix, and each has its own fragment shader.
 * The constructor and all other calls issue GL commands, so they need a current GL context on the
 * calling thread. setKernel and setSize only fill Java arrays; draw uploads them, and only for
 * TEXTURE_EXT_FILT. After release the program is gone and draw must not run.
 */
package com.lordedex.encoder.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws an external (camera) texture: as it is, in black and white, or through
 * a 3x3 convolution kernel.
 */
public class TextureFilter
{
    /**
     * The type picks the fragment shader once, in the constructor.
     */
    public enum TextureType { TEXTURE_EXT, TEXTURE_EXT_BW, TEXTURE_EXT_FILT }

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * The #extension line must come before any other token of the shader; samplerExternalOES needs
     * it.
     */
    private static final String FRAGMENT_HEADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n";

    private static final String FRAGMENT_PLAIN = FRAGMENT_HEADER +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Weights each channel by its luma share, e.g. pure red gives 0.299 grey, and forces alpha to
     * 1.
     */
    private static final String FRAGMENT_BW = FRAGMENT_HEADER +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    gl_FragColor = vec4(luma, luma, luma, 1.0);\n" +
            "}\n";

    /**
     * Sums nine samples, each weighted by its kernel entry, e.g. all entries 1/9 give a box blur.
     * uColorAdjust is then added to every channel. The offsets are added after uTexMatrix, so they
     * act in transformed texture space.
     */
    private static final String FRAGMENT_KERNEL = FRAGMENT_HEADER +
            "uniform float uKernel[9];\n" +
            "uniform vec2 uTexOffset[9];\n" +
            "uniform float uColorAdjust;\n" +
            "void main() {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int i = 0; i < 9; i++) {\n" +
            "        sum += texture2D(sTexture, vTextureCoord + uTexOffset[i]) * uKernel[i];\n" +
            "    }\n" +
            "    gl_FragColor = vec4(sum.rgb + uColorAdjust, 1.0);\n" +
            "}\n";

    private TextureType type;
    private int program;
    private int texMatrixLoc;
    private int positionLoc;
    private int textureCoordLoc;
    /**
     * For the two non-kernel types these three lookups return -1; draw never uses them for those
     * types.
     */
    private int kernelLoc;
    private int texOffsetLoc;
    private int colorAdjustLoc;

    // row by row from the top, as the callers write them
    private float[] kernel = new float[9];
    /**
     * Nine (x, y) pairs, one per kernel tap, in the same order as kernel.
     */
    private float[] texOffset = new float[18];
    private float colorAdjust;

    public TextureFilter(TextureType type)
    {
        this.type = type;
        String fragment = type == TextureType.TEXTURE_EXT ? FRAGMENT_PLAIN
                : type == TextureType.TEXTURE_EXT_BW ? FRAGMENT_BW : FRAGMENT_KERNEL;
        // Compile throws before the link if either shader fails.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a failed link the program is deleted and the exception carries GL's log.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("could not link program: " + log);
        }

        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        kernelLoc = GLES20.glGetUniformLocation(program, "uKernel");
        texOffsetLoc = GLES20.glGetUniformLocation(program, "uTexOffset");
        colorAdjustLoc = GLES20.glGetUniformLocation(program, "uColorAdjust");
    }

    private static int compile(int shaderType, String source)
    {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Zero means the compile failed; the shader is deleted before the exception carries its
        // log.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("could not compile shader " + shaderType + ": " + log);
        }
        return shader;
    }

    public TextureType getType()
    {
        return type;
    }

    /**
     * kernel3x3 is read row by row from the top; colorAdj is added to each colour channel.
     */
    public void setKernel(float[] kernel3x3, float colorAdj)
    {
        // Copies the first nine values; a shorter array throws an index exception.
        System.arraycopy(kernel3x3, 0, kernel, 0, 9);
        colorAdjust = colorAdj;
    }

    /**
     * The texture's size in pixels: the kernel samples the neighbours one texel away.
     */
    public void setSize(int width, int height)
    {
        // A texel's width in texture units, e.g. width 1920 gives about 0.00052; a width of 0
        // would give Infinity.
        float dx = 1f / width;
        float dy = 1f / height;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // texture coordinates grow upwards, so the top row is +dy
                texOffset[(row * 3 + col) * 2] = (col - 1) * dx;
                // The top left tap, index 0, gets (-dx, +dy); the centre, index 4, gets (0, 0).
                texOffset[(row * 3 + col) * 2 + 1] = (1 - row) * dy;
            }
        }
    }

    /**
     * Creates an external texture for a SurfaceTexture to fill.
     */
    int createTexture()
    {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // Linear filtering blends neighbouring texels, and clamping makes taps beyond an edge
        // repeat the border texel.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The new texture is still bound to GL_TEXTURE_EXTERNAL_OES on return.
        return textures[0];
    }

    /**
     * Draws textureId over the quad given as two-component positions and texture coordinates
     * (a triangle strip), texture coordinates transformed by texMatrix.
     */
    void draw(int textureId, float[] texMatrix, FloatBuffer positions, FloatBuffer textureCoords, int vertexCount)
    {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // GLES 2 requires transpose false, so texMatrix must be column-major, as SurfaceTexture
        // gives it.
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // Stride 8 bytes is two floats per vertex.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, positions);
        GLES20.glEnableVertexAttribArray(textureCoordLoc);
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, textureCoords);
        if (type == TextureType.TEXTURE_EXT_FILT) {
            // Sent on each draw, so changes from setKernel and setSize show from the next frame.
            GLES20.glUniform1fv(kernelLoc, 9, kernel, 0);
            GLES20.glUniform2fv(texOffsetLoc, 9, texOffset, 0);
            GLES20.glUniform1f(colorAdjustLoc, colorAdjust);
        }
        // With FilterPipeline's four vertices the strip forms two triangles over the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(textureCoordLoc);
        // Unbinds the texture and program so later GL code starts from the defaults.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    void release()
    {
        // The context that created the program must be current here.
        GLES20.glDeleteProgram(program);
        program = -1;
    }
}
