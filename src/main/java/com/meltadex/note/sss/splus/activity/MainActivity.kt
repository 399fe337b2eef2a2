package com.meltadex.note.sss.splus.activity

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PointF
import android.provider.MediaStore
import android.support.v4.content.ContextCompat

import com.meltadex.note.sss.splus.filter.IFAmaroFilter
import com.meltadex.note.sss.splus.filter.IFBrannanFilter
import com.meltadex.note.sss.splus.filter.IFEarlybirdFilter
import com.meltadex.note.sss.splus.filter.IFHefeFilter
import com.meltadex.note.sss.splus.filter.IFLomoFilter
import com.meltadex.note.sss.splus.filter.IFNashvilleFilter
import com.meltadex.note.sss.splus.filter.IFSierraFilter
import com.meltadex.note.sss.splus.filter.IFWaldenFilter
import com.meltadex.note.sss.splus.models.SupportedValues

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter

/**
 * Parallel to TIMER_LEFT_TEXT: index 1 means a 3 second countdown shown as "3s", and 0 means off.
 */
val TIMER_LEFT = arrayOf(0, 3, 5)
val TIMER_LEFT_TEXT = arrayOf("Off", "3s", "5s")
val FLASH_TEXT = arrayOf("Auto", "On", "Off")

/**
 * Check a camera hardware is present on device or not
 * @param context
 * @return True if device has a camera, otherwise false
 */
internal fun checkCameraHardware(context: Context): Boolean {
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
}

/**
 * Check a mode is supported by the camera device or not
 *
 * @param values supported values of the camera device
 * @param value the value need to check is supported by the camera device or not
 * @param default_value the default value of camera parameter
 * @return Null if values is unusable, otherwise returns a SupportedValues object
 */
internal fun checkModeIsSupported(values: MutableList<String>?, value: String,
                                  default_value: String): SupportedValues? {
    // A single supported value leaves no choice, so it is treated as unusable, like null.
    if (values == null || values.size <= 1)
        return null
    var currentValue = value
    // Falls back to default_value, then to the first entry. For example, values [a, b], value c
    // and default b give b.
    currentValue = if (values.contains(currentValue)) {
        currentValue
    } else {
        if (values.contains(default_value))
            default_value else values[0]
    }
    return SupportedValues(values, currentValue)
}

/**
 * Get filter type from the filter list
 *
 * @param context
 * @param filterIndex index of the selected filter
 * @return The selected GPUImageFilter
 */
internal fun getFilterFromFilterList(context: Context, filterIndex: Int): GPUImageFilter? {
    //List of filters
    val filterList = arrayListOf(
            MainActivity.FilterEntity("None", null, GPUImageFilter()),
            MainActivity.FilterEntity("Vignette", null,
                    GPUImageVignetteFilter(PointF(0.5f, 0.5f), floatArrayOf(0.0f, 0.0f, 0.0f),
                            0.3f, 0.75f)),
            MainActivity.FilterEntity("Gray scale", null, GPUImageGrayscaleFilter()),
            MainActivity.FilterEntity("Amaro", null, IFAmaroFilter(context)),
            MainActivity.FilterEntity("Brannan", null, IFBrannanFilter(context)),
            MainActivity.FilterEntity("Sierra", null, IFSierraFilter(context)),
            MainActivity.FilterEntity("Earlybird", null, IFEarlybirdFilter(context)),
            MainActivity.FilterEntity("Hefe", null, IFHefeFilter(context)),
            MainActivity.FilterEntity("Lomo", null, IFLomoFilter(context)),
            MainActivity.FilterEntity("Nashville", null, IFNashvilleFilter(context)),
            MainActivity.FilterEntity("Start", null, GPUImageColorInvertFilter()),
            MainActivity.FilterEntity("Walden", null, IFWaldenFilter(context)),
            MainActivity.FilterEntity("Sepia", null, GPUImageSepiaFilter()),
            MainActivity.FilterEntity("Distortion", null, GPUImageBulgeDistortionFilter()),
            MainActivity.FilterEntity("Toon", null, GPUImageToonFilter()),
            MainActivity.FilterEntity("Sketch", null, GPUImageSketchFilter()),
            MainActivity.FilterEntity("Dilation", null, GPUImageDilationFilter()),
            MainActivity.FilterEntity("Invert", null, GPUImageColorInvertFilter())
    )
    // List position is the filter index: 0 is "None", 17 is "Invert". An index outside 0..17
    // throws IndexOutOfBoundsException. Every call builds all eighteen filters again.
    return filterList[filterIndex].filterType
}

/**
 * Get latest image path from the Images folder in the device
 *
 * @param context
 * @return Absolute image path
 */
fun getLatestImage(context: Context): String {
    var path = ""
    // Without read permission the query is skipped and an empty path is returned.
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) { //Don't permit READ_EXTERNAL_STORAGE
        return ""
    }
    val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE)
    // Sorted by DATE_TAKEN descending, so the first row is the most recently taken image.
    val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
            MediaStore.Images.Media.DATE_TAKEN + " DESC")

    // With no images the path stays empty.
    if (cursor.moveToFirst()) {
        // Index 1 is DATA, the file path, following the projection order above.
        path = cursor.getString(1)
    }
    cursor.close()
    return path
}
