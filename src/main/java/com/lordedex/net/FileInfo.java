package com.lordedex.net;

import java.io.File;

/**
 * Stores meta information of a file.
 */
public class FileInfo {
    //file size
    long size;
    //file name
    String name;

    /**
     * Instantiates a new instance of FileInfo
     * @param filePath path of the file
     */
    public FileInfo(String filePath) {
        // File.length() returns 0 for a path that does not exist or cannot be read, so size is
        // then 0.
        File file = new File(filePath);
        size = file.length();
        name = file.getName();
    }

    public FileInfo(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    /**
     * Same 'size:' then 'name:' layout that ReceiveThread.readFileInfo parses.
     */
    public String toString() {
        return "size:" + Long.toString(size) + "name:" + name;
    }
}
