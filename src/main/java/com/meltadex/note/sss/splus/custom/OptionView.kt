/*
 * A fading overlay that shows three text options and a close icon, filled from either the flash or
 * the timer text set and image. Callers call showOptionView with a type and the selected index,
 * then hideOptionView to fade it out. Each show or hide cancels any running animation before
 * starting its own 300 ms alpha fade. Taps on the three options and the close icon are passed to
 * the OnOptionClick listener, which the caller assigns.
 */
package com.meltadex.note.sss.splus.custom

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.meltadex.note.sss.splus.R
import com.meltadex.note.sss.splus.activity.FLASH_TEXT
import com.meltadex.note.sss.splus.activity.TIMER_LEFT_TEXT
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator

class OptionView : FrameLayout, View.OnClickListener {

    /**
     * Inflating with attachToRoot true returns this FrameLayout, so root is the view itself with
     * the layout added as children. The constructors trigger the first access.
     */
    val root: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.option_view_layout, this, true)
    }

    var onOptionClick: OnOptionClick? = null

    /**
     * Changes when a fade starts, not when it ends, so it can be false while the overlay is still
     * fading out.
     */
    var isShow = false
    var optionViewAnimator: ViewAnimator? = null

    constructor(context: Context?) : super(context) {
        // Returning true consumes every touch on the overlay, so taps on empty areas do not reach
        // the views behind it.
        root.setOnTouchListener { _, _ ->
            true
        }
        root.findViewById<TextView>(R.id.tv_option1).setOnClickListener(this)
        root.findViewById<TextView>(R.id.tv_option2).setOnClickListener(this)
        root.findViewById<TextView>(R.id.tv_option3).setOnClickListener(this)
        root.findViewById<ImageView>(R.id.imv_close).setOnClickListener(this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        root.setOnTouchListener { _, _ ->
            true
        }
        root.findViewById<TextView>(R.id.tv_option1).setOnClickListener(this)
        root.findViewById<TextView>(R.id.tv_option2).setOnClickListener(this)
        root.findViewById<TextView>(R.id.tv_option3).setOnClickListener(this)
        root.findViewById<ImageView>(R.id.imv_close).setOnClickListener(this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        root.setOnTouchListener { _, _ ->
            true
        }
        root.findViewById<TextView>(R.id.tv_option1).setOnClickListener(this)
        root.findViewById<TextView>(R.id.tv_option2).setOnClickListener(this)
        root.findViewById<TextView>(R.id.tv_option3).setOnClickListener(this)
        root.findViewById<ImageView>(R.id.imv_close).setOnClickListener(this)
    }

    /**
     * Records the type passed to the last showOptionView call.
     */
    var optionViewType = OPTION_VIEW_TYPE.OPTION_VIEW_FLASH

    fun updateUI() {
    }

    fun showOptionView(
        optionViewType: OPTION_VIEW_TYPE,
        currentSelectedIndex: Int
    ) {
        this.optionViewType = optionViewType
        // Cancelling first stops an unfinished fade-out from later setting visibility to GONE over
        // the new fade-in.
        optionViewAnimator?.cancel()
        when (optionViewType) {
            OPTION_VIEW_TYPE.OPTION_VIEW_FLASH -> {
                // FLASH_TEXT needs at least three entries, and TIMER_LEFT_TEXT below does too.
                root.findViewById<TextView>(R.id.tv_option1).text = FLASH_TEXT[0]
                root.findViewById<TextView>(R.id.tv_option2).text = FLASH_TEXT[1]
                root.findViewById<TextView>(R.id.tv_option3).text = FLASH_TEXT[2]
                root.findViewById<ImageView>(R.id.imv_close).setImageResource(R.drawable.cvjk)
            }
            OPTION_VIEW_TYPE.OPTION_VIEW_TIMER -> {
                root.findViewById<TextView>(R.id.tv_option1).text = TIMER_LEFT_TEXT[0]
                root.findViewById<TextView>(R.id.tv_option2).text = TIMER_LEFT_TEXT[1]
                root.findViewById<TextView>(R.id.tv_option3).text = TIMER_LEFT_TEXT[2]
                root.findViewById<ImageView>(R.id.imv_close).setImageResource(R.drawable.dfgijkewrbh)
            }
        }
        // Every option is reset to white before one is highlighted. An index outside 0..2, such as
        // -1, leaves all three white.
        root.findViewById<TextView>(R.id.tv_option1).setTextColor(Color.parseColor("#ffffff"))
        root.findViewById<TextView>(R.id.tv_option2).setTextColor(Color.parseColor("#ffffff"))
        root.findViewById<TextView>(R.id.tv_option3).setTextColor(Color.parseColor("#ffffff"))
        when (currentSelectedIndex) {
            0 -> root.findViewById<TextView>(R.id.tv_option1)
                .setTextColor(Color.parseColor("#F4440E"))
            1 -> root.findViewById<TextView>(R.id.tv_option2)
                .setTextColor(Color.parseColor("#F4440E"))
            2 -> root.findViewById<TextView>(R.id.tv_option3)
                .setTextColor(Color.parseColor("#F4440E"))
        }
        // Fades alpha from 0 to 1 and makes the view visible as the fade starts. Clearing the
        // reference on stop means a later cancel has nothing to act on.
        optionViewAnimator = ViewAnimator.animate(this).alpha(0f, 1f)
            .duration(300).onStart {
                visibility = View.VISIBLE
            }.onStop {
                optionViewAnimator = null
            }.start()
        isShow = true
    }

    fun hideOptionView() {
        optionViewAnimator?.cancel()
        isShow = false
        // Visibility becomes GONE only when the fade-out stops, so the overlay still takes touches
        // during those 300 ms.
        optionViewAnimator = ViewAnimator.animate(this).alpha(1f, 0f)
            .duration(300).onStop {
                optionViewAnimator = null
                visibility = View.GONE
            }.start()
    }

    override fun onClick(view: View?) {
        // A null view or an unknown id matches no branch and does nothing. Without a listener,
        // taps are ignored.
        when (view?.id) {
            R.id.tv_option1 -> {
                onOptionClick?.onOption1Click()
            }
            R.id.tv_option2 -> {
                onOptionClick?.onOption2Click()
            }
            R.id.tv_option3 -> {
                onOptionClick?.onOption3Click()
            }
            R.id.imv_close -> {
                onOptionClick?.onCloseClick()
            }
        }
    }

    interface OnOptionClick {
        fun onOption1Click()
        fun onOption2Click()
        fun onOption3Click()
        fun onCloseClick()
    }

    enum class OPTION_VIEW_TYPE {
        OPTION_VIEW_FLASH, OPTION_VIEW_TIMER
    }


}
