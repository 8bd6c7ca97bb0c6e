// Stand-in for the app's native library aimfirecvc (not in the first commit): a Robolectric shadow
// of imaging/NativeImageProcessor's natives that the app calls. No stereo alignment: it puts the
// two views side by side as a JPEG, makes red/cyan anaglyphs, converts NV21 to BGRA, measures
// sharpness and builds an ffmpeg filter joining two videos side by side.
package com.lordedex.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lordedex.imaging.NativeImageProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

@Implements(NativeImageProcessor.class)
public class ShadowNativeImageProcessor {
    private final StringBuilder log = new StringBuilder();

    // loadLogo
    @Implementation
    public void a(String dataPath) {
        log.append("logo ").append(dataPath).append('\n');
    }

    // loadFaceCascade
    @Implementation
    public void a1(String outputPath) {
        log.append("cascade ").append(outputPath).append('\n');
    }

    // fuseStereoPair: left and right photo files into one side-by-side JPEG; {written, swapped}
    @Implementation
    public boolean[] b(String leftPath, String rightPath, String resultPath, float discardedRatio,
            boolean manualSync, boolean reversed) {
        Bitmap l = BitmapFactory.decodeFile(leftPath);
        Bitmap r = BitmapFactory.decodeFile(rightPath);
        boolean ok = l != null && r != null
                && writeSideBySide(reversed ? r : l, reversed ? l : r, 0, resultPath);
        return new boolean[] { ok, ok && reversed };
    }

    // createSbsImage: two frames, turned upright by the orientation code, side by side as JPEG
    @Implementation
    public boolean[] b1(Bitmap l, Bitmap r, String resultPath, float discardedRatio, int orientationCode,
            boolean align, boolean rightFirst) {
        boolean ok = l != null && r != null
                && writeSideBySide(rightFirst ? r : l, rightFirst ? l : r, orientationCode, resultPath);
        return new boolean[] { ok, ok && rightFirst };
    }

    // stitchFrames: the first and last of the burst as the two views, as for createSbsImage
    @Implementation
    public boolean[] b2(int count, Bitmap[] frames, String resultPath, float discardedRatio, int orientationCode,
            boolean align, boolean flipped) {
        if (frames == null || count < 2 || count > frames.length) {
            log.append("stitch: ").append(count).append(" frames, need 2\n");
            return new boolean[] { false, false };
        }
        return b1(frames[0], frames[count - 1], resultPath, discardedRatio, orientationCode, align, flipped);
    }

    // makeAnaglyph: a side-by-side JPEG into an anaglyph, red from the first view and green and
    // blue from the other (swapped when the left view is not first)
    @Implementation
    public boolean d(String sbsPath, String outPath, int anaglyphCode, boolean leftFirst, boolean fullSize) {
        Bitmap sbs = BitmapFactory.decodeFile(sbsPath);
        if (sbs == null) {
            return false;
        }
        int w = sbs.getWidth() / 2;
        int h = sbs.getHeight();
        int[] first = new int[w * h];
        int[] second = new int[w * h];
        sbs.getPixels(first, 0, w, leftFirst ? 0 : w, 0, w, h);
        sbs.getPixels(second, 0, w, leftFirst ? w : 0, 0, w, h);
        for (int p = 0; p < first.length; p++) {
            first[p] = (first[p] & 0xffff0000) | (second[p] & 0x0000ffff);
        }
        return writeJpeg(Bitmap.createBitmap(first, w, h, Bitmap.Config.ARGB_8888), outPath);
    }

