/*
 * Receives the saved-picture notice from takePhoto's save and ignores the Uri.
 */
package com.meltadex.note.sss.splus.activity

import android.net.Uri

import jp.co.cyberagent.android.gpuimage.GPUImage

internal object TakePhotoSavedListener : GPUImage.OnPictureSavedListener {
    override fun onPictureSaved(uri: Uri?) {

    }
}
