/*
 * Background task that writes a 256x256 JPEG thumbnail for one image into the thumbnail directory.
 * It is taken from the left half of the image, or from the whole image for solo files.
 * doInBackground calls saveThumbnail and always reports true, so failures show only as a printed
 * stack trace. The steps match BitmapLoader's thumbnail cache, except for the jpeg-to-jpg name
 * change.
 */
package com.lordedex.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.lordedex.main.AppDirectories;

import java.io.File;
import java.io.FileOutputStream;

/**
 * generate thumbnail cache in background
 */
public class ThumbnailCacher extends AsyncTask<Void, Void, Boolean> {
	
	private String path;
	
	public ThumbnailCacher(String path) {
		this.path = path;
	}
		
	private void saveThumbnail() {
		Bitmap tb = null;
		/** thumbnail name uses the jpg ending in place of jpeg */		
		String thumbPath = AppDirectories.thumbPath + (new File(path)).getName().replace("jpeg", "jpg");					
		
		if (!GalleryFiles.isEmptyFile(path) && (!(new File(thumbPath)).exists())) {
			String tbPath = thumbPath + ".tmp";
			Bitmap tmp = null;

			/** create thumbnail from the left half, or from the whole image if solo */

			try {
				BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(path,  false);
				if (GalleryFiles.isSoloVideo(path)) {
					tmp = bitmapRegionDecoder.decodeRegion(new Rect(0,  0, bitmapRegionDecoder.getWidth(), bitmapRegionDecoder.getHeight()), null);
				} else {
					tmp = bitmapRegionDecoder.decodeRegion(new Rect(0,  0, bitmapRegionDecoder.getWidth() / 2, bitmapRegionDecoder.getHeight()), null);					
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

			// Recycled outside the try so both bitmaps are freed even when decoding or writing
			// threw.
			if (tmp != null) {
				tmp.recycle();
			}

			if (tb != null) {
				tb.recycle();
			}
		}
	}
	
	protected Boolean processInBackground(Void... files) {
        saveThumbnail();
        return true;
    }

	protected void onProcessed(Boolean ret) {
		 super.onPostExecute(ret);
	}
	
	@Override
    protected Boolean doInBackground(Void... files) {
        return processInBackground(files);
    }
	
	@Override
    protected void onPostExecute(Boolean ret) {
        onProcessed(ret);
    }

}
