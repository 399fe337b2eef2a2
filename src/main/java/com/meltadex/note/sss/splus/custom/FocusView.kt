/*
 * A FrameLayout overlay that turns touches on the camera preview into callbacks on swipeListener:
 * taps become a focus rect and a wider metering rect, horizontal flings become left or right
 * swipes, and pinches become a zoom step. The camera side reports focus progress through
 * onAutoFocusBegin and onAutoFocusComplete, which set and clear currentFocusRect. While that rect
 * is set it is drawn, and new taps and manualMiddleFocus do nothing. cameraLoader must be assigned
 * before the first pinch, because the zoom limit is read from its camera. An optional
 * rule-of-thirds grid is drawn on top.
 */
package com.meltadex.note.sss.splus.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout

import com.meltadex.note.sss.splus.activity.MainActivity
import com.meltadex.note.sss.splus.ultils.Ultility

import kotlin.properties.Delegates

class FocusView: FrameLayout {
    interface SwipeListener {
        fun onSwipeLeft()
        fun onSwipeRight()
        fun onScale(zoomLevel: Int)
        fun onManualFocus(localFocusRect: Rect, localMeteringRect: Rect)
    }

    /**
     * Every constructor applies the same paint setup and touch listener, and setWillNotDraw(false)
     * is needed because a FrameLayout otherwise skips onDraw, so no focus box or grid would
     * appear.
     */
    constructor(context: Context?) : super(context) {
        focusPaint.color = Color.parseColor("#f4440e")
        focusPaint.strokeWidth = Ultility.dpToPx(getContext(), 1).toFloat()
        focusPaint.isAntiAlias = true
        focusPaint.style = Paint.Style.STROKE
        gridPaint.color = Color.parseColor("#dfdfdf")
        gridPaint.strokeWidth = Ultility.dpToPx(getContext(), 1).toFloat()
        gridPaint.isAntiAlias = true
        gridPaint.style = Paint.Style.STROKE
        setOnTouchListener(OnSwipeTouchListener(context))
        setWillNotDraw(false)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        focusPaint.color = Color.parseColor("#f4440e")
        focusPaint.strokeWidth = Ultility.dpToPx(getContext(), 1).toFloat()
        focusPaint.isAntiAlias = true
        focusPaint.style = Paint.Style.STROKE
        gridPaint.color = Color.parseColor("#dfdfdf")
        gridPaint.strokeWidth = Ultility.dpToPx(getContext(), 1).toFloat()
        gridPaint.isAntiAlias = true
        gridPaint.style = Paint.Style.STROKE
        setOnTouchListener(OnSwipeTouchListener(context))
        setWillNotDraw(false)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        focusPaint.color = Color.parseColor("#f4440e")
        focusPaint.strokeWidth = Ultility.dpToPx(getContext(), 1).toFloat()
        focusPaint.isAntiAlias = true
        focusPaint.style = Paint.Style.STROKE
        gridPaint.color = Color.parseColor("#dfdfdf")
        gridPaint.strokeWidth = Ultility.dpToPx(getContext(), 1).toFloat()
        gridPaint.isAntiAlias = true
        gridPaint.style = Paint.Style.STROKE
        setOnTouchListener(OnSwipeTouchListener(context))
        setWillNotDraw(false)
    }

    /**
     * Read only when a pinch is scaled, so a pinch before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cameraLoader: MainActivity.CameraLoader
    var swipeListener: SwipeListener? = null
    /**
     * Non-null while an autofocus reported by the camera side is running.
     */
    var currentFocusRect: Rect? = null
    /**
     * Pinch scale accumulated across gestures, kept between 1 and maxZoom / 10 + 1 by
     * ScaleListener.
     */
    var mScaleFactor = 1f
    var focusPaint = Paint()
    /**
     * Setting it, to any value, redraws the view so the grid appears or disappears at once.
     */
    var shouldDrawGridView by Delegates.observable(false,{ _, _, _ ->
        invalidate()
    })
    var gridPaint = Paint()


