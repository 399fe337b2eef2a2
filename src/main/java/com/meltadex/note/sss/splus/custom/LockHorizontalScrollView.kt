/*
 * A HorizontalScrollView that never takes a touch gesture away from its children, with its three
 * constructors only forwarding to the parent.
 */
package com.meltadex.note.sss.splus.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class LockHorizontalScrollView: HorizontalScrollView {
    constructor(context: Context?): super(context)
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    // never intercept touches, so the user can't scroll it by dragging
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
