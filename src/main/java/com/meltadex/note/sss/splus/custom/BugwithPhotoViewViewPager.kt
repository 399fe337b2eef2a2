/*
 * A ViewPager that runs its parent's touch interception but catches an IllegalArgumentException
 * thrown there, and then declines to intercept, so the event goes on to the child views.
 */
package com.meltadex.note.sss.splus.custom

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class BugwithPhotoViewViewPager: ViewPager {
    constructor(context: Context?): super(context)
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        try {
            return super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // swallow the error and don't intercept the event
        }
        // Reached only after the parent threw, and returning false leaves the gesture with the
        // touched child.
        return false
    }
}
