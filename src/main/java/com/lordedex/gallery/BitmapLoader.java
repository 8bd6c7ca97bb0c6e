/*
 * Background task that takes one stereo image path, caches a thumbnail for it, makes the file to
 * show in the requested stereo format through the native processor, and decodes a bitmap sized to
 * fit width by height. doInBackground runs loadBitmap on a worker thread. onPostExecute then gives
 * the result to showBitmap, which sets it on the container's first child. With a null container
 * the thumbnail and converted files are still made, but nothing is decoded or shown.
 */
package com.lordedex.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lordedex.imaging.NativeImageProcessor;
import com.lordedex.main.AppDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BitmapLoader extends AsyncTask<Void, Void, Bitmap> {
	/**
	 * The view whose first child gets the decoded bitmap; null means the files are prepared but no
	 * bitmap is decoded.
	 */
	private FrameLayout container;
	private String path;
	private StereoFormat mode;
	private boolean leftFirst;
	private boolean fullSize;
	private int width;
	private int height;
	
	public BitmapLoader(FrameLayout container, String path, StereoFormat mode, boolean leftFirst, boolean fullSize, int width, int height) {
		this.container = container;
		this.path = path;
		this.mode = mode;
		this.leftFirst = leftFirst;
		this.fullSize = fullSize;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Reads only the image bounds first, fits the source aspect ratio inside width by height,
	 * decodes at a power-of-two sample size, then scales to the fitted size exactly; returns null
	 * when the file cannot be opened or read.
	 */
	private Bitmap decodeSampled(String path) {
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = null;
		
		try {
			FileInputStream in = new FileInputStream(path);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (FileNotFoundException e) {
			return bitmap;
		} catch (Exception e) {
			return bitmap;
		}

		// Example: a 4000x2000 source (ratio 2.0) into an 800x600 target (ratio 1.33) is
		// relatively wider, so the width stays 800 and the height becomes 4000/2000 of that, 400;
		// a relatively taller source keeps the target height instead.
		float widthHeightRatio = (float) width / height;
		float bmWidthHeightRatio = (float) options.outWidth/options.outHeight;

		int actualWidth = width;
		int actualHeight = height;
		if (bmWidthHeightRatio > widthHeightRatio) {
			actualWidth = width;
			actualHeight = (int) (actualWidth / bmWidthHeightRatio);
		} else {
			actualHeight = height;
			actualWidth = (int) (actualHeight * bmWidthHeightRatio);
		}

		/** halve w/h while the halved size still covers the target size,
		 * counting the halvings in the sample exponent
		 */
		int halfWidth = options.outWidth;
		int halfHeight = options.outHeight;
		// Starts at 0 and adds one per halving, so inSampleSize is 2 to the halving count: a
		// 4000x2000 source for 800x400 halves twice, giving 4.
		int factor = 0; 
		while (halfWidth / 2 >= actualWidth &&
				halfHeight / 2 >= actualHeight) {
			halfWidth /= 2;
			halfHeight /= 2;
			factor++;
		}

		// Decode bitmap with inSampleSize set
		options = new BitmapFactory.Options();
		// The loop stops before a halving would drop below the fitted size, so this sample size
		// only downsamples part of the way and createScaledBitmap below brings the bitmap to the
		// exact fitted size.
		options.inSampleSize = (int) Math.pow(2, factor);
		bitmap = null;
		
		Bitmap bm;
		try {
			FileInputStream in = new FileInputStream(path);
			bm = BitmapFactory.decodeStream(in, null, options);
			in.close();
			bitmap = Bitmap.createScaledBitmap(bm, actualWidth, actualHeight, true);
			if (bm == null) {
				return bitmap;
			}
		} catch (Exception e) {
			return bitmap;
		}
		// at the same size the scaled bitmap is bm itself, which is shown
		if (bitmap != bm) {
			bm.recycle();
		}
		
		return bitmap;
	}

	/**
	 * Writes a 256x256 centre-cropped JPEG thumbnail, named after the source file, into the
	 * thumbnail directory, unless the source is empty or that thumbnail already exists. The data
	 * goes to a .tmp name first and is renamed once the stream is closed, so a partly written file
	 * sits under the .tmp name and not under the name checked here.
	 */
	private void generateThumbnailCache() {
		Bitmap tb = null;
		String thumbPath = AppDirectories.thumbPath + (new File(path)).getName();					
		
		if (!GalleryFiles.isEmptyFile(path) && (!(new File(thumbPath)).exists())) {
			String tbPath = thumbPath + ".tmp";
			Bitmap tmp = null;

			/** create thumbnail from the left half, or from the whole image if solo */
			
			try {
				BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(path, false);
				
				if (GalleryFiles.isSoloVideo(path)) {
					tmp = bitmapRegionDecoder.decodeRegion(new Rect(0, 0, bitmapRegionDecoder.getWidth(), bitmapRegionDecoder.getHeight()), null);
				} else {
					tmp = bitmapRegionDecoder.decodeRegion(new Rect(0, 0, bitmapRegionDecoder.getWidth() / 2, bitmapRegionDecoder.getHeight()), null);
				}
				bitmapRegionDecoder.recycle();
				
				tb = ThumbnailUtils.extractThumbnail(tmp, 256, 256);

				FileOutputStream fos = new FileOutputStream(tbPath);
				tb.compress(Bitmap.CompressFormat.JPEG, 50, fos);                
				fos.close();

				(new File(tbPath)).renameTo(new File(thumbPath));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Recycled after the try so both bitmaps are released even when decoding, compressing
			// or writing threw.
			if (tmp != null) {
				tmp.recycle();
			}

			if (tb != null) {
				tb.recycle();
			}
		}
	}
	
	/**
	 * Raises the worker thread to foreground priority, caches the thumbnail, then picks the file
	 * to decode. Solo files are used as they are. Other formats are rendered to a path built from
	 * the source, mode, eye order and size. With no branch for the mode, bmPath is null and
	 * decodeSampled's exception handling yields a null bitmap.
	 */
	protected Bitmap loadBitmap(Void... files) {
		String bmPath;
		Bitmap bitmap = null;

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

		/** make sure thumbnail cached */
		generateThumbnailCache();

		if (GalleryFiles.isSoloVideo(path)) {
			bmPath = path;
		} else {
			switch(mode) {
			case Anaglyph:
				// The colour pairing is fixed to red-cyan here; no other AnaglyphMode value is
				// chosen by this task.
				bmPath = GalleryFiles.buildCodedPath(path, mode, leftFirst, fullSize);
				NativeImageProcessor.getInstance().makeAnaglyph(path, bmPath,
						AnaglyphMode.RedCyan.getCode(),
						leftFirst, fullSize);		
				break;

			case SbsFull:
				// A left-first, non-full-size request shows the source file directly with no
				// conversion; any other combination renders a full-width side-by-side copy.
				if (!fullSize && leftFirst) {
					bmPath = path;
				} else {									
					bmPath = GalleryFiles.buildCodedPath(path, mode, leftFirst, fullSize);
					NativeImageProcessor.getInstance().makeSideBySide(path, bmPath,
							WidthMode.FullWidth.getValue(), 
							leftFirst, 
							fullSize);	
				}
				break;

			case SbsHalf:
				bmPath = GalleryFiles.buildCodedPath(path, mode, leftFirst, fullSize);
				NativeImageProcessor.getInstance().makeSideBySide(path, bmPath,
						WidthMode.HalfWidth.getValue(), 
						leftFirst, 
						false);	
				break;

			default:
				/** unsupported mode */
				bmPath = null;
			}	
		}

		/** decode a scaled/cropped bitmap for UI control */
		if (container != null) {
			bitmap = decodeSampled(bmPath);			
		}
		
		return bitmap;
	}

	/**
	 * Runs on the UI thread. The container's child at index 0 must be an ImageView, and a null
	 * bitmap leaves it with no image.
	 */
	protected void showBitmap(Bitmap bitmap) {
 		super.onPostExecute(bitmap);

		/** show the bitmap in the container's first child */
 		if (container != null) {
 			ImageView imageView = (ImageView)container.getChildAt(0);
 			imageView.setImageBitmap(bitmap);
		}
	}
	
	@Override
    protected Bitmap doInBackground(Void... files) {
        return loadBitmap(files);
    }
	
	@Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

}
