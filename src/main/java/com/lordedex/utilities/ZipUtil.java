package com.lordedex.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private static final String TAG = "ZipUtil";
    
	private static final int BUFFER_SIZE = 8192;
	
    /**
     * Returns a list of entry names
     * 
     * @param zipFileName path to zip file
     * @return
     *            a list of entry names
     * @throws IOException
     *             if an I/O error has occurred
     */
    public static ArrayList<String> getZipEntries(final String zipFileName)
            throws IOException {
        ArrayList<String> entryNames = new ArrayList<String>();
        // The ZipFile is not closed if the enumeration throws.
        ZipFile zip = new ZipFile(zipFileName);
        for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements();) {
            entryNames.add(((ZipEntry) entries.nextElement()).getName());
        }
        zip.close();
        return entryNames;
    }
    
    /**
     * unzip the zipped files/folders to the destination directory
     * 
     * @param zipFileName zip file name
     * @param dstDir  destination directory
     * @param overwrite flag to indicate if an existing file should be overwritten
     * @return a list of files extracted from the zipped archive.
     * @throws IOException
     */
    public static ArrayList<String> unzip(String zipFileName, 
    		String dstDir, boolean overwrite) throws IOException {
    	ArrayList<String> fileList = new ArrayList<String>();
    	
        // The trailing slash is needed because entry names are appended directly to dstDir.
        if(!dstDir.endsWith("/")){
        	dstDir+="/";
        }

        // With overwrite off, returns early only if every entry already exists; otherwise it
        // extracts and also returns the list built here.
        if(!overwrite){
	        // check if all the entries exist
	        ArrayList<String> extracted = getZipEntries(zipFileName);
	        boolean allExisted = true;
	        for(String s: extracted){
	        	s = dstDir + s;
	        	// With overwrite on, fileList is filled below as the entries are extracted.
	        	fileList.add(s);
	        	if(!(new File(s)).exists()){
	        		allExisted = false;
	        	}
	        }
	        
	        if(allExisted){
	        	return fileList;
	        }
        }
        
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            File f = new File(dstDir);
            if(!f.isDirectory()) {
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(zipFileName), BUFFER_SIZE));
            try {
                String canonicalDstDir = f.getCanonicalPath() + File.separator;
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = dstDir + ze.getName();
                    File unzipFile = new File(path);
                    // skip entries that would end up outside the destination directory
                    if (!unzipFile.getCanonicalPath().startsWith(canonicalDstDir)) {
                        continue;
                    }
                    if (overwrite) {
                        fileList.add(path);
                    }
                    if (ze.isDirectory()) {
                        if(!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        // check for and create parent directories if they don't exist
                        File parentDir = unzipFile.getParentFile();
                        if (null != parentDir) {
                            if (!parentDir.isDirectory()) {
                                parentDir.mkdirs();
                            }
                        }
                        
                        // unzip the file (if we need to overwrite or the unzip file doesn't exist)
                        if (overwrite || !unzipFile.exists()) {
                            FileOutputStream out = new FileOutputStream(
                                    unzipFile, false);
                            BufferedOutputStream fout = new BufferedOutputStream(
                                    out, BUFFER_SIZE);
                            try {
                                int bytesRead = 0;
                                while ((bytesRead = zin.read(buffer, 0,
                                        BUFFER_SIZE)) != -1) {
                                    fout.write(buffer, 0, bytesRead);
                                }
                                zin.closeEntry();
                            } finally {
                                fout.flush();
                                fout.close();
                            }
                        }
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            throw e;
        }
		
        return fileList;
    }
    
    /**
     * Creates a zip file
     * 
     * @param    files list of files
     * @param    zipFileName path and name of the output zip file
     * @param    removePrefix substring to be removed from each entry
     * @throws   IOException  if an I/O error has occurred
     **/
    public static void zip(String[] files, String zipFileName, 
    		String removePrefix) throws IOException {
        ZipOutputStream out = new ZipOutputStream(
                new BufferedOutputStream(
                        new FileOutputStream(zipFileName)));
        // store entries without compression
        out.setMethod(ZipOutputStream.DEFLATED);
        // DEFLATED with level NO_COMPRESSION stores data uncompressed without needing the sizes
        // and CRC up front, as the STORED method would.
        out.setLevel(Deflater.NO_COMPRESSION); 
        
        try {
            byte buffer[] = new byte[BUFFER_SIZE];
            for (int i = 0; i < files.length; i++) {        
            	// Null paths are skipped, so the archive may hold fewer entries than files.length.
            	if(files[i]!=null){
	                FileInputStream fi = new FileInputStream(files[i]);
	                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
	                try {
	                    // replace removes every occurrence of removePrefix, not only a leading
	                    // one; a null removePrefix throws.
	                    ZipEntry entry = new ZipEntry(files[i].replace(removePrefix, ""));
	                    out.putNextEntry(entry);
	                    int count;        
	                    while((count = origin.read(buffer, 0, BUFFER_SIZE)) != -1) {
	                        out.write(buffer, 0, count);
	                    }
	                }
	                finally {
	                    origin.close();
	                }
            	}
            }
        }
        finally {
            out.close();
        }
    }
}
