// Stand-in for com.github.vivchar.viewpagerindicator.ViewPagerIndicator (library not served): a view
// that draws one dot per page of the ViewPager given to setupWithViewPager, the current page's dot
// white and the others grey, redrawn as the page changes.
package com.github.vivchar.viewpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class ViewPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val radius = 4 * resources.displayMetrics.density
    private val gap = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var viewPager: ViewPager? = null

    fun setupWithViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                invalidate()
            }
        })
        requestLayout()
        invalidate()
    }

    private fun pageCount() = viewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = pageCount()
        val width = if (count == 0) 0f else count * 2 * radius + (count - 1) * gap
        setMeasuredDimension(
            resolveSize((width + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((2 * radius + paddingTop + paddingBottom).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount()
        if (count == 0) return
        val current = viewPager?.currentItem ?: 0
        val rowWidth = count * 2 * radius + (count - 1) * gap
        var x = paddingLeft + (width - paddingLeft - paddingRight - rowWidth) / 2 + radius
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            paint.color = if (i == current) Color.WHITE else Color.GRAY
            canvas.drawCircle(x, y, radius, paint)
            x += 2 * radius + gap
        }
    }
}
