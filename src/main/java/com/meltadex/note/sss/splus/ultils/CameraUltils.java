/*
 * Static helpers for the android.hardware.Camera API: they find a camera index by facing, keep the
 * last camera id in private SharedPreferences, and choose a preview/picture size pair.
 * determinSize sorts both supported size lists largest area first with CameraSizeComparator and
 * gathers SizePair candidates in that order. It returns the first candidate under a height and
 * ratio limit, else the first candidate. Saving and reading the id both go through getPreference,
 * so they share one preference file.
 */
package com.meltadex.note.sss.splus.ultils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUltils {

    private static String PREF_NAME = "strange_camera_util";

    public static boolean hasCamera(int facing) {
        // getCameraId gives -1 when no camera has this facing.
        return (getCameraId(facing) == -1) ? false : true;
    }

    public static synchronized void setLastCameraId(Context context, int id){
        SharedPreferences preferences = getPreference(context);
        // commit writes synchronously, and the class-level lock makes concurrent callers write one
        // at a time.
        preferences.edit().putInt("camera_id", id).commit();
    }

    public static int getLastCameraId(Context context){
        SharedPreferences preferences = getPreference(context);
        // With no id saved yet, the back-facing constant is returned as the default.
        return preferences.getInt("camera_id", Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static SharedPreferences getPreference(Context context){
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getCameraId(int facing){
        int numberOfCamera = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for(int i=0; i< numberOfCamera; i++){
            Camera.getCameraInfo(i, info);
            // Returns the lowest matching index, so if several cameras share a facing, only the
            // first is found.
            if(info.facing == facing)return i;
        }
        return -1;
    }

    private static boolean isAspectFit(Camera.Size _preview, Camera.Size _picture){

        float previewRatio = ((float)_preview.width / (float)_preview.height);

        float pictureRatio = ((float)_picture.width / (float)_picture.height);

        // Exact float equality: 1920x1080 and 1280x720 both divide to the same float from 16/9 and
        // match, while ratios that differ only by rounding do not.
        if(previewRatio == pictureRatio)
            return true;

        return false;
    }

    public static SizePair determinSize(Camera.Parameters parameters)
    {
        // Compare supported preview size with supported picture size


        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // Sorted in place, largest area first, so candidates are collected in falling size order
        // and get(0) is the largest.
        Collections.sort(previewSizes, new CameraSizeComparator(CameraSizeComparator.DESC));

        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        Collections.sort(pictureSizes, new CameraSizeComparator(CameraSizeComparator.DESC));

        List<SizePair> candidates = new ArrayList<SizePair>();
        for(Camera.Size previewSize : previewSizes)
        {
            for(Camera.Size pictureSize: pictureSizes)
            {
                // First pass keeps only pairs whose preview and picture sizes are identical.
                if(previewSize.width == pictureSize.width && previewSize.height == pictureSize.height)
                {
                    candidates.add(new SizePair(previewSize, pictureSize));
                }
            }
        }

        if(candidates.size() == 0)
        {
            // No supported preview size matched with picture size.
            // Fall back to pairs with the same aspect ratio

            for(Camera.Size previewSize : previewSizes)
            {
                for(Camera.Size pictureSize: pictureSizes)
                {
                    if(isAspectFit(previewSize, pictureSize))
                    {
                        candidates.add(new SizePair(previewSize, pictureSize));
                    }
                }
            }
        }

        // No pair shares an aspect ratio either: use the largest preview and picture sizes.
        if(candidates.size() == 0)
        {
            // Both lists are sorted descending, so this pairs the largest preview size with the
            // largest picture size.
            candidates.add(new SizePair(previewSizes.get(0), pictureSizes.get(0)));
        }

        // Find best candidate by approximated resolution
        // picture height <= 960 / ratio <= 1.8
        for(SizePair candidate : candidates)
        {

            // Found
            if(candidate.pictureSize.height <=960
                && candidate.ratio <=1.8)
            {
                // For example, with candidates 1920x1080 then 1280x960, the first fails since
                // picture height 1080 > 960; the second has height 960 and preview ratio about
                // 1.33 and is returned.
                return candidate;
            }
        }

        // Otherwise fall back to the first (largest) candidate
        return candidates.get(0);
    }

    public static class SizePair{
        public Camera.Size previewSize;
        public Camera.Size pictureSize;
        /**
         * Preview width over height only, so a 1280x720 preview gives about 1.78 whatever the
         * picture size is.
         */
        public float ratio = 0;

        public SizePair(Camera.Size _preview, Camera.Size _picture)
        {
            previewSize = _preview;
            pictureSize = _picture;

            ratio = ((float)previewSize.width / (float)previewSize.height);
        }

        @Override
        public String toString()
        {
            return " preview w:"+previewSize.width + " h:"+previewSize.height
                    + " picture w:"+pictureSize.width + " h:"+pictureSize.height
                    + " ratio:"+ratio;
        }
    }

    static class CameraSizeComparator implements Comparator<Camera.Size>{

        public static final int ASC = 1;
        public static final int DESC = -1;

        private int sort = ASC;

        public CameraSizeComparator(int sort)
        {
            // Only ASC or DESC are accepted because compare multiplies by this value to get a plus
            // or minus one result.
            if(sort != ASC && sort != DESC)
                throw new IllegalArgumentException("unknown sort type");

            this.sort = sort;
        }

        @Override
        public int compare(Camera.Size size1, Camera.Size size2) {

            // With DESC, a larger first area gives -1 and sorts ahead; equal areas give the same
            // result as a smaller first area.
            return (size1.width * size1.height > size2.width * size2.height)? (sort * ASC) : (sort * DESC);
        }
    }


}
