package com.lordedex.gallery;

import android.media.ExifInterface;

import com.lordedex.main.AppDirectories;
import com.lordedex.utilities.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The static caches are shared by every caller; getCachedList hands out copies, but the list*
 * methods read the cache itself without locking.
 */
public class GalleryFiles {
	// cached lists of the primary and secondary gallery files
	private static ArrayList<String> primaryCache = null;
	private static ArrayList<String> secondaryCache = null;

	/**
	 * Returns null when the file cannot be opened as EXIF, so callers must handle null as well as
	 * a missing tag.
	 */
	public static String readUserComment(String path) {
		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
		return (exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
	}

	// given the path to the original file, build the local path which is to store the
	// created "cached" path
	public static String buildDisplayPath(String originalPath, StereoFormat stereoFormat, boolean isOffsetMode, boolean isLeftSwapped)
	{
		String prefix = "";
		String filename = new File(originalPath).getName();

		switch (stereoFormat) {
		case Anaglyph:
			prefix = "A_";
			break;
		case SbsFull:
			// for naming purpose, separate left-right & right-left
			prefix =  isLeftSwapped ? "X_" : "P_";
			break;
		case SbsHalf:
			prefix = "H_";
			break;
		}

		// replace() changes every "jpeg" in the name, not just the extension, so "a.jpeg" becomes
		// "dcim/P_a.jpg" when the format is SbsFull and not swapped.
		return AppDirectories.dcimPath + prefix + (filename.replace("jpeg", "jpg"));
	}

	// get a list of the non-empty jpg pictures in the primary cached list
	public static ArrayList<String> listPrimaryImages() 
	{
		ArrayList<String> names = new ArrayList<>();
		// loads the cache from disk if it isn't yet
		getCachedList(true);

		if (primaryCache != null) {
			int numOfFiles = primaryCache.size();
			for (int i = 0; i < numOfFiles; i++) {
				String imageName = primaryCache.get(i);
				File aFile = new File(imageName);

				// Zero-length files are skipped, so a file that is still being written does not
				// show up as an image.
				if (isJpgFile(imageName) && aFile.length() != 0) {
					// add to the list
					names.add(aFile.getAbsolutePath());
				}
			}
		}

		return names;
	}

	// get a list of files (jpg, mp4, cvr) in the given directory sorted decending by date
	private static ArrayList<String> listFilesSortedByDate(File aFile) 
	{
		ArrayList<String> names = new ArrayList<>();

		File[] files = aFile.listFiles();

		if (files != null) {
			if (files.length > 1) {
				// The arguments are swapped in the comparison, so the newest file comes first;
				// addToCache relies on this order when it inserts at index 0.
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						Long modified2 = file2.lastModified();
						Long modified1 = file1.lastModified();
						return (modified2.compareTo(modified1));
					}
				});
			}

