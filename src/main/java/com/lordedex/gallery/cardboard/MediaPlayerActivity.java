/*
 * Shows stereo media in a GVR stereo view, stepping through a gallery list with the headset
 * trigger or a touch. Each item is either a side-by-side photo, split into two 2D textures, or a
 * video pair decoded by two threads onto external textures. onCreate resolves the list and start
 * index from the intent or the library, and onSurfaceCreated builds the GL programs, textures and
 * SurfaceTextures. restartPlayback, called from onResume and onSurfaceChanged, stops the old item
 * and then runs prepareMovie or queues loadImage. Each frame, onNewFrame turns head angles into
 * offsets, and onDrawEye combines them with per-eye quad geometry, affine parameters and
 * PolygonClipper output into one clipped polygon per eye.
 */
package com.lordedex.gallery.cardboard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.lordedex.audio.AudioEngine;
import com.lordedex.camarada.R;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.main.AppDirectories;
import com.lordedex.utilities.FileUtils;
import com.lordedex.utilities.ZipUtil;
import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.GvrViewerParams;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.ScreenParams;
import com.google.vr.sdk.base.Viewport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Acts as its own StereoRenderer, so the GVR view drives onSurfaceCreated, onNewFrame and
 * onDrawEye for each eye, and as the frame listener of both SurfaceTextures, so decoded frames
 * reach onFrameAvailable.
 */