    // makeSideBySide: a side-by-side JPEG rearranged: halves swapped when the left view is not
    // first, each view squeezed to half its width for half-width mode (1)
    @Implementation
    public boolean e(String sbsPath, String outPath, int widthMode, boolean leftFirst, boolean fullSize) {
        Bitmap sbs = BitmapFactory.decodeFile(sbsPath);
        if (sbs == null) {
            return false;
        }
        int w = sbs.getWidth() / 2;
        int h = sbs.getHeight();
        int step = widthMode == 1 ? 2 : 1;
        int outW = w / step;
        int[] src = new int[sbs.getWidth() * h];
        sbs.getPixels(src, 0, sbs.getWidth(), 0, 0, sbs.getWidth(), h);
        int[] out = new int[2 * outW * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < outW; x++) {
                int left = src[y * sbs.getWidth() + x * step];
                int right = src[y * sbs.getWidth() + w + x * step];
                out[y * 2 * outW + x] = leftFirst ? left : right;
                out[y * 2 * outW + outW + x] = leftFirst ? right : left;
            }
        }
        return writeJpeg(Bitmap.createBitmap(out, 2 * outW, h, Bitmap.Config.ARGB_8888), outPath);
    }

    // buildExportFilter: an ffmpeg filter_complex joining input 0 (left) and input 1 (right) side by
    // side; the later video is trimmed by the offset in seconds and the aligned one is warped by
    // the 2x3 affine matrix, given to ffmpeg's perspective filter as the moved corners
    @Implementation
    public String h(boolean alignRightOnLeft, float offsetSeconds, double[] matrix, int width, int height) {
        int[][] corners = { { 0, 0 }, { width, 0 }, { 0, height }, { width, height } };
        StringBuilder warp = new StringBuilder("perspective=");
        for (int c = 0; c < 4; c++) {
            double x = matrix[0] * corners[c][0] + matrix[1] * corners[c][1] + matrix[2];
            double y = matrix[3] * corners[c][0] + matrix[4] * corners[c][1] + matrix[5];
            warp.append(String.format(Locale.US, "x%d=%.2f:y%d=%.2f:", c, x, c, y));
        }
        warp.append("sense=destination");
        String leftTrim = offsetSeconds > 0 ? String.format(Locale.US, "trim=start=%.3f,setpts=PTS-STARTPTS,", offsetSeconds) : "";
        String rightTrim = offsetSeconds < 0 ? String.format(Locale.US, "trim=start=%.3f,setpts=PTS-STARTPTS,", -offsetSeconds) : "";
        String left = "[0:v]" + leftTrim + (alignRightOnLeft ? "" : warp + ",") + "scale=" + width + ":" + height + "[l]";
        String right = "[1:v]" + rightTrim + (alignRightOnLeft ? warp + "," : "") + "scale=" + width + ":" + height + "[r]";
        return left + ";" + right + ";[l][r]hstack=inputs=2";
    }

    // computeGain: sharpness as the mean absolute difference of neighbouring luma samples
    @Implementation
    public synchronized float j(byte[] nv21, int w, int h) {
        if (nv21 == null || nv21.length < w * h || w < 2 || h < 2) {
            return 0f;
        }
        long sum = 0;
        for (int y = 0; y < h - 1; y++) {
            for (int x = 0; x < w - 1; x++) {
                int p = nv21[y * w + x] & 0xff;
                sum += Math.abs(p - (nv21[y * w + x + 1] & 0xff)) + Math.abs(p - (nv21[(y + 1) * w + x] & 0xff));
            }
        }
        return (float) sum / (2L * (w - 1) * (h - 1));
    }

    // getLog: what was done since the last call
    @Implementation
    public String n() {
        String text = log.toString();
        log.setLength(0);
        return text;
    }

    // NV21 (full-size Y plane, then interleaved V,U at half resolution) to B,G,R,A bytes, BT.601
    @Implementation
    public byte[] nv21ToBGRA(byte[] nv21, int w, int h) {
        byte[] out = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = (nv21[y * w + x] & 0xff) - 16;
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                double c = 1.164 * Math.max(lum, 0);
                int o = (y * w + x) * 4;
                out[o] = clamp(c + 2.018 * u);
                out[o + 1] = clamp(c - 0.391 * u - 0.813 * v);
                out[o + 2] = clamp(c + 1.596 * v);
                out[o + 3] = (byte) 0xff;
            }
        }
        return out;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    // the two views next to each other, each turned clockwise by ((code + 1) % 4) * 90 degrees
    // (codes 3, 0, 1, 2 stand for photo orientations 0, 90, 180, 270)
    private boolean writeSideBySide(Bitmap first, Bitmap second, int orientationCode, String path) {
        int quarterTurns = ((orientationCode + 1) % 4 + 4) % 4;
        int[][] views = { turned(first, quarterTurns), turned(second, quarterTurns) };
        boolean sideways = quarterTurns % 2 == 1;
        int w = sideways ? first.getHeight() : first.getWidth();
        int h = sideways ? first.getWidth() : first.getHeight();
        if (second.getWidth() != first.getWidth() || second.getHeight() != first.getHeight()) {
            log.append("views differ in size\n");
            return false;
        }
        int[] out = new int[2 * w * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(views[0], y * w, out, y * 2 * w, w);
            System.arraycopy(views[1], y * w, out, y * 2 * w + w, w);
        }
        log.append("sbs ").append(2 * w).append('x').append(h).append(' ').append(path).append('\n');
        return writeJpeg(Bitmap.createBitmap(out, 2 * w, h, Bitmap.Config.ARGB_8888), path);
    }

    private static int[] turned(Bitmap bitmap, int quarterTurns) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = src[y * w + x];
                switch (quarterTurns) {
                case 1: dst[x * h + (h - 1 - y)] = pixel; break;
                case 2: dst[(h - 1 - y) * w + (w - 1 - x)] = pixel; break;
                case 3: dst[(w - 1 - x) * h + y] = pixel; break;
                default: dst[y * w + x] = pixel;
                }
            }
        }
        return dst;
    }

    private boolean writeJpeg(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            log.append(e.getMessage()).append('\n');
            return false;
        }
    }
}
