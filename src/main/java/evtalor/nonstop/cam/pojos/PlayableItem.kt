/*
 * Pairs a video file with its rotation angle; data-class equality compares both fields.
 */
package evtalor.nonstop.cam.pojos

import java.io.File

data class PlayableItem(
    val videoFile: File,
    val rotateAngle: Int
)