			int numOfFiles = files.length;
			for (int i = 0; i < numOfFiles; i++) {
				String name = files[i].getName();

				// Only the suffix is checked, so "l.png" and "c.png" files never get through,
				// because they do not end in jpg.
				if (isVideoFile(name) || isJpgFile(name)) {
					names.add(files[i].getAbsolutePath());
				}
			}
		}

		return names;
	}

	public static ArrayList<String> getCachedList(boolean isPrimaryGallery) {
		ArrayList<String> list;
		if (isPrimaryGallery) {
			// An empty cache counts as unloaded and is rescanned from disk, so an empty directory
			// is listed again on every call.
			if (primaryCache == null || primaryCache.isEmpty()) {
				primaryCache = listFilesSortedByDate(AppDirectories.saveDir);
			}
			// Callers get a copy, so changing the returned list never changes the cache.
			list = new ArrayList<>(primaryCache);
		} else {
			if (secondaryCache == null || secondaryCache.isEmpty()) {
				secondaryCache = listFilesSortedByDate(AppDirectories.sharedDir);
			}
			list = new ArrayList<>(secondaryCache);
		}
		return list;
	}

	public static void removeFromCache(String aFullPath) {
		// contains() is used, not startsWith(), so any path that holds savePath anywhere goes to
		// the primary cache; a path under neither directory is ignored.
		if(aFullPath.contains(AppDirectories.savePath)) {
			if (primaryCache == null) {
				primaryCache = listFilesSortedByDate(AppDirectories.saveDir);
			}
			synchronized (primaryCache) {
				removeFromList(primaryCache, aFullPath);
			}
		} else if(aFullPath.contains(AppDirectories.sharedPath)) {
			if (secondaryCache == null) {
				secondaryCache = listFilesSortedByDate(AppDirectories.sharedDir);
			}
			synchronized (secondaryCache) {
				removeFromList(secondaryCache, aFullPath);
			}
		}
	}

	public static void addToCache(String newPath) {
		if(newPath.contains(AppDirectories.savePath)) {
			if (primaryCache == null) {
				// a listing made now already holds a file on disk; it goes in once, at the front
				primaryCache = listFilesSortedByDate(AppDirectories.saveDir);
				primaryCache.remove(newPath);
			}
			synchronized (primaryCache) {
				// New files go to the front to keep the cache ordered newest first, and no check
				// stops a path from being added twice.
				primaryCache.add(0, newPath);
			}
		} else if(newPath.contains(AppDirectories.sharedPath)) {
			if (secondaryCache == null) {
				// a listing made now already holds a file on disk; it goes in once, at the front
				secondaryCache = listFilesSortedByDate(AppDirectories.sharedDir);
				secondaryCache.remove(newPath);
			}
			synchronized (secondaryCache) {
				secondaryCache.add(0, newPath);
			}
		}
	}

	public static void removeFromList(ArrayList<String> list, String aFullPath) {
        int indexToDelete = -1;

        // Only the first match is removed; if a path was added twice, the other entries stay.
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).equals(aFullPath)) {
                indexToDelete = i;
                break;
            } 
        }
        
        if(indexToDelete != -1) {
            list.remove(indexToDelete);
        }
    }

	/**
	 * This compares contents and ignores order, but duplicates are not counted: ["a","a","b"] and
	 * ["a","b","b"] are judged the same. Two null lists give false.
	 */
	public static boolean containsSameItems(ArrayList<String> list1, ArrayList<String> list2) {
		boolean list2ContainsList1 = true;

		if (list1 == null || list2 == null) {
			return false;
		}

		// Checks length first
		if (list1.size() != list2.size())
			return false;

		// This for loop will set the boolean
		for (String item1 : list1) {
			list2ContainsList1 = false;
			for (String item2 : list2) {
				if (item1.equals(item2)) {
					list2ContainsList1 = true;
					break;
				}
			}
			if (!list2ContainsList1)
				break;
		}

		return list2ContainsList1;
	}

	// return full paths of the left and right images, the side by side image and the left and right debug images
	public static String[] getPairNames(String name1, String name2) {
		// Names are split on "_"; StereoNamePair reads parts 1 to 4, so a name with fewer than
		// five parts can't be paired: null.
		String[] name1Parts = name1.split("_");
		String[] name2Parts = name2.split("_");
		if (name1Parts.length < 5 || name2Parts.length < 5)
			return null;
		StereoNamePair namePair = new StereoNamePair(name1Parts, name2Parts);
		String[] paths = new String[5];
		paths[0] = namePair.getLeftPath();
		paths[1] = namePair.getRightPath();
		paths[2] = namePair.getSbsMainPath();
		paths[3] = namePair.getLeftThumbPath();
		paths[4] = namePair.getRightThumbPath();
		return paths;
	}

	public static int getPairOffset(String name1, String name2) {
		String[] name1Parts = name1.split("_");
		String[] name2Parts = name2.split("_");
		StereoNamePair namePair = new StereoNamePair(name1Parts, name2Parts);
		return namePair.getOffset();
	}

	public static String buildCodedPath(String originalPath, StereoFormat stereoFormat, boolean isOffsetMode, boolean isLeftSwapped)
	{
		String prefix = "";
		boolean isLSwapped = isLeftSwapped;

		String filename = new File(originalPath).getName();

		switch (stereoFormat) {
		case Anaglyph:
			prefix = "A";
			break;
		case SbsFull:
			prefix = "F";
			break;
		case SbsHalf:
			// Half-width SBS does not depend on swap order, so H?1 names are never built here.
			isLSwapped = false; //always false
			prefix = "H";
			break;
		}

		// The coded name is format letter, offset flag and swap flag; for example SbsFull, offset
		// on, not swapped, "x.jpeg" gives "cache/F10_x.jpg".
		return AppDirectories.cachePath + prefix + (isOffsetMode ? "1" : "0") + (isLSwapped ? "1" : "0") + "_" + filename.replace("jpeg", "jpg");
	}

	// get a list of the non-empty mp4/cvr files in the primary cached list
	public static ArrayList<String> listPrimaryVideos() 
	{
		ArrayList<String> names = new ArrayList<>();

		if (primaryCache != null) {
			int numOfFiles = primaryCache.size();
			for (int i = 0; i < numOfFiles; i++) {
				String videoName = primaryCache.get(i);
				File aFile = new File(videoName);

				if (isVideoFile(videoName) && aFile.length() != 0) {
					// add to the list
					names.add(aFile.getAbsolutePath());
				}
			}
		}

		return names;
	}

	public static ArrayList<String> listNonEmptyCached(boolean isPrimaryGallery)
	{
		ArrayList<String> names = new ArrayList<>();
		File aFile;
		// loads the cache from disk if it isn't yet
		getCachedList(isPrimaryGallery);

		if (isPrimaryGallery) {
			if (primaryCache != null) {
				int numOfFiles = primaryCache.size();
				for (int i = 0; i < numOfFiles; i++) {
					String name = primaryCache.get(i);
					aFile = new File(name);

					if (aFile.length() != 0) {
						// add to the list
						names.add(aFile.getAbsolutePath());
					}
				}
			}
		} else {
			if (secondaryCache != null) {
				int numOfFiles = secondaryCache.size();
				for (int i = 0; i < numOfFiles; i++) {
					String name = secondaryCache.get(i);
					aFile = new File(name);

					if (aFile.length() != 0) {
						// add to the list
						names.add(aFile.getAbsolutePath());
					}
				}
			}
		}

		return names;
	}

	public static String buildSbsPath(String anaglyphPath) {
		String[] anaglyphNameParts = anaglyphPath.split("_");
		// Uses parts 2 and 4 of the underscore split, in the same layout StereoNamePair uses for
		// its SBS name.
		return AppDirectories.savePath + "SBS_" + anaglyphNameParts[2] + "_" + anaglyphNameParts[4];
	}

	public static void writeUserComment(String path, String comment) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);

			if(comment != null)
				exif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment);

			// The file is saved even when comment is null, and IO errors are swallowed, so a
			// failure cannot be seen by the caller.
			exif.saveAttributes();
		} catch (IOException e) {

		}
	}

	public static String buildCvrPath(String path) {
		String pairKey = buildPairKey(path);
		return AppDirectories.savePath + pairKey + ".cvr";
	}

	public static ArrayList<String> buildVariantPaths(String path) {
		String filename = new File(path).getName();
		ArrayList<String> paths = new ArrayList<>();
		// The twelve names below cover every format and flag pair that buildCodedPath can produce,
		// so that deleteGalleryFile can remove every cached variant.
		String jpg = filename.replace("cvr", "jpg");
		// generate all the possible paths in cache dir
		paths.add(AppDirectories.cachePath + "A00_" + jpg);
		paths.add(AppDirectories.cachePath + "A01_" + jpg);
		paths.add(AppDirectories.cachePath + "A10_" + jpg);
		paths.add(AppDirectories.cachePath + "A11_" + jpg);
		paths.add(AppDirectories.cachePath + "F00_" + jpg);
		paths.add(AppDirectories.cachePath + "F01_" + jpg);
		paths.add(AppDirectories.cachePath + "F10_" + jpg);
		paths.add(AppDirectories.cachePath + "F11_" + jpg);
		paths.add(AppDirectories.cachePath + "H00_" + jpg);
		paths.add(AppDirectories.cachePath + "H01_" + jpg);
		paths.add(AppDirectories.cachePath + "H10_" + jpg);
		paths.add(AppDirectories.cachePath + "H11_" + jpg);
		return paths;
	}

	public static String buildSbsVideoPath(String path) {
		String pairKey = buildPairKey(path);
		return AppDirectories.dcimPath + pairKey + "_SBS.mp4";
	}

	public static String buildGifPath(String path) {
		String filename = new File(path).getName();
		return AppDirectories.dcimPath + filename.replace("jpg", "gif");
	}

	public static String buildLargePngPath(String path) {
		// Every "jpg" in the whole path is replaced, directory parts included.
		return path.replace("jpg", "l.png");
	}

	public static String buildMp4Path(String path) {
		String filename = new File(path).getName();
		return AppDirectories.dcimPath + filename.replace("jpg", "mp4");
	}

	public static String buildPairKey(String path) {
		String[] nameParts = path.split("_");
		// From "a_b_c_d_e.ext" the key is "a_c_e"; fewer than five underscore parts throws
		// ArrayIndexOutOfBoundsException.
		String[] timeParts = nameParts[4].split("\\.");
		return nameParts[0] + "_" + nameParts[2] + "_" + timeParts[0];
	}

	public static String stripExtension(String path)
	{
		String filename = new File(path).getName();

		try
		{
			// A name with no dot makes lastIndexOf return -1 and substring throw, so the whole
			// name is kept.
			filename = filename.substring(0, filename.lastIndexOf('.'));
		}
		catch (Exception e)
		{
			// use the result from above
		}

		return filename;
	}

	// build the path in the shared dir of the video that belongs to a "jpeg" thumb
	public static String buildCounterpartPath(String path)
	{
		String filename = new File(path).getName();

		// a solo video is an mp4
		if(isSoloVideo(path))
		{
			return AppDirectories.sharedPath + filename.replace("jpeg", "mp4");
		}
		else // otherwise we ask for the paired video
		{
			return AppDirectories.sharedPath + filename.replace("jpeg", "cvr");
		}
	}

	public static String buildMainPath(String path)
	{
		// Input is a bare file name; a jpeg thumb maps to its video (mp4 if the name has "solo",
		// otherwise cvr), and any other name is just prefixed.
		return isJpegFile(path) ? isSoloVideo(path) ? AppDirectories.savePath + (path.replace("jpeg", "mp4")) : AppDirectories.savePath + (path.replace("jpeg", "cvr")) : AppDirectories.savePath + path;
	}

	public static String buildSecondaryPath(String path)
	{
		return isJpegFile(path) ? isSoloVideo(path) ? AppDirectories.sharedPath + (path.replace("jpeg", "mp4")) : AppDirectories.sharedPath + (path.replace("jpeg", "cvr")) : AppDirectories.sharedPath + path;
	}

	public static String buildThumbPath(String path) {
		return isJpegFile(path) ? AppDirectories.thumbPath + path : AppDirectories.sharedPath + path;
	}

	public static String buildJpgPath(String path) {
		return AppDirectories.thumbPath + stripExtension(path) + ".jpg";
	}

	public static String buildJpegPath(String path) {
		return AppDirectories.thumbPath + stripExtension(path) + ".jpeg";
	}

	// build the path for the thumb
	public static String buildThumbnailPath(String path)
	{
		// Returns null for names that are neither jpeg nor video.
		return isJpegFile(path) ? AppDirectories.thumbPath + path : (isVideoFile(path) ? isSoloVideo(path) ? AppDirectories.thumbPath + (path.replace("mp4", "jpeg")) : AppDirectories.thumbPath + (path.replace("cvr", "jpeg")) : null);
	}

	// anything that ends with "mp4" or "cvr"
	public static boolean isVideoFile(String path)
	{
		return path.endsWith("mp4") || path.endsWith("cvr");
	}

	// anything that ends with "mp4"
	public static boolean isMp4File(String path)
	{
		return path.endsWith("mp4");
	}

	// anything that ends with "cvr"
	public static boolean isCvrFile(String path)
	{
		return path.endsWith("cvr");
	}

	public static boolean isSoloVideo(String path)
	{
		return path.contains("solo");
	}

	public static boolean isJpegFile(String path)
	{
		return path.endsWith("jpeg");
	}

	public static boolean isJpgFile(String path)
	{
		// A name that ends with "jpg" can never also end with ".png", so only the first test
		// decides the result.
		return path.endsWith("jpg") && !path.endsWith("l.png") && !path.endsWith("c.png");
	}

	public static boolean isEmptyFile(String path) {
		boolean empty = true;
		try {
			FileInputStream fileIn = new FileInputStream(new File(path));
			byte[] data = new byte[200];
			// Only one read of up to 200 bytes is made; a file that is missing or cannot be read
			// counts as empty.
			if (fileIn.read(data) > 0)
				empty = false;
			fileIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return empty;
	}

	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			// The separator is added so that a sibling such as "/pics2" does not match the base
			// "/pics"; canonical paths resolve "..", so entries outside the directory fail.
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	// remove original image files as well as derived files in cache
	public static void deleteGalleryFile(String path)
	{
		File toDelete = new File(path);
		File thumb;

		if(isCvrFile(path)) {
			// delete the files listed in the cvr archive
			if(toDelete.length() != 0) {
				ArrayList<String> zipEntries = null;
				try {
					zipEntries = ZipUtil.getZipEntries(path);
				} catch (IOException e) {
				}
				if (zipEntries != null) {
					for (String zipEntry : zipEntries) {
						File entry = new File(AppDirectories.picturesPath + zipEntry);
						if (isInsideDir(new File(AppDirectories.picturesPath), entry)) {
							entry.delete();
						}
					}
				}
			}
			// delete the thumb too
			thumb = new File(AppDirectories.thumbPath + toDelete.getName().replace("cvr", "jpeg"));
			thumb.delete();
			thumb = new File(AppDirectories.thumbPath + toDelete.getName().replace("cvr", "jpg"));
			thumb.delete();
		} else if(isMp4File(path)) {
			thumb = new File(AppDirectories.thumbPath + toDelete.getName().replace("mp4", "jpeg"));
			thumb.delete();
			thumb = new File(AppDirectories.thumbPath + toDelete.getName().replace("mp4", "jpg"));
			thumb.delete();
		} else {
			thumb = new File(AppDirectories.thumbPath + toDelete.getName());
			thumb.delete();
			thumb = new File(path.replace("jpg", "l.png"));
			thumb.delete();
			thumb = new File(path.replace("jpg", "c.png"));
			thumb.delete();
		}

		// Cached variants are deleted for every file type; a name with no matching variant just
		// makes delete() return false.
		ArrayList<String> genPaths = buildVariantPaths(path);
		for(String p: genPaths) {
			File g = new File(p);
			g.delete();
		}

		// delete the file from disk
		toDelete.delete();

		// remove from cache
		GalleryFiles.removeFromCache(path);
	}
}
