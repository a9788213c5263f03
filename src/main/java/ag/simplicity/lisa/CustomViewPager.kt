/*
 * Makes the pager as tall as its tallest child by measuring every child with an unconstrained
 * height, then handing that height to ViewPager as an exact spec. The starting value is the
 * pager's current height, so a later measure never shrinks it below that.
 */
package ag.simplicity.lisa

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.ViewPager

// Grows the pager to the height of its tallest child.
class CustomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var measureSpecHeightMax = height
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val h = view.measuredHeight
            if (h > measureSpecHeightMax) {
                measureSpecHeightMax = h
            }
        }
        // If there are no children and the height is still zero, the parent's original height spec
        // is kept.
        val finalHeightMeasureSpec =
            if (measureSpecHeightMax == 0) heightMeasureSpec else MeasureSpec.makeMeasureSpec(measureSpecHeightMax, MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec)
    }
}
