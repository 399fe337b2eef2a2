package com.meltadex.note.sss.splus.camera

import android.content.Context
import android.view.OrientationEventListener

/**
 * Remembers the device orientation snapped to 0, 90, 180 or 270. For example, 44 gives 0, 46
 * gives 90 and 350 gives 0. ORIENTATION_UNKNOWN keeps the last value.
 */
class CameraOrientationListener(context: Context) : OrientationEventListener(context) {

    var rememberedNormalOrientation: Int = 0

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        rememberedNormalOrientation = ((orientation + 45) / 90 * 90) % 360
    }
}
