/*
 * Sorts each sensor angle into one of four DeviceOrientation buckets and hands the result to the
 * callback.
 */
package evtalor.nonstop.cam.helper

import android.content.Context
import android.view.OrientationEventListener
import evtalor.nonstop.cam.enums.DeviceOrientation

/**
 * Simple OrientationEventListener which has callback which gives useful DeviceOrientation
 */
class SimpleOrientationListener(
    context: Context,
    private val orientationChangedCallback: (orientation: DeviceOrientation) -> Unit
) : OrientationEventListener(context) {
    override fun onOrientationChanged(angle: Int) {
        // For example, 350 or 30 gives PORTRAIT_90 and 100 gives LANDSCAPE_180; 225 to 314 and the
        // unknown value -1 fall to LANDSCAPE_0.
        val orientation = when (angle) {
            in 315..359, in 0..44 -> DeviceOrientation.PORTRAIT_90
            in 45..134 -> DeviceOrientation.LANDSCAPE_180
            in 135..224 -> DeviceOrientation.PORTRAIT_270
            else -> DeviceOrientation.LANDSCAPE_0
        }
        // Fires on every reading, even when the bucket has not changed.
        orientationChangedCallback(orientation)
    }
}
