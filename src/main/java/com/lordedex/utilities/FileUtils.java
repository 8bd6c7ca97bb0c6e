package com.lordedex.utilities;

import com.lordedex.app.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * compute a unique name to avoid overwriting existing backup 
	 * file (or folder)
	 */
	public static void backupStorage() {
		int idx = 0;
		String newPath = StoragePaths.rootDir.getPath() + ".bak";
		while(new File(newPath).exists()){
			// The suffix is appended, not replaced: with idx at 1 and 2 the names go ".bak",
			// ".bak1", ".bak12".
			newPath += ++idx;
		}
		// The renameTo result is ignored, so a failed rename goes unreported.
		StoragePaths.rootDir.renameTo(new File(newPath));
	}
	
	/**
	 * a helper method to copy a file. return true if the whole file was copied, otherwise false.
	 */
	public static boolean copyFile(String srcPath, String dstPath) {
		try {
			InputStream in = new FileInputStream(srcPath);
			OutputStream out = new FileOutputStream(dstPath);

			byte[] buf = new byte[1024];
			int len;
			// A read of 0 bytes is written as nothing and the loop goes on; only -1 ends it.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// Any exception skips these closes and makes the result false.
			in.close();
			out.flush();
			out.close();
		} catch (FileNotFoundException fe){
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 *  create directory structure.
	 *  
	 *  return true if operation succeeds. otherwise return false.
	 */
	public static boolean initStorage() {
		for(Map.Entry<File, Boolean> e: StoragePaths.dirWritable.entrySet()){
			// Stops at the first failing directory; the ones already created are kept.
			if(!initSubDir(e.getKey(), e.getValue())){
				return false;
			}
		}
		return true;
	}

	/**
	 * initialize a directory. return true if operation succeeds. otherwise return false.
	 */
	private static boolean initSubDir(File dir, boolean noMedia){
		// An existing directory is accepted as is, with no .nomedia check and no check that it is
		// a directory.
		if(!dir.exists()){
			if(!dir.mkdirs()){
				return false;
			}
			if(noMedia){
				// disable media scan for this directory.
				File data = new File(dir, ".nomedia");
				try {
					data.createNewFile();
				} catch (IOException e) {
					return false;
				}
			}
		}
		return true;
	}
}
