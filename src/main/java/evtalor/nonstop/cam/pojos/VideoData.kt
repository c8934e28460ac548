/*
 * Bundles a video file with its duration, rotation angle and back-camera flag.
 */
package evtalor.nonstop.cam.pojos

import java.io.File
import evtalor.nonstop.cam.utils.withParentName

class VideoData(
    val videoFile: File,
    val duration: Long,
    val rotateAngle: Int,
    val withBackCam: Boolean
) {
    /**
     * Shows only the file through withParentName, leaving out the other fields.
     */
    override fun toString(): String {
        return videoFile.withParentName()
    }
}
