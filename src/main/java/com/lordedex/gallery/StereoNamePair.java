/*
 * Holds the names and paths for one left/right pair of images, built from two file names already
 * split on "_". The constructor puts the left image's parts first, rebuilds both names, derives
 * the side-by-side name from parts 2 and 4 of the left name, and works out the offset between the
 * two. Each getter joins one stored name to a fixed app directory.
 */
package com.lordedex.gallery;

import com.lordedex.main.AppDirectories;

public class StereoNamePair {
    private String leftName;
    private String rightName;
    private String anaglyphName;
    private String sbsName;
    private String halfSbsName;
    private int offset;

    public StereoNamePair(String[] name1Parts, String[] name2Parts) {
        leftName = "";
        rightName = "";
        anaglyphName = "";
        sbsName = "";
        halfSbsName = "";
        offset = 0;

        // The pair is swapped unless the first name has "left" and the second has "right" in part
        // 1; each array needs at least five parts, because parts 1 to 4 are read.
        if(!name1Parts[1].equals("left") || !name2Parts[1].equals("right")) {
            // swap so that the first parts always belong to the left image
            String[] temp = name1Parts;
            name1Parts = name2Parts;
            name2Parts = temp;
        }

        // rebuild the full names from their parts
        for (int i=0; i<name1Parts.length-1; i++) {
            leftName += name1Parts[i] + "_";
        }
        leftName += name1Parts[name1Parts.length-1];

        for (int i=0; i<name2Parts.length-1; i++) {
            rightName += name2Parts[i] + "_";
        }
        rightName += name2Parts[name2Parts.length-1];

        // Both derived names come from the left parts only, e.g. parts 2 "x" and 4 "y" give
        // "SBS_x_y".
        anaglyphName = "A_" + name1Parts[2] + "_" + name1Parts[4];
        sbsName = "SBS_" + name1Parts[2] + "_" + name1Parts[4];
        halfSbsName = "H" + sbsName;

        // Part 3 holds a signed offset: "m12" becomes "-12" and "p5" becomes "5".
        String leftOffset = name1Parts[3].contains("m") ? name1Parts[3].replace("m", "-"):name1Parts[3].replace("p", "");
        String rightOffset = name2Parts[3].contains("m") ? name2Parts[3].replace("m", "-"):name2Parts[3].replace("p", "");
        try {
            // Right minus left, e.g. left "m2" (-2) and right "p3" (3) give 5; any part that
            // doesn't parse gives 0.
            offset = Integer.parseInt(rightOffset) - Integer.parseInt(leftOffset);
        } catch (NumberFormatException ex) {
            offset = 0;
        }

    }

    public String getLeftPath() {
        return AppDirectories.cachePath + leftName;
    }

    public String getRightPath() {
        return AppDirectories.cachePath + rightName;
    }

    public String getLeftThumbPath() {
        return AppDirectories.debugPath + leftName;
    }

    public String getRightThumbPath() {
        return AppDirectories.debugPath + rightName;
    }

    public String getSbsMainPath() {
        return AppDirectories.savePath + sbsName;
    }

    public int getOffset() {
        return offset;
    }
}
