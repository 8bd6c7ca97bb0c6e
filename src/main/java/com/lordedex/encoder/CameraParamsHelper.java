/*
 * Holds one camera's Camera.Parameters in static state and answers questions about it: which of
 * three video profiles it can preview, its view angles and focal length, and its largest picture
 * size. setParameters must be called before any query that reads the stored parameters.
 * applyPreviewSize instead works on the parameters passed to it. reset sets the cached angle,
 * focus and offset fields back to -1 but keeps the stored parameters.
 */
package com.lordedex.encoder;

import android.hardware.Camera;

import java.util.List;

public class CameraParamsHelper
{
    //camera
    private static Camera.Parameters parameters = null;

    /**
     * -1 marks a value not yet known, and reset restores it.
     */
    private static float minFocusDistance = -1;

    private static float verticalViewAngle = -1;    //degree
    private static float horizontalViewAngle = -1;  //degree
    private static float focalLength = -1;          //millimeter
    private static float offsetX = -1;
    private static float offsetY = -1;
    private static float offsetZ = -1;

    public static void setParameters(Camera.Parameters param)
    {
        parameters = param;
    }
    /**
     * Sets the preview size to exactly w x h when the camera lists that size. Otherwise it falls
     * back to the camera's preferred video preview size, and if that is null the preview size is
     * left unchanged.
     */
    public static void applyPreviewSize(Camera.Parameters params, int w, int h)
    {
        Camera.Size preferredSize;

        preferredSize = params.getPreferredPreviewSizeForVideo();

        for (Camera.Size size : params.getSupportedPreviewSizes())
        {
        }

        for (Camera.Size size : params.getSupportedPreviewSizes())
        {
            //match
            if (size.width == w && size.height == h)
            {
                params.setPreviewSize(w, h);
                return;
            }
        }

        if (preferredSize != null)
        {
            params.setPreviewSize(preferredSize.width, preferredSize.height);
        }

        return;
    }

    /**
     * Bit i is set when videoProfiles[i] (width, height) is a supported preview size, so if only
     * profiles 0 and 2 match, the result is 1 + 4 = 5. The break keeps a size listed twice from
     * adding the same bit twice.
     */
    public static int getPreviewSizeMask()
    {
        int bitmask = 0;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        //set one bit for each video profile that is a supported preview size
        for (int i = 2; i >= 0; i--)
        {
            for (Camera.Size size : sizes)
            {
                if (size.width == com.lordedex.app.StoragePaths.videoProfiles[i][0] && size.height == com.lordedex.app.StoragePaths.videoProfiles[i][1])
                {
                    bitmask += 0x01 << i;
                    break;
                }
            }
        }

        return bitmask;
    }


    /**
     * The scan runs from index 2 down, so the first match is the highest index. A result of -1
     * means none of the three profiles is supported.
     */
    public static int findPreviewSizeIndex()
    {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        //return the highest video profile index that is a supported preview size
        for (int i = 2; i >= 0; i--)
        {
            for (Camera.Size size : sizes)
            {
                if (size.width == com.lordedex.app.StoragePaths.videoProfiles[i][0] && size.height == com.lordedex.app.StoragePaths.videoProfiles[i][1])
                {
                    //match
                    return i;
                }
            }
        }

        return -1;
    }

    public static void setOffsets(int w, int h, float offset_x, float offset_y, float offset_z)
    {
        offsetX = offset_x;
        offsetY = offset_y;
        offsetZ = offset_z;
    }

    public static float[] getViewAngles()
    {
        verticalViewAngle = parameters.getVerticalViewAngle();
        horizontalViewAngle = parameters.getHorizontalViewAngle();
        focalLength = parameters.getFocalLength();
        // The visible extent at the focal plane is 2·tan(angle/2)·focal length, with the angle
        // converted from degrees to radians.
        double view_height = 2.0 * Math.tan(Math.PI * verticalViewAngle /180.0 / 2.0) * focalLength;
        double view_width = 2.0 * Math.tan(Math.PI * horizontalViewAngle /180.0 / 2.0) * focalLength;
        float ratio = (float) (view_width / view_height);

        // The order is vertical angle, horizontal angle, focal length, and the same values stay
        // cached in the static fields.
        return new float[] {verticalViewAngle, horizontalViewAngle, focalLength};
    }

    public static void reset()
    {
        minFocusDistance = -1;
        verticalViewAngle = -1;
        horizontalViewAngle = -1;
        focalLength = -1;
        offsetX = -1;
        offsetY = -1;
        offsetZ = -1;
    }

    /**
     * Width and height are maximized separately, so the pair may not be one listed size: sizes
     * 4000x2250 and 3000x3000 give 4000x3000. An empty list gives 0x0.
     */
    public static int[] getMaxPictureSize()
    {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        int max_width = 0;
        int max_height = 0;

        for (int i = 0; i < sizes.size(); i++)
        {
            Camera.Size size = sizes.get(i);

            if (max_width < size.width) {
                max_width = size.width;
            }

            if (max_height < size.height) {
                max_height = size.height;
            }
        }

        return new int[] {max_width, max_height};
    }

    public CameraParamsHelper()
    {
    }
}