    /**
     * max is tested first, so if max falls below min, which happens when the view is smaller than
     * the area, values above max return that smaller max.
     */
    private fun clamp(x: Int, min: Int, max: Int): Int {
        when {
            x > max -> {
                return max
            }
            x < min -> {
                return min
            }
            else -> {
                return x
            }
        }
    }
    /**
     * Builds a square of 72dp times coefficient centred on the touch and shifts it to stay inside
     * the view, then maps it through the view's own transform. Example: at 3x density areaSize is
     * 216, and a tap at x = 50 gives 50 - 108 = -58, clamped to left 0 and right 216.
     */
    private fun calculateTapArea(x: Float, y: Float, coefficient: Float): Rect {
        val focusAreaSize = Ultility.dpToPx(getContext(), 72) * coefficient
        val areaSize = focusAreaSize.toInt()
        val left = clamp(x.toInt() - areaSize / 2, 0, getWidth() - areaSize)
        val top = clamp(y.toInt() - areaSize/2, 0, getHeight() - areaSize)
        val rect = RectF(left.toFloat(), top.toFloat(), (left + areaSize).toFloat(), (top + areaSize).toFloat())
        getMatrix().mapRect(rect)
        return Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom))
    }

    /**
     * Focuses on the view centre exactly as a tap there would, with the same 1.5x metering square.
     */
    fun manualMiddleFocus() {
        if (currentFocusRect == null) {
           val lFocusRect = calculateTapArea(width / 2f, height / 2f, 1f)
           val lMeteringRect = calculateTapArea(width / 2f, height / 2f, 1.5f)
            swipeListener?.onManualFocus(lFocusRect, lMeteringRect)
        }
    }

    fun onAutoFocusBegin(focusRect: Rect) {
        currentFocusRect = focusRect
        invalidate()
    }

    fun onAutoFocusComplete() {
        currentFocusRect = null
        invalidate()
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (currentFocusRect != null)  {
            canvas?.drawRect(currentFocusRect, focusPaint)
        }

        // rule-of-thirds grid
        if (shouldDrawGridView && width != 0 && height != 0) {
            canvas?.drawLine(width / 3f, 0f, width / 3f, height.toFloat(), gridPaint)
            canvas?.drawLine(width * 2 / 3f, 0f, width * 2/3f, height.toFloat(), gridPaint)
            canvas?.drawLine(0f, height / 3f, width.toFloat(), height/3f, gridPaint)
            canvas?.drawLine(0f, height * 2/ 3f, width.toFloat(), height * 2/ 3f, gridPaint)
        }
    }


    inner class OnSwipeTouchListener(ctx: Context?) : View.OnTouchListener {

        private val gestureDetector: GestureDetector
        private val mScaleDetector: ScaleGestureDetector

        fun onSwipeLeft() {
            swipeListener?.onSwipeLeft()
        }

        fun onSwipeRight() {
            swipeListener?.onSwipeRight()
        }

        fun onSwipeTop() {
        }

        fun onSwipeBottom() {
        }

        init {
            gestureDetector = GestureDetector(ctx, GestureListener())
            mScaleDetector = ScaleGestureDetector(ctx, ScaleListener())
        }

        /**
         * Every event goes to both detectors, and returning true keeps the move and up events of
         * the gesture coming to this listener.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(event)
            mScaleDetector.onTouchEvent(event)
            return true
        }

        inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

            private val SWIPE_THRESHOLD = 100
            private val SWIPE_VELOCITY_THRESHOLD = 100

            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            /**
             * Uses a 1x square for focus and a 1.5x square for metering, both centred on the tap.
             */
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (currentFocusRect == null) {
                    val lFocusRect = calculateTapArea(e.x, e.y, 1f)
                    val lMeteringRect = calculateTapArea(e.x, e.y, 1.5f)
                    swipeListener?.onManualFocus(lFocusRect, lMeteringRect)
                }
                return true
            }
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                var result = false
                // The down event is null when this detector never saw the gesture start.
                if (e1 == null) return result
                try {
                    val diffY = e2.y - e1.y
                    val diffX = e2.x - e1.x
                    // The larger axis decides the direction, and a swipe also needs more than 100
                    // px of travel and more than 100 px/s. Example: diffX = -150, diffY = 40 and
                    // velocityX = -800 gives onSwipeLeft.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                onSwipeRight()
                            } else {
                                onSwipeLeft()
                            }
                            result = true
                        }
                    } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom()
                        } else {
                            onSwipeTop()
                        }
                        result = true
                    }
                } catch (exception: Exception) {
                    // Any exception is printed and the fling is reported as not handled.
                    exception.printStackTrace()
                }

                return result
            }
        }
    }
    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Multiplying builds up the scale over the whole gesture and across earlier gestures.
            mScaleFactor *= detector.scaleFactor
            // The upper bound maps the camera's maxZoom into scale units. Example: maxZoom 30 caps
            // the factor at 4. The `!!` throws if the loader has no camera instance.
            mScaleFactor = Math.max(
                1f,
                Math.min(mScaleFactor, cameraLoader.mCameraInstance!!.parameters.maxZoom / 10f + 1f)
            )
            // This inverts the bound above, so a factor of 1 gives 0 and a factor of 4 gives 30.
            // Each 0.1 of scale is one zoom step, with the fraction dropped.
            val zoomValue = ((mScaleFactor - 1)*10).toInt()
            swipeListener?.onScale(zoomValue)
            return true
        }
    }

}
