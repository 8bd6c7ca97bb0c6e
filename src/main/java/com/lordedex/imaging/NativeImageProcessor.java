package com.lordedex.imaging;

import android.graphics.Bitmap;

/**
 * interface to the native libaimfirecvc library with jni.
 */
public class NativeImageProcessor {
	private static NativeImageProcessor instance;

	static {
		// The native library loads when the class is first used; if it is missing, class
		// initialization fails and getInstance is never reachable.
		System.loadLibrary("aimfirecvc");
		// Created eagerly in the static block, so getInstance never returns null once the class
		// has loaded.
		instance = new NativeImageProcessor(); 
	}

	/**
	 * The private constructor keeps the instance built in the static block as the only one.
	 */
	private NativeImageProcessor(){}

	/**
	 * get the single instance of the class
	 */
	public static NativeImageProcessor getInstance() {
		return instance;
	}

	/**
	 * set the data root path.
	 */
	public native void a(String dataPath);

	/**
	 * set the output root path.
	 */
	public native void a1(String outputPath);

	/**
	 * the API to analyze two video streams.
	 */
	public native boolean[] b(String selfieFname, 
										  String avatarFname, 
										  String resultFname, 
										  float discardedRatio, 
										  boolean conditionF, 
										  boolean rightFlag);

	/**
	 * the API to analyze two Android Bitmaps.
	 */
	public native boolean[] b1(Bitmap l,
										   Bitmap r,
										   String resultFname,
										   float discardedRatio,
										   int conditionF,
										   boolean rightMode,
										   boolean origOrient);


	/**
	 * the API to analyze a set of Android Bitmaps.
	 */
	public native boolean[] b2(int 	  		clipLength,
			   Bitmap[] 		bitmap,
			   String 	  		resultFname,
			   float 	  		discardedRatio,
			   int 		  		version,
			   boolean 	  		originalOrient,
			   boolean		 		saveMask);

	/**
	 * utility function to blur the contour of an image.
	 */
	public native Bitmap borderBlurOpacity(Bitmap bmp, float discardedRatio);

	/**
	 * change the pivot of an image.
	 */
	public native void changePivot(Bitmap l, Bitmap r, String fname, float discardedRatio);

	/**
	 * commit the contour mask.
	 */
	public native void commitContourMask();

	/**
	 * crop the image.
	 */
	public native void crop(Bitmap inBitmap, Bitmap outBitmap, String fname, int left, int top, int right, int bottom);

	/**
	 * save the contour mask.
	 */
	public native boolean d(String maskFname, 
								   String videoFname,
								   int idx, 
								   boolean rightMode, 
								   boolean pivot);

	/**
	 * blur depth of a bitmap.
	 */
	public native Bitmap depthBlur(Bitmap bmp, String selfieFname, float discardedRatio);

	/**
	 * save the final contour.
	 */
	public native boolean e(String fname,
									  String bgFname, 
									  int index,
									  boolean conditionF,
									  boolean rightFlag);

	/**
	 * the API to check wrong selections.
	 */
	public native boolean[] f(String an, String bn, String mn, float discardedRatio, boolean conditionF);

	/**
	 * get scores for each frame.
	 */
	public native double[] g();

	/**
	 * get left result bitmap.
	 */
	public native Bitmap getMaskedBmpL(Bitmap bitmap);

	/**
	 * get right result bitmap.
	 */
	public native Bitmap getMaskedBmpR(Bitmap bitmap);

	/**
	 * get left bitmap which has pivot fixed.
	 */
	public native Bitmap getPivotedBmpL(Bitmap bitmap);

	/**
	 * get right bitmap which has pivot fixed.
	 */
	public native Bitmap getPivotedBmpR(Bitmap bitmap);

	/**
	 * build a report string.
	 */
	public native String h(boolean rightMode, 
									 float discardedRatio, 
									 double[] scores, 
									 int leftIdx, 
									 int rightIdx);

	/**
	 * compute the distance between two bitmaps.
	 */
	public native synchronized float i(Bitmap 	l,
								 			 Bitmap 	r,
								 			 String 	fname, 
								 			 int 		idx, 
								 			 boolean 	pivot);

