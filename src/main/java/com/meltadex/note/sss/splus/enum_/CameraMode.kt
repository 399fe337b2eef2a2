package com.meltadex.note.sss.splus.enum_

/**
 * Capture modes selectable from the mode bar in MainActivity.
 */
enum class CameraMode {
    PHOTO_MODE, VIDEO_MODE, SQUARE_MODE, PORTRAIT_MODE, PANORAMA_MODE
}
