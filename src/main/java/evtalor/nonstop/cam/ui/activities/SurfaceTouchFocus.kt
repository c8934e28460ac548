/*
 * Passes a touch event's view coordinates to the activity's combined camera focus and
 * focus-animation routine.
 */
package evtalor.nonstop.cam.ui.activities

import android.view.MotionEvent

internal suspend fun RecordingActivityCameraX.performTouchFocus(event: MotionEvent) {
    val x = event.x
    val y = event.y
    performCameraFocusAndFocusAnimation(x, y)
}
