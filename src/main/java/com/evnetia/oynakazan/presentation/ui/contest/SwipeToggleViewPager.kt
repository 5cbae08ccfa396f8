/*
 * Extends ViewPager with a flag that, when cleared, stops it from intercepting child touches and
 * from handling its own drags, so pages cannot be swiped.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The contest chat pager (view_pager in contest_activity): a ViewPager whose swiping can be turned
 * off, as ContestActivity does while the keyboard is open.
 */
class SwipeToggleViewPager @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var swipeEnabled = true

    /**
     * This affects touch only; setCurrentItem still changes pages while swiping is off.
     */
    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    /**
     * Returning false here lets views inside the pages receive touches while swiping is off.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        swipeEnabled && super.onInterceptTouchEvent(ev)

    /**
     * With swiping off, touches that reach the pager itself are reported as unhandled, so no drag
     * starts.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        swipeEnabled && super.onTouchEvent(ev)
}
