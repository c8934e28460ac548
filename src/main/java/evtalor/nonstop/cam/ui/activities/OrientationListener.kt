/*
 * Turns the sensor angle into a Surface rotation constant and stores it on the activity; unknown
 * readings leave it unchanged.
 */
package evtalor.nonstop.cam.ui.activities

import android.view.OrientationEventListener
import android.view.Surface

class OrientationListener(private val activity: RecordingActivityCameraX) :
    OrientationEventListener(activity) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // Each quadrant centres on a right angle and maps inversely: a reading of 100 falls in
        // 45..134 and gives ROTATION_270, while 315..359 and 0..44 give ROTATION_0.
        val rotation = when (orientation) {
            in 45..134 -> {
                Surface.ROTATION_270
            }
            in 135..224 -> {
                Surface.ROTATION_180
            }
            in 225..314 -> {
                Surface.ROTATION_90
            }
            else -> {
                Surface.ROTATION_0
            }
        }
        activity.rotation = rotation
    }
}
