/*
 * Background task that fetches a URL over HTTP into a .tmp file next to the target path and
 * renames it to the target when the transfer ends. It publishes percent progress when the length
 * is known. doInBackground runs download on a worker thread. onPostExecute then starts
 * DownloadCompletionService with the outcome for photo and video paths. A non-200 response or any
 * exception returns false without renaming, so the target name is left as it was.
 */
package com.lordedex.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lordedex.drive.service.DownloadCompletionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * download file in background
 */
public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
	Context context = null;
	String url = null, path = null;
	String tempPath = null;
	
	public DownloadTask(Context context, String url, String path) {
		this.context = context;
		this.url = url;
		this.path = path;
		this.tempPath = this.path + ".tmp";
	}
	
	protected Boolean download(Void... files) {		
        HttpURLConnection conn = null;
        InputStream input = null;
        OutputStream output = null;
        
        try {        	
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            // Five seconds to connect and ten seconds per read, so a stalled server ends in an
            // exception and a false result instead of holding the worker thread indefinitely.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            /** download file with progress updates */
            int fileLength = conn.getContentLength();

            // download the file
            input = conn.getInputStream();
            output = new FileOutputStream(tempPath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {                
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                	publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }

            if (output != null) {
                output.close();
            }

            if (input != null) {
                input.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
            
            /** rename to original file name */
            (new File(tempPath)).renameTo(new File(this.path));            
        } catch (Exception e) {
            // Closes whatever was opened before the failure; errors while closing are ignored so
            // the false result is still returned.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception closing) {
            }
            if (conn != null) {
            	conn.disconnect();
            }
            return false;
        }
        
        return true;
    }

	protected void onDownloadResult(Boolean ret) {
		 super.onPostExecute(ret);
		 
		 // Photo and video results start the completion service, whose extras carry the result and
		 // the path, sent even when the download failed.
		 if (GalleryFiles.isJpegFile(path) || GalleryFiles.isJpgFile(path) || GalleryFiles.isVideoFile(path)) {
			 Intent completion = new Intent(context, DownloadCompletionService.class);
			 completion.putExtra("u", ret);
			 completion.putExtra("e0", path);
			 context.startService(completion);
		 }
	}

	/**
	 * Only forwards to the base method, so published progress values are not shown by this class.
	 */
	protected void updateProgress(Integer... progress) {		
		super.onProgressUpdate(progress);
	}
	
	@Override
    protected Boolean doInBackground(Void... files) {
        return download(files);
    }
	
	@Override
    protected void onPostExecute(Boolean ret) {
        onDownloadResult(ret);
    }
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }
}