public class MediaPlayerActivity extends GvrActivity
        implements
        SurfaceTexture.OnFrameAvailableListener, GvrView.StereoRenderer {
    /**
     * Only its length, eight floats for four x,y corners, is used here, to size each row of
     * quadPositions.
     */
    private static final float[] QUAD_VERTICES =
            new float[]{
                    -1.0f, 1.0f,
                    -1.0f, -1.0f,
                    1.0f, -1.0f,
                    1.0f, 1.0f};

    /**
     * A triangle fan written as plain triangles: every triangle shares vertex 0, so a polygon of n
     * vertices uses the first (n - 2) * 3 indices. The table covers polygons of up to eight
     * vertices, which is six triangles.
     */
    private static final short[] DRAW_INDICES =
            new short[]{0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 5, 0, 5, 6, 0, 6, 7};

    // zoom factor.
    private static final float[] ZOOM_LEVELS = new float[]{0.75f, 1.0f, 1.5f};

    /**
     * Static, so the players outlive a single activity instance; onCreate replaces both with
     * players bound to the new synchronizer, index 0 serving eye 1 and index 1 eye 2.
     */
    private static EyePlayer[] eyePlayers = new EyePlayer[2];

    private GvrView gvrView; // main view
    private Vibrator vibrator; // for haptic feedback

    private CardboardOverlayView overlayView; // overlay GUI

    // synchronize playback between two tracks
    private TrackSynchronizer playbackState;

    // audio
    private AudioPlayer audioPlayer;
    /**
     * Position in movieFiles of the shown item; -1 means nothing is selected, which keeps onResume
     * and onSurfaceChanged from starting playback.
     */
    private int currentIndex = -1;
    /**
     * Chosen per item in restartPlayback; onDrawEye picks the external-texture movie program or
     * the 2D photo program from it, and computeEyeMatrix flips the pitch sign for photos when no
     * affine parameters are set.
     */
    private boolean isVideoMode;

    /**
     * Program and attribute handles are filled in onSurfaceCreated and only hold real values on
     * the GL thread after it has run.
     */
    private int movieProgram;
    private int moviePositionAttrib;
    private int movieTexCoordAttrib;

    private int photoProgram;
    private int photoPositionAttrib;
    private int photoTexCoordAttrib;

    /**
     * Direct, native-order copy of DRAW_INDICES, built once in onSurfaceCreated for
     * glDrawElements.
     */
    private ShortBuffer drawIndexBuffer;

    // Texture ids for the video left/right textures.
    private int[] movieTextures = new int[2];
    /**
     * Two GL_TEXTURE_2D ids, index 0 for the left half of a photo and 1 for the right half,
     * refilled by loadImage for each photo.
     */
    private int[] photoTextures = new int[2];
    /**
     * Latest clipped polygon from PolygonClipper.clipVertices; it serves as the texture
     * coordinates and also sets the triangle count of the draw call.
     */
    private float[] vertexCoords;

    /**
     * One SurfaceTexture per movie texture; null until onSurfaceCreated, which onDrawEye checks
     * before sampling.
     */
    private SurfaceTexture[] surfaceTextures;

    /**
     * Set in onSurfaceCreated; onResume only restarts playback once this is true, since the
     * players need the SurfaceTextures created there.
     */
    private boolean surfaceReady = false;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * -1 marks an eye whose quad geometry still has to be computed. onFrameAvailable only calls
     * updateQuadGeometry while the value is -1, and both restartPlayback and a size change in
     * onSurfaceChanged reset it.
     */
    private float[] aspectRatios = {-1, -1}; // aspect ratio of videos.

    // head tracker data
    private float headPitch;
    /**
     * headPitch and headYaw hold the scaled head angles from onNewFrame, which computeEyeMatrix
     * turns into a translation of the picture.
     */
    private float headYaw;
    private float rollDegrees;

    // keep it for tracking change in eye view matrix.
    private float[][] lastTransforms = new float[2][];

    // affine transforms for the left/right view, when available.
    private double[][] affineTransforms = new double[2][];

    // Quad vertices of each eye in normalized device coordinates.
    // if video aspect ratio > 1, width is fixed at 0.112
    // if video aspect ratio <= 1, height is fixed at 0.063
    // x,y in format of (-x, y), (-x, -y), (x, -y), (x, y)
    private float[][] quadPositions = new float[2][QUAD_VERTICES.length];

    // index into ZOOM_LEVELS, and the horizontal offset between the eyes
    private int zoomIndex = ZOOM_LEVELS.length - 1;
    /**
     * Horizontal separation between the two pictures; computeEyeMatrix moves eye 1 by +half of it
     * and eye 2 by -half. loadSettings sets it.
     */
    private float eyeOffset = 0;

    /**
     * Data URI of the intent; when present, the activity was opened on one file, and back or the
     * close button finishes it.
     */
    private Uri movieUri;
    /**
     * Gallery paths cycled by the trigger; restartPlayback, prepareMovie and loadImageOnGlThread
     * index it with currentIndex.
     */
    private ArrayList<String> movieFiles;

    /**
     * True when opened with a URI; onBackPressed then finishes the activity instead of using the
     * default handling.
     */
    private boolean finishOnBack = true; // whether to finish on back press

    /**
     * Both come from intent extras in onCreate. colorEnabled false makes loadImage convert photos
     * to grayscale, and libraryMode picks which cached list GalleryFiles returns.
     */
    private boolean libraryMode; // library or shared
    private boolean colorEnabled; // color or mono


    /**
     * Compiles the provided shader source.
     *
     * @return A handle to the shader.
     */
    private int compileShader(int type, String shaderCode) {
        // Returns a compiled shader handle or throws. A failed compile deletes the shader first,
        // so no broken shader object is left behind.
        int shaderHandle = GLES20.glCreateShader(type);
        int[] compileStatus = new int[1];

        // Pass in the shader source.
        GLES20.glShaderSource(shaderHandle, shaderCode);

        // Compile the shader.
        GLES20.glCompileShader(shaderHandle);

        // Get the compilation status.
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0) {
            GLES20.glDeleteShader(shaderHandle);
            shaderHandle = 0;
        }

        // glCreateShader returns 0 when it fails, so this single check covers both a failed create
        // and a failed compile.
        if (shaderHandle == 0) {
            throw new RuntimeException("Error creating shader.");
        }

        return shaderHandle;
    }

    // convert URI to path
    private String uriToPath(Uri uri) {
        // Only file: URIs yield a path. content:, any other scheme or no scheme at all leave null,
        // which onCreate treats as a reason to finish.
        String picturePath = null;

        if (!"content".equals(uri.getScheme())) {
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                picturePath = file.getAbsolutePath();
            }
        }

        return picturePath;
    }

    /**
     * Updates the quad geometry given some video dimensions.
     */
    private void updateQuadGeometry(int eyeIndex, int width, int height) {
        // Bail out if we don't have the surface size or the width/height.
        if (surfaceWidth == 0 || surfaceHeight == 0 || width == 0 || height == 0) {
            // Any zero dimension, including a decoder that has not reported its size yet, leaves
            // the quad and aspectRatios unchanged, so onFrameAvailable tries again on the next
            // frame.
            return;
        }

        // Get the screen and viewer parameters in world units.
        ScreenParams screenParams = gvrView.getScreenParams();
        // Screen and lens values are in meters; each is turned below into a share of NDC, where
        // the screen spans 2 units.
        float widthMeters = screenParams.getWidthMeters();
        float heightMeters = screenParams.getHeightMeters();
        GvrViewerParams gvrViewerParams = gvrView.getGvrViewerParams();
        float interLensDistance = gvrViewerParams.getInterLensDistance();
        float verticalDistanceToLensCenter = gvrViewerParams.getVerticalDistanceToLensCenter();
        GvrViewerParams.VerticalAlignmentType verticalAlignment = gvrViewerParams.getVerticalAlignment();

        // Get the NDC coordinates of the center of the video image. The first eye uses the partial
        // IPD between center and right eyes, the second eye is just mirrored.
        float centerHalfWidth = 1.0f;    // Center-half-width distance in normalized device coordinates.
        // Lens separation as a fraction of the screen width, doubled because NDC spans 2 units; cx
        // then puts eye 1 at 1 - lensSeparation and eye 2 at its mirror.
        float lensSeparation = (centerHalfWidth * 2.0f) * interLensDistance / widthMeters;
        // Example: interLensDistance 0.064 and widthMeters 0.11 give lensSeparation 2 * 0.064 /
        // 0.11 ≈ 1.164, so eye 1 centers at x ≈ -0.164 and eye 2 at x ≈ +0.164.
        float cx = (eyeIndex == 1) ? 1.0f - lensSeparation : -(1.0f - lensSeparation);

        // Vertical center of the video image, following the viewer's lens alignment.
        float cy;
        // BOTTOM measures the lens center up from the bottom edge: 0.035 over heightMeters 0.062
        // gives cy = -1 + 2 * 0.565 ≈ 0.129. TOP mirrors this from the top edge, and any other
        // alignment centers at 0.
        if (verticalAlignment == GvrViewerParams.VerticalAlignmentType.BOTTOM) {
            cy = -1.0f + 2.0f * (verticalDistanceToLensCenter / heightMeters);
        } else if (verticalAlignment == GvrViewerParams.VerticalAlignmentType.TOP) {
            cy = 1.0f - 2.0f * (verticalDistanceToLensCenter / heightMeters);
        } else {
            cy = 0.0f;
        }

        // aspect ratio of the video
        float videoAspect = width / (float) height;
        // Stored before the branch; any value other than -1 also tells onFrameAvailable that this
        // eye's geometry is done.
        aspectRatios[eyeIndex - 1] = videoAspect;

        // The zoom scales both half extents, so the three ZOOM_LEVELS make the quad cover 75, 100
        // or 150 percent of its base size.
        float zoom = ZOOM_LEVELS[zoomIndex];
        if (aspectRatios[eyeIndex - 1] > 1.0f) { // keep the width fixed.

            // Example: 1920x1080 gives aspect ≈ 1.778. With widthMeters 0.11, the half width is
            // 0.112 / 0.11 ≈ 1.018 NDC, so at zoom 1 the corners sit at cx ± 1.018 and cy ± 1.018
            // / 1.778 ≈ cy ± 0.573.
            float quadHalfWidth = (0.11200008f / widthMeters); // Quad center-half-width distance in normalized device coordinates.
            // Configure the vertices with the aspect ratio preserved, 0,0 is in the middle of the screen. +-1.0 is the edge of the screen.

            // (top left)
            quadPositions[eyeIndex - 1][0] = cx - zoom * quadHalfWidth;
            quadPositions[eyeIndex - 1][1] = cy + zoom * quadHalfWidth / aspectRatios[eyeIndex - 1];
            // (bottom left)
            quadPositions[eyeIndex - 1][2] = cx - zoom * quadHalfWidth;
            quadPositions[eyeIndex - 1][3] = cy - zoom * quadHalfWidth / aspectRatios[eyeIndex - 1];
            // (bottom right)
            quadPositions[eyeIndex - 1][4] = cx + zoom * quadHalfWidth;
            quadPositions[eyeIndex - 1][5] = cy - zoom * quadHalfWidth / aspectRatios[eyeIndex - 1];
            // (top right)
            quadPositions[eyeIndex - 1][6] = cx + zoom * quadHalfWidth;
            quadPositions[eyeIndex - 1][7] = cy + zoom * quadHalfWidth / aspectRatios[eyeIndex - 1];
        } else { // keep the height fixed
            // Portrait or square frames fix the height and let the width follow. 1080x1920 gives
            // aspect 0.5625, and heightMeters 0.062 gives a half height of ≈ 1.016, so at zoom 1 x
            // spans cx ± 0.572 and y spans cy ± 1.016.
            float quadHalfHeight = (0.063000046f / heightMeters);
            // Uses the same corner order as the other branch (0,1 top left; 2,3 bottom left; 4,5
            // bottom right; 6,7 top right), so each shared x or y goes into two slots.
            quadPositions[eyeIndex - 1][0] = quadPositions[eyeIndex - 1][2] = cx - zoom * quadHalfHeight * aspectRatios[eyeIndex - 1];
            quadPositions[eyeIndex - 1][1] = quadPositions[eyeIndex - 1][7] = cy + zoom * quadHalfHeight;
            quadPositions[eyeIndex - 1][4] = quadPositions[eyeIndex - 1][6] = cx + zoom * quadHalfHeight * aspectRatios[eyeIndex - 1];
            quadPositions[eyeIndex - 1][3] = quadPositions[eyeIndex - 1][5] = cy - zoom * quadHalfHeight;
        }
    }

    private void copyStream(InputStream is, OutputStream os) throws IOException {
        // Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the
        // caller must close both.
        byte[] buf = new byte[1024];
        int len;

        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
    }

    private static void checkGlError(String label) {
        int error;
        // Throws on the first pending error, with the step label and the GL error code in the
        // message.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(label + ": glError " + error);
        }
    }

    // given a config file of six numbers, return the affine transform
    private double[] parseAffineFile(File file) {
        double[] matrix = null;
        byte[] bytes = new byte[(int) file.length()];

        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure returns null, and prepareMovie then does not start playback.
            return matrix;
        }

        // Tokens are split on single spaces, and exactly six are needed; for example "1 0 0 0 1 0"
        // gives the identity. computeEyeMatrix reads elements 0 and 1 as the rotation-scale pair
        // and elements 2 and 5 as the translation. Any other count returns null, and a non-numeric
        // token throws NumberFormatException out of this method.
        String[] parts = (new String(bytes)).split(" ");
        if (parts.length == 6) {
            matrix = new double[6];
            for (int i = 0; i < 6; i++) {
                matrix[i] = Double.parseDouble(parts[i]);
            }
        }

        return matrix;
    }

    // adjust eye matrix according to eye separation.
    private float[] computeEyeMatrix(int eyeIdx, float[] transform) {
        float[] mtx = new float[16];
        // Eye 1 moves by +eyeOffset/2 and eye 2 by -eyeOffset/2; for example, eyeOffset 0.04
        // shifts them by +0.02 and -0.02 along x.
        float sign = 1.0f;

        if (eyeIdx == 1) {
            sign = 1.0f;
        } else if (eyeIdx == 2) {
            sign = -1.0f;
        }

        float dx = eyeOffset / 2.0f;

        // save the lastTransform
        lastTransforms[eyeIdx - 1] = transform;

        // The transform saved just above lets onDrawEye skip PolygonClipper.setClipping next frame
        // if the texture transform is unchanged. A null entry means this eye has no affine
        // parameters. For a single mp4 only eye 1's entry is set, so eye 2 comes here, where the
        // picture follows head yaw and pitch, with pitch negated for photos.
        if (affineTransforms[eyeIdx - 1] == null) {
            // initialize model matrix
            Matrix.setIdentityM(mtx, 0);
            // center the picture
            Matrix.translateM(mtx, 0, headYaw + sign * dx
                    , isVideoMode ? headPitch : -headPitch, 0.0f);

            float[] eyeMtx = new float[16];

            // eyeMtx = mtx * transform, so the texture transform acts on a point first and the
            // head translation after it.
            Matrix.multiplyMM(eyeMtx, 0, mtx, 0, transform, 0);

            return eyeMtx;

        } else { // affine transform given

            // Scale is the length of (a, b), and theta is -atan(b / a): a = 0.866 and b = 0.5 give
            // scale 1.0 and theta = -30 degrees.
            float scale =
                    (float) Math.sqrt(affineTransforms[eyeIdx - 1][0] * affineTransforms[eyeIdx - 1][0] +
                            affineTransforms[eyeIdx - 1][1] * affineTransforms[eyeIdx - 1][1]);

            float theta =
                    (float) -Math.atan(affineTransforms[eyeIdx - 1][1] / affineTransforms[eyeIdx - 1][0]);

            // initialize model matrix
            Matrix.setIdentityM(mtx, 0);

            // center the picture
            Matrix.translateM(mtx, 0, headYaw + sign * dx, headPitch, 0.0f);

            // translate the frame by the given affine parameters
            Matrix.translateM(mtx, 0, (float) affineTransforms[eyeIdx - 1][2],
                    (float) affineTransforms[eyeIdx - 1][5], 0.0f);

            // theta / PI * 180 turns radians into degrees for rotateM. Because translateM, rotateM
            // and scaleM each post-multiply, a point is scaled first, then rotated, then moved by
            // the affine and head offsets.
            Matrix.rotateM(mtx, 0, 180.0f * (float) (theta / Math.PI), 0.0f, 0.0f, 1.0f);

            Matrix.scaleM(mtx, 0, scale, scale, 1.0f);

            float[] eyeMtx = new float[16];
            Matrix.multiplyMM(eyeMtx, 0, mtx, 0, transform, 0);

            return eyeMtx;
        }
    }

    // decode and load image
    private void loadImage(String path) {
        try {
            // The file holds both eyes side by side; grayscale conversion happens before the
            // split, so both halves get it.
            Bitmap combined = BitmapFactory.decodeFile(path);

            if (!colorEnabled) { // convert to absolute grayscale
                combined = toGrayscale(combined);
            }

            // Example: a 4000x1500 image yields two 2000x1500 halves with aspect ≈ 1.333, so
            // updateQuadGeometry keeps the width fixed for both eyes.
            int w = combined.getWidth() / 2;
            int h = combined.getHeight();

            // 0 for left eye, 1 for right eye
            Bitmap[] bitmaps = {Bitmap.createBitmap(combined, 0, 0, w, h)
                    , Bitmap.createBitmap(combined, w, 0, w, h)};

            // This runs on the GL thread through loadImageOnGlThread, which the texture upload
            // needs. The halves are recycled only after their pixels have been uploaded.
            loadTexture(bitmaps[0], photoTextures[0]);
            loadTexture(bitmaps[1], photoTextures[1]);

            // update the geometry of both eyes.
            updateQuadGeometry(1, w, h);
            updateQuadGeometry(2, w, h);

            bitmaps[0].recycle();
            bitmaps[1].recycle();

        } catch (Exception e) {
            // Any failure, such as an undecodable file that makes decodeFile return null, is only
            // printed, and the previous photo textures stay in place.
            e.printStackTrace();
        }
    }


    private void copySamplesFromAssets() {
        // Fills the app folders from the bundled assets: samples/shared goes into sharedDir and
        // samples/thumb into thumbDir.
        AssetManager assets = getAssets();

        // copy sharedDir samples
        String[] files = null;
        try {
            // A missing or unreadable asset folder leaves files null, and that half of the copy is
            // skipped.
            files = assets.list("samples/shared");
        } catch (IOException e) {
            // no samples to copy
        }

        if (files != null) for (String file : files) {
            InputStream istream = null;
            OutputStream ostream = null;

            try {
                istream = assets.open("samples/shared/" + file);

                // only copy files that do not already exist
                File target = new File(AppDirectories.sharedDir, file);
                // Files already present are kept, so calling this again does not overwrite them.
                if (!target.exists()) {
                    ostream = new FileOutputStream(target);
                    copyStream(istream, ostream);
                }

            } catch (IOException e) {
                // skip this sample
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }


        // copy thumbDir samples
        files = null;
        try {
            files = assets.list("samples/thumb");
        } catch (IOException e) {
            // no samples to copy
        }

        // Same per-file copy as above, this time into thumbDir.
        if (files != null) for (String file : files) {
            InputStream istream = null;
            OutputStream ostream = null;
            try {
                istream = assets.open("samples/thumb/" + file);

                // only copy files that do not already exist
                File target = new File(AppDirectories.thumbDir, file);
                if (!target.exists()) {
                    ostream = new FileOutputStream(target);
                    copyStream(istream, ostream);
                }
            } catch (IOException e) {
                // skip this sample
            } finally {
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }


    private void loadSettings() {
        // gvrView must already be set, because the separation default reads the viewer model;
        // onCreate calls this right after setGvrView.
        SharedPreferences sp =
                getSharedPreferences(getString(R.string.settings_file), Context.MODE_PRIVATE);

        if (sp != null) {

            // zoom
            String zoom = sp.getString("s", "2");
            // The stored zoom choice maps in reverse onto ZOOM_LEVELS: "0" gives index 2 (1.5),
            // "1" gives index 1 (1.0), and the default "2" or any other value gives index 0
            // (0.75).
            if (zoom.equals("0")) {
                zoomIndex = 2;
            } else if (zoom.equals("1")) {
                zoomIndex = 1;
            } else {
                zoomIndex = 0;
            }

            // eye separation
            String offset = sp.getString("t", "1");
            // The separation is divided by the zoom. At zoom 0.75 the default "1" gives 0.03 /
            // 0.75 = 0.04, and "2" gives -0.04. Viewers whose model name contains the checked word
            // get 0.1 / zoom, and any other stored value gives 0.
            if (offset.equals("2")) {
                eyeOffset = -0.03f / ZOOM_LEVELS[zoomIndex];
            } else if (offset.equals("1")) {
                if (gvrView.getGvrViewerParams().getModel().toLowerCase().contains("daydream")) {
                    eyeOffset = 0.1f / ZOOM_LEVELS[zoomIndex];
                } else {
                    eyeOffset = 0.03f / ZOOM_LEVELS[zoomIndex];
                }
            } else {
                eyeOffset = 0;
            }
        }
    }

    /**
     * Decodes one eye's video track onto the given surface.
     */
    private class DecoderThread extends Thread {
        /**
         * The thread owns outputSurface: run releases it when decoding ends, whether normally or
         * by an exception.
         */
        private final File movieFile;
        private final int eyeIndex;
        private final TrackSynchronizer playbackState;
        private final Surface outputSurface;

        /**
         * Created in the constructor before start(), so both run and stopPlayback can reach it.
         */
        private VideoDecoder decoder;

        /**
         * Shows an error dialog that finishes the activity when dismissed.
         * @param msg error message
         */
        private void showErrorDialog(final String msg) {
            // The Runnable is needed because this runs on the decoder thread and the dialog has to
            // be shown on the UI thread. Pressing the button dismisses the dialog and finishes the
            // activity.
            Runnable aRunnable = new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(asActivity(),
                            R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage("2131624359msg=" + msg);
                    builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.create().show();
                }
            };

            runOnUiThread(aRunnable);
        }

        /**
         * The thread starts itself on construction; fields must be assigned before start(), the
         * decoder too, so that a stop right after the start reaches it.
         */
        public DecoderThread(int index, File file, Surface surface, TrackSynchronizer synchronizer) {
            eyeIndex = index;
            movieFile = file;
            outputSurface = surface;
            playbackState = synchronizer;
            decoder = new VideoDecoder(eyeIndex, movieFile, outputSurface, playbackState);
            start();
        }

        public void stopPlayback() {
            if (decoder != null) {
                decoder.stop();
            }
            // wakes the thread if it waits for the other eye, which may have stopped already
            interrupt();
        }

        public int getVideoWidth() {
            // Stays zero until the decoder knows the size; updateQuadGeometry ignores zero
            // dimensions.
            return (decoder != null) ? decoder.getWidth() : 0;
        }

        public int getVideoHeight() {
            return (decoder != null) ? decoder.getHeight() : 0;
        }

        @Override
        public void run() {
            try {
                // Looping keeps the track repeating until stopPlayback stops the decoder; any
                // exception is reported through the dialog, which ends the activity.
                decoder.setLooping(true);
                decoder.decode();

            } catch (Exception e) {
                showErrorDialog(e.toString());

            } finally {
                outputSurface.release();
            }
        }
    }

    /**
     * Plays the video track of one eye.
     */
    private class EyePlayer {
        /**
         * Set from onSurfaceCreated; startPlayback wraps it in a new Surface for each decoder, so
         * it has to be set before the first start.
         */
        private SurfaceTexture surfaceTexture;
        private DecoderThread decoderThread = null;
        private final String threadName;
        private TrackSynchronizer playbackState;
        private int eyeIndex;

        public EyePlayer(int index, TrackSynchronizer synchronizer) {
            threadName = "MediaPlayerActivity" + index;
            playbackState = synchronizer;
            eyeIndex = index;
        }

        public void stopPlayback() {
            if (decoderThread != null) {
                decoderThread.stopPlayback();
            }
        }

        public void setSurfaceTexture(SurfaceTexture texture) {
            surfaceTexture = texture;
        }

        private String path;
        /**
         * Each call creates and starts a new DecoderThread on a fresh Surface; restartPlayback
         * waits for the previous thread to terminate before calling this again.
         */
        public void startPlayback(String movieFilePath) {
            path = movieFilePath;

            File file = new File(path);
            decoderThread = new DecoderThread(eyeIndex, file, new Surface(surfaceTexture), playbackState);
        }

        public Thread.State getState() {
            // A player that never started reports TERMINATED, so the wait in restartPlayback ends
            // at once for it.
            return (decoderThread != null) ? decoderThread.getState() : Thread.State.TERMINATED;
        }

        public int getVideoWidth() {
            // Frames only reach a surface after startPlayback has created the decoder thread, so
            // onFrameAvailable calls this once the thread exists.
            return decoderThread.getVideoWidth();
        }

        public int getVideoHeight() {
            return decoderThread.getVideoHeight();
        }
    }

    // synchronized: onResume on the UI thread and onSurfaceChanged on the GL thread both call it
    private synchronized void restartPlayback() {
        // Does nothing until onCreate has created both players.
        if (eyePlayers[0] == null || eyePlayers[1] == null)
            return;

        // Both decoders and the audio are stopped first; the loop below then polls every 100 ms
        // until both threads have ended, so a new decoder never starts on a surface an old one
        // still uses.
        eyePlayers[0].stopPlayback();
        eyePlayers[1].stopPlayback();
        if (audioPlayer != null)
            audioPlayer.stop();

        try {

            // wait until playback terminates
            while ((eyePlayers[0].getState() != Thread.State.TERMINATED)
                    || (eyePlayers[1].getState() != Thread.State.TERMINATED)) {

                Thread.sleep(100);
            }

        } catch (InterruptedException e) {
            // An interrupt during the wait abandons the restart, leaving nothing playing.
            return;
        }

        // Clearing per-item state makes onFrameAvailable or loadImage recompute the geometry,
        // makes onDrawEye set up clipping again, and leaves affine parameters to prepareMovie.
        affineTransforms[1] = affineTransforms[0] = null;
        aspectRatios[1] = aspectRatios[0] = -1;
        lastTransforms[1] = lastTransforms[0] = null;
        // reset mode
        isVideoMode = GalleryFiles.isVideoFile(movieFiles.get(currentIndex));

        // Videos start decoders and audio here; photos are decoded on the GL thread because their
        // load uploads textures.
        if (isVideoMode) {
            prepareMovie();
        } else {
            loadImageOnGlThread();
        }
    }

    // (Re)prepare the two decoders
    private void prepareMovie() {
        String leftConfigPath = null;
        String rightConfigPath = null;
        String leftMp4 = null;
        String rightMp4 = null;

        // Works out the two track paths, the affine parameters and the delay, then starts audio
        // and both eye players; every early return leaves all three stopped.
        String filePath = movieFiles.get(currentIndex);

        if (GalleryFiles.isMp4File(filePath)) {
            // A single mp4 plays the same file for both eyes with no delay between them.
            playbackState.setDelay(0);

            // affine transform for mp4 is identity
            final double[] identity = {1, 0, 0, 0, 1, 0};
            affineTransforms[0] = identity;

            leftMp4 = rightMp4 = filePath;

        } else { // zipped pair
            try {
                // A zipped pair is unzipped into picturesPath. An mp4 whose path contains "left"
                // goes to the left eye and any other mp4 to the right; config files are sorted the
                // same way, and a later match overwrites an earlier one.
                final ArrayList<String> paths =
                        ZipUtil.unzip(filePath, AppDirectories.picturesPath, false);

                for (String entry : paths) {
                    if (entry.endsWith("mp4")) {
                        if (entry.contains("left")) {
                            leftMp4 = entry;
                        } else {
                            rightMp4 = entry;
                        }
                    } else if (entry.endsWith("config")) {
                        if (entry.contains("left")) {
                            leftConfigPath = entry;
                        } else {
                            rightConfigPath = entry;
                        }
                    }
                }
            } catch (IOException e) {
                return;
            }

            // Only one config is used, left taking priority; without any config, or without both
            // videos, playback is not started.
            if (leftConfigPath != null) {
                affineTransforms[0] = parseAffineFile(new File(leftConfigPath));
                if (affineTransforms[0] == null)
                    return;

            } else if (rightConfigPath != null) {

                affineTransforms[1] = parseAffineFile(new File(rightConfigPath));
                if (affineTransforms[1] == null)
                    return;

            } else {
                return;
            }
            if (leftMp4 == null || rightMp4 == null) {
                return;
            }

            // find sync point between each pair
            playbackState.setDelay(GalleryFiles.getPairOffset(new File(leftMp4).getName(),
                    new File(rightMp4).getName()));

        }

        // release any audio track still held
        AudioEngine.getInstance().releaseTrack();

        // start audio playback
        audioPlayer = new AudioPlayer();
        // Audio comes from the left track; for a single mp4 this is the same file both eyes play.
        audioPlayer.startPlayback(leftMp4);

        // start left/top eye's player: left/top
        eyePlayers[0].startPlayback(leftMp4);

        // start right/bottom eye's player: right/bottom
        eyePlayers[1].startPlayback(rightMp4);
    }

    private void loadImageOnGlThread() {
        // The path is captured now, so a later change of currentIndex does not affect the queued
        // load.
        final String path = movieFiles.get(currentIndex);

        gvrView.queueEvent(new Runnable() {
            public void run() {
                loadImage(path);
            }
        });
    }

    // returns this activity, for use from inner classes
    private Activity asActivity() {
        return this;
    }

    public int createExternalTexture() {
        // SurfaceTexture needs an external OES texture for decoded frames; onSurfaceCreated
        // creates one per eye with linear filtering.
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GlUtil.checkGlError("glGenTextures");

        int texId = texture[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GlUtil.checkGlError("glBindTexture " + texId);

        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameter");

        return texId;
    }

    public Bitmap toGrayscale(Bitmap bmpOriginal)
    {
        int width, height;
        // The input bitmap is recycled, so callers must use only the returned bitmap; the RGB_565
        // result also has no alpha channel.
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        // grayscale copy in RGB_565
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // With saturation 0 only luminance is left, so each pixel's red, green and blue become
        // equal.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);

        // recycle the color bitmap
        bmpOriginal.recycle();

        return bmpGrayscale;
    }

    public void loadTexture(Bitmap bitmap, int texId) {
        // Id 0 is what photoTextures holds before onSurfaceCreated fills it, and glGenTextures
        // does not return 0, so an early call throws here.
        if (texId == 0) {
            throw new RuntimeException("Error loading texture.");
        }

        // The texture stays bound after the upload; onDrawEye binds the right one for each eye
        // before drawing.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GlUtil.checkGlError("loadTexture: 1");

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.checkGlError("loadTexture: 2");

        // Clamp to edge is the only option for NPOT textures.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("loadTexture: 3");

        // Upload to GL.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0 /* border */);
        GlUtil.checkGlError("loadTexture: 4");
    }

    public int createTexture() {
        // Same setup as createExternalTexture, but for the GL_TEXTURE_2D target that photos use;
        // loadTexture supplies the pixels later.
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GlUtil.checkGlError("glGenTextures");

        int texId = texture[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GlUtil.checkGlError("glBindTexture " + texId);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GlUtil.checkGlError("glTexParameter");

        return texId;
    }


    @Override
    public void onBackPressed() {
        // When opened on one file, back leaves the activity; otherwise GvrActivity handles the
        // key.
        if (finishOnBack) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCardboardTrigger() {
        if (movieFiles.size() > 0) {
            // Wraps around: with three files, index 2 becomes 0. A 50 ms vibration confirms the
            // step before the restart.
            currentIndex = (currentIndex + 1) % movieFiles.size();
            vibrator.vibrate(50);
            restartPlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movie);
        // The volume keys then control the music stream used for playback audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        overlayView = (CardboardOverlayView) findViewById(R.id.overlay);

        // Initialize GvrView and UI
        AndroidCompat.setVrModeEnabled(this, true);
        gvrView = (GvrView) findViewById(R.id.cardboard_view);
        gvrView.setRenderer(this);
        gvrView.setOnTouchListener(touchListener);
        gvrView.setTransitionViewEnabled(true);
        // Enable Cardboard-trigger feedback with Daydream headsets. This is a simple way of supporting
        // Daydream controller input for basic interactions using the existing Cardboard trigger API.
        gvrView.enableCardboardTriggerEmulation();
        setGvrView(gvrView);

        // read latest settings
        loadSettings();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // shared between the decoder threads to keep the players in sync
        playbackState = new TrackSynchronizer();

        // The index passed here reaches each DecoderThread as its eyeIndex.
        eyePlayers[0] = new EyePlayer(0, playbackState);
        eyePlayers[1] = new EyePlayer(1, playbackState);

        Intent intent = getIntent();

        // get the initial state
        libraryMode = intent.getBooleanExtra("v", false);
        // Extra "v" turns on library mode and "e2" sets color, defaulting to false and true.
        colorEnabled = intent.getBooleanExtra("e2", true);

        // Find the full path to the media file.
        movieUri = intent.getData();
        // finishOnBack and the close button both depend on having a URI.
        finishOnBack = (movieUri != null);
        if (finishOnBack) {
            gvrView.setOnCloseButtonListener(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        if (movieUri != null) { // a file was passed in

            String movieFullPath = uriToPath(movieUri);

            // A URI that gives no path, or that points to an empty file, ends the activity at
            // once.
            if (movieFullPath == null || GalleryFiles.isEmptyFile(movieFullPath)) {
                finish();
            } else {

                String movieFilePath;

                // move the file into the app's shared folder if it is not there yet
                if (!movieFullPath.contains(AppDirectories.picturesPath)) {

                    // Files outside picturesPath are moved into sharedPath first, which needs
                    // storage to be initialized.
                    if (!FileUtils.initStorage()) {
                        Toast.makeText(MediaPlayerActivity.this,
                                R.string.error_accessing_storage, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    // rename and move file to the shared folder
                    movieFilePath = AppDirectories.sharedPath + (new File(movieFullPath)).getName();
                    // Rename is tried first; if it fails or throws, the file is copied instead,
                    // and the activity finishes only if both fail.
                    boolean ok = false;
                    try {
                        ok = (new File(movieFullPath)).renameTo(new File(movieFilePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!ok && !FileUtils.copyFile(movieFullPath, movieFilePath)) {
                        Toast.makeText(MediaPlayerActivity.this,
                                R.string.error_accessing_storage, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    // add new video to cache.
                    GalleryFiles.addToCache(movieFilePath);

                } else {
                    movieFilePath = movieFullPath;
                }

                // The list is read after the move, so it can contain the new path that indexOf
                // looks for; if that path is absent, playback starts at the first file.
                movieFiles = GalleryFiles.listNonEmptyCached(libraryMode);

                if (movieFiles == null || movieFiles.size() <= 0) {
                    overlayView.showText("no movie found!", 5000);
                } else {
                    // get the index of the selected file
                    currentIndex = movieFiles.indexOf(movieFilePath);
                    if (currentIndex == -1) {
                        currentIndex = 0;
                    }
                }


            }
        } else { // no file passed in: show the library
            // In library mode, when the library list is empty, the bundled samples are copied and
            // the shared list is used instead.
            libraryMode = true;
            movieFiles = GalleryFiles.listNonEmptyCached(true);

            if (movieFiles == null || movieFiles.size() == 0) {
                if (!FileUtils.initStorage()) {
                    finish();
                }

                // copy samples to the shared folder
                copySamplesFromAssets();
                movieFiles = GalleryFiles.listNonEmptyCached(false);
                libraryMode = false;
            }

            // nothing to play: stay at -1
            currentIndex = movieFiles.isEmpty() ? -1 : 0;
        }
    }

    @Override
    public void onDrawEye(Eye eye) {

        int texCoordAttrib, positionAttrib;
        float[] transform = new float[16];

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        checkGlError("glClear");

        GLES20.glDepthMask(false);
        checkGlError("onDrawEye 3");

        // Eye type 1 or 2 selects the per-eye arrays through eyeIndex - 1.
        int eyeIndex = eye.getType();

        // Video path: bind this eye's external texture, set the fade from the synchronizer, then
        // latch the newest decoded frame and read its texture transform.
        if (isVideoMode) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTextures[eyeIndex - 1]);
            checkGlError("onDrawEye 8");

            GLES20.glUseProgram(movieProgram);
            checkGlError("onDrawEye 9");

            texCoordAttrib = movieTexCoordAttrib;
            positionAttrib = moviePositionAttrib;

            // video opacity from the track synchronizer
            float factor = playbackState.getSyncFactor();
            // The movie shader multiplies each sample by fade, so 0 draws black, 1 draws the frame
            // unchanged and 0.5 halves every channel.
            GLES20.glUniform1f(this.movieFadeUniform, factor);
            checkGlError("onDrawEye 10");
            // Returns before drawing if the surfaces have not been created yet; only the clear is
            // done for this eye.
            if (surfaceTextures[eyeIndex - 1] == null) return;

            surfaceTextures[eyeIndex - 1].getTransformMatrix(transform);
            surfaceTextures[eyeIndex - 1].updateTexImage();

        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, photoTextures[(eyeIndex - 1)]);
            checkGlError("onDrawEye 11");

            GLES20.glUseProgram(photoProgram);
            checkGlError("onDrawEye 12");

            texCoordAttrib = photoTexCoordAttrib;
            positionAttrib = photoPositionAttrib;

            // Photos use the identity as their texture transform.
            Matrix.setIdentityM(transform, 0);
        }

        // if the transform builtin is different from last drawn one, compute correction
        if (!Arrays.equals(transform, lastTransforms[eyeIndex - 1])) {
            // lastTransforms is null after restartPlayback, so the first frame of each item always
            // sets up clipping; for photos, the identity then compares equal on later frames.
            PolygonClipper.setClipping(transform, isVideoMode);
        }

        float[] mtx = computeEyeMatrix(eyeIndex, transform);
        // A null result from this step, the clipper or the mapping ends this eye's draw with only
        // the clear done.
        if (mtx == null) return;

        // The clipped polygon becomes the texture coordinates, two floats per vertex, in a direct
        // native-order buffer as glVertexAttribPointer needs; for example, 8 floats are 4
        // vertices, drawn as (4 - 2) * 3 = 6 indices.
        vertexCoords = PolygonClipper.clipVertices(mtx);
        if (vertexCoords == null) return;

        ByteBuffer texCoordBytes = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        texCoordBytes.order(ByteOrder.nativeOrder());
        FloatBuffer texCoordBuffer = texCoordBytes.asFloatBuffer();
        texCoordBuffer.put(vertexCoords);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 2 * 4,
                texCoordBuffer);

        checkGlError("onDrawEye 13");

        // Positions come from this eye's NDC quad mapped by PolygonClipper, and they pair vertex
        // by vertex with the texture coordinates above.
        float[] quadData = PolygonClipper.mapVertices(quadPositions[eyeIndex - 1]);
        if (quadData == null) return;

        ByteBuffer quadBytes = ByteBuffer.allocateDirect(quadData.length * 4);
        quadBytes.order(ByteOrder.nativeOrder());
        FloatBuffer drawVertexBuffer = quadBytes.asFloatBuffer();
        drawVertexBuffer.put(quadData);
        drawVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 2 * 4,
                drawVertexBuffer);
        checkGlError("onDrawEye 14");

        // draw the clipped polygon as triangles sharing the first vertex
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, (vertexCoords.length / 2 - 2) * 3,
                GLES20.GL_UNSIGNED_SHORT, drawIndexBuffer);

        checkGlError("onDrawEye 15");

        // Unbind the texture as soon as possible.
        if (isVideoMode) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            checkGlError("onDrawEye 16");
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            checkGlError("onDrawEye 17");
        }
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
    }

    // texture available callback. setup initial quad geometry if needed
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        // Called for each new decoded frame of either eye. The first frame whose size is known
        // sets that eye's quad; after that, aspectRatios is no longer -1 and later frames skip the
        // update.
        if (surfaceTexture == surfaceTextures[0]) {

            // update the geometry of left eye
            int w = eyePlayers[0].getVideoWidth();
            int h = eyePlayers[0].getVideoHeight();
            if (aspectRatios[0] == -1) {
                updateQuadGeometry(1, w, h);
            }
        } else {

            // update the geometry of right eye
            int w = eyePlayers[1].getVideoWidth();
            int h = eyePlayers[1].getVideoHeight();
            if (aspectRatios[1] == -1) {
                updateQuadGeometry(2, w, h);
            }
        }
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        float[] eulerAngles = new float[3];

        // Build the Model part of the ModelView matrix.
        // Adjust basic motion to swipe factor
        headTransform.getEulerAngles(eulerAngles, 0);

        // Radians become screen offsets: pitch is scaled by 2/π and yaw by 1/π, both negated. For
        // example, pitch 0.3 rad gives headPitch ≈ -0.191, and yaw 0.5 rad gives headYaw ≈ -0.159.
        headPitch = -eulerAngles[0] * 2.0f / (float) Math.PI;
        headYaw = -eulerAngles[1] / (float) Math.PI;

        // Roll is converted to degrees and negated, so 0.5 rad becomes ≈ -28.6.
        rollDegrees = -eulerAngles[2] * 180.0f / (float) Math.PI;

    }

    @Override
    protected void onPause() {
        // Stops both decoders and the audio without waiting for them; onResume restarts the
        // current item once the surface exists.
        for (int i = 0; i < 2; i++) {
            if (eyePlayers[i] != null)
                eyePlayers[i].stopPlayback();
        }
        if (audioPlayer != null)
            audioPlayer.stop();

        super.onPause();
    }

    @Override
    public void onRendererShutdown() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (surfaceReady && currentIndex != -1) {
            restartPlayback();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // A new size clears both aspect ratios, so the next frame or photo load recomputes the
        // quad against the new surface; playback restarts on every call while an item is selected.
        if ((surfaceWidth != width) || (surfaceHeight != height)) {

            surfaceWidth = width;
            surfaceHeight = height;

            aspectRatios[0] = aspectRatios[1] = -1;
        }

        if (currentIndex != -1) {
            restartPlayback();
        }
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {

        // Set first, so an onResume after this point may restart playback.
        surfaceReady = true;

        ByteBuffer bbDrawIndices =
                ByteBuffer.allocateDirect(DRAW_INDICES.length * 2);
        bbDrawIndices.order(ByteOrder.nativeOrder());
        drawIndexBuffer = bbDrawIndices.asShortBuffer();
        drawIndexBuffer.put(DRAW_INDICES);
        drawIndexBuffer.position(0);

        // The photo program pairs the shared pass-through vertex shader with the 2D fragment
        // shader; its attribute arrays are enabled once here.
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, photoFragmentSource);

        photoProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(photoProgram, vertexShader);
        GLES20.glAttachShader(photoProgram, fragmentShader);
        GLES20.glLinkProgram(photoProgram);
        GLES20.glUseProgram(photoProgram);
        checkGlError("Photo program");

        photoPositionAttrib = GLES20.glGetAttribLocation(photoProgram, "a_position");
        photoTexCoordAttrib = GLES20.glGetAttribLocation(photoProgram, "a_texCoord");
        GLES20.glEnableVertexAttribArray(photoPositionAttrib);
        GLES20.glEnableVertexAttribArray(photoTexCoordAttrib);
        checkGlError("Photo program params");

        // get movie ready
        movieTextures[0] = createExternalTexture();
        movieTextures[1] = createExternalTexture();
        surfaceTextures = new SurfaceTexture[2];
        surfaceTextures[0] = new SurfaceTexture(movieTextures[0]);
        surfaceTextures[1] = new SurfaceTexture(movieTextures[1]);
        surfaceTextures[0].setOnFrameAvailableListener(this);
        surfaceTextures[1].setOnFrameAvailableListener(this);
        eyePlayers[0].setSurfaceTexture(surfaceTextures[0]);
        eyePlayers[1].setSurfaceTexture(surfaceTextures[1]);

        // photo textures
        photoTextures[0] = createTexture();
        photoTextures[1] = createTexture();

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // The movie program reuses the vertex shader source with the external-texture fragment
        // shader and also looks up the fade uniform that onDrawEye sets.
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, movieFragmentSource);
        movieProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(movieProgram, vertexShader);
        GLES20.glAttachShader(movieProgram, fragmentShader);
        GLES20.glLinkProgram(movieProgram);
        GLES20.glUseProgram(movieProgram);
        checkGlError("Mov program");

        moviePositionAttrib = GLES20.glGetAttribLocation(movieProgram, "a_position");
        movieTexCoordAttrib = GLES20.glGetAttribLocation(movieProgram, "a_texCoord");
        movieFadeUniform = GLES20.glGetUniformLocation(movieProgram, "fade");
        GLES20.glEnableVertexAttribArray(moviePositionAttrib);
        GLES20.glEnableVertexAttribArray(movieTexCoordAttrib);
        checkGlError("Mov program params");

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        checkGlError("onSurfaceCreated");
    }

    // Touch states.
    View.OnTouchListener touchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    boolean result = false;

                    // Only a finger going down counts, and it acts like the headset trigger; other
                    // actions return false and are not consumed.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            onCardboardTrigger();
                            result = true;
                            break;
                    }

                    return result;
                }
            };

    // vertex shader parameters
    private final String vertexShaderSource =
            "attribute vec2 a_position;"
                    + "attribute vec4 a_texCoord;"
                    + "varying vec2 v_texCoord;"
                    + "void main(){"
                    + "    gl_Position = vec4(a_position, 0.0, 1.0);"
                    + "    v_texCoord = (a_texCoord).xy;"
                    + "}";

    /**
     * Location of the fade uniform in movieProgram, set in onSurfaceCreated.
     */
    private int movieFadeUniform;
    /**
     * Samples the external video texture and scales the color by fade; the extension directive has
     * to end with a newline because it must sit on its own line.
     */
    private final String movieFragmentSource = "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;"
                    + "uniform float fade;"
                    + "uniform samplerExternalOES u_texture;"
                    + "varying vec2 v_texCoord;"
                    + "void main() {"
                    + "  gl_FragColor = texture2D(u_texture, v_texCoord)*fade;"
                    + "}";

    /**
     * Flips the vertical texture coordinate before sampling the photo, so v 0.25 samples at 0.75.
     */
    private final String photoFragmentSource =
            "precision mediump float;" +
                    "uniform sampler2D u_texture;" +
                    "varying vec2 v_texCoord;" +
                    "void main() {" +
                    "  vec2 flipped_texCoord = vec2(v_texCoord.x, 1.0 - v_texCoord.y);" +
                    "  gl_FragColor = texture2D(u_texture, flipped_texCoord);" +
                    "}";
}
