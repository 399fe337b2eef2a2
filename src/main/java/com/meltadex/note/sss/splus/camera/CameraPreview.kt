/*
 * A GLTextureView subclass that only forwards the context and context-plus-attributes constructors
 * to its parent, so it can be created in code or inflated from a layout.
 */
package com.meltadex.note.sss.splus.camera

import android.content.Context
import android.util.AttributeSet

import jp.co.cyberagent.android.gpuimage.GLTextureView

class CameraPreview : GLTextureView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
}
