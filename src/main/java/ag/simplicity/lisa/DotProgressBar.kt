package ag.simplicity.lisa

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

/**
 * Progress indicator: a row of dots in the accent colour, one after the other drawn large, while
 * the view is shown.
 */
class DotProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((DOT_COUNT * 16 * density).toInt(), widthMeasureSpec),
            resolveSize((16 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // each dot gets a cell of the width; the active one fills its cell, the others are smaller
        val cellWidth = width.toFloat() / DOT_COUNT
        val maxRadius = minOf(cellWidth, height.toFloat()) / 2 * 0.8f
        val activeDot = ((SystemClock.uptimeMillis() / STEP_MILLIS) % DOT_COUNT).toInt()
        for (i in 0 until DOT_COUNT) {
            val radius = if (i == activeDot) maxRadius else maxRadius * 0.6f
            canvas.drawCircle(cellWidth * i + cellWidth / 2, height / 2f, radius, paint)
        }
        // the next step is drawn only while the view is on screen
        if (isShown) {
            postInvalidateDelayed(STEP_MILLIS)
        }
    }

    companion object {
        private const val DOT_COUNT = 3
        private const val STEP_MILLIS = 300L
    }
}