	/**
	 * add colored border to the original frame bitmap.
	 */
	public native Bitmap initBorder(Bitmap inb, float discardedRatio);

	/**
	 * initialize contour.
	 */
	public native Bitmap initContourMask(Bitmap inputb, Bitmap maskb, String fname);

	/**
	 * initialize magic glasses.
	 */
	public native void initMagicFrame(Bitmap l, Bitmap r, Bitmap mask, String idx, boolean originalOrient);

	/**
	 * initialize magic grid.
	 */
	public native Bitmap initMagicGrid(Bitmap inb, 
			                    Bitmap gab, 
			                    String  fname, 
			                    boolean pivot, 
			                    int 	step, 
			                    int 	stepW, 
			                    float 	discardedRatio);

	/**
	 * test to see if we've got a closed loop.
	 */
	public native boolean isClosedLoop(Bitmap inb);

	/**
	 * compute the sharpness of an image.
	 */
	public native synchronized float j(byte[] src, int w, int h);

	/**
	 * get left points.
	 */
	public native synchronized float[] k();

	/**
	 * get right points.
	 */
	public native synchronized float[] l();

	/**
	 * transform points
	 */
	public native synchronized float[] m(float g, float p0, float p1, float p2, float p3, float p4);

	/**
	 * get the version string.
	 */
	public native String n();

	/**
	 * convert nv21 yuv to bgra.
	 * @param src input image
	 * @param w input image width
	 * @param h input image height
	 * @return BGRA output
	 */
	public native byte[] nv21ToBGRA(byte[] src, int w, int h);
	/**
	 * transform the Bitmap object using the new parameters.
	 */
	public native Bitmap updateMagicFrame(Bitmap inb, float cX, float cY, float l, float tt);
		
	/**
	 * scale the grid Bitmap and adjust shifting x and y
	 */
	public native Bitmap updateMagicGrid(Bitmap inb, float shiftX, float shiftY, float zoomX, float zoomY);
	
	// The callers use these names; each hands on to the native of the same signature.
	public void loadLogo(String logoPath) {
		a(logoPath);
	}

	public void loadFaceCascade(String cascadePath) {
		a1(cascadePath);
	}

	public boolean[] fuseStereoPair(String leftPath,
			String rightPath,
			String resultPath,
			float discardedRatio,
			boolean manualSync,
			boolean reversed) {
		return b(leftPath, rightPath, resultPath, discardedRatio, manualSync, reversed);
	}

	public boolean[] createSbsImage(Bitmap left,
			Bitmap right,
			String resultPath,
			float discardedRatio,
			int orientationCode,
			boolean rightMode,
			boolean rightFirst) {
		return b1(left, right, resultPath, discardedRatio, orientationCode, rightMode, rightFirst);
	}

	public boolean[] stitchFrames(int frameCount,
			Bitmap[] frames,
			String resultPath,
			float discardedRatio,
			int orientationCode,
			boolean originalOrient,
			boolean rightFirst) {
		return b2(frameCount, frames, resultPath, discardedRatio, orientationCode, originalOrient, rightFirst);
	}

	public boolean makeAnaglyph(String sbsPath,
			String outputPath,
			int anaglyphCode,
			boolean leftFirst,
			boolean fullSize) {
		return d(sbsPath, outputPath, anaglyphCode, leftFirst, fullSize);
	}

	public boolean makeSideBySide(String sbsPath,
			String outputPath,
			int widthMode,
			boolean leftFirst,
			boolean fullSize) {
		return e(sbsPath, outputPath, widthMode, leftFirst, fullSize);
	}

	public String buildExportFilter(boolean alignRightOnLeft,
			float offsetSeconds,
			double[] matrix,
			int width,
			int height) {
		return h(alignRightOnLeft, offsetSeconds, matrix, width, height);
	}

	public float computeGain(byte[] src, int w, int h) {
		return j(src, w, h);
	}

	public String getLog() {
		return n();
	}
}
