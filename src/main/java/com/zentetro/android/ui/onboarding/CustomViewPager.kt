/*
 * A pager that ignores touch gestures, so its pages change only when code sets currentItem.
 * Through reflection it swaps in a scroller that runs every page change for 500 ms with a
 * decelerating curve.
 */
package com.zentetro.android.ui.onboarding

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import java.lang.reflect.Field

class CustomViewPager(context: Context, attrs: AttributeSet?): ViewPager(context, attrs) {
    init {
        // replace the pager's scroller to get a fixed scroll duration
        val scroller: Field = ViewPager::class.java.getDeclaredField("mScroller")
        scroller.isAccessible = true
        scroller.set(this, MyScroller(getContext()))
    }

    /**
     * Never intercepting leaves touches to the child views, such as the slide buttons, while the
     * pager itself cannot be swiped.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    inner class MyScroller(context: Context): Scroller(context, DecelerateInterpolator()){
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The requested duration is ignored, so every scroll lasts 500 ms.
            super.startScroll(startX, startY, dx, dy, 500)
        }
    }
}
