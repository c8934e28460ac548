package evtalor.nonstop.cam.helper

import android.util.Size

class SizeWrapper(
        /**
         * NOTE: For android.util.Size object, x represents width and y represents height
         */
        val x: Float, val y: Float) {

    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    constructor(size: Size) : this(size.width.toFloat(), size.height.toFloat())

    /**
     *  Output would vary based on what is more (x and y)
     */
    val ratio : Float get() = if (x > y) {
        // The result is always the shorter side over the longer one, so it is at most 1. For
        // 1920x1080 it is 0.5625.
        y / x
    } else {
        x / y
    }

    fun getXAgainstY(y: Float) : Float {
        // check which dimension is the smallest, and
        // multiply by that factor..
        return when {
            // This returns the x that keeps the aspect ratio for the given y. For 1920x1080 and
            // y=540: 540 / 0.5625 = 960. For 1080x1920 and y=960: 960 * 0.5625 = 540.
            x > this.y -> {
                (y / ratio)
            }
            else -> {
                (y * ratio)
            }
        }
    }

    fun getYAgainstX(x: Float) : Float {
        return when {
            // For 1920x1080 and x=960: 960 * 0.5625 = 540.
            this.x > y -> {
                (x * ratio)
            }
            else -> {
                (x / ratio)
            }
        }
    }

    override fun toString(): String {
        return "x: $x, y: $y"
    }
}
