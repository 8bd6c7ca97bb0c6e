/*
 * Background task that extracts one zip archive into the pictures directory. doInBackground runs
 * unzip, which returns false on an IOException and true otherwise. onPostExecute only forwards
 * that result to the base class.
 */
package com.lordedex.gallery;

import android.os.AsyncTask;

import com.lordedex.main.AppDirectories;
import com.lordedex.utilities.ZipUtil;

import java.io.IOException;

/**
 * unzip a file into the pictures directory in background
 */
public class UnzipTask extends AsyncTask<Void, Void, Boolean> {
	
	private String path;
	
	public UnzipTask(String path) {
		this.path = path;
	}
	
	protected Boolean unzip(Void... files) {
		try {
			ZipUtil.unzip(path, AppDirectories.picturesPath, false);
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}

	protected void onUnzipResult(Boolean ret) {
		 super.onPostExecute(ret);
	}
	
	@Override
    protected Boolean doInBackground(Void... files) {
        return unzip(files);
    }
	
	@Override
    protected void onPostExecute(Boolean ret) {
        onUnzipResult(ret);
    }

}
