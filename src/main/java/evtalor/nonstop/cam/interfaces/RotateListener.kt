/*
 * Receives rotation outcomes: Double progress, cancellation, the rotated File on success, a
 * MergingError, or a file the GPU cannot process.
 */
package evtalor.nonstop.cam.interfaces

import java.io.File
import evtalor.nonstop.cam.enums.MergingError

interface RotateListener {
    fun cancelled()
    fun onProgress(progress: Double)
    fun cannotProcessVideoFileInGPU(videoFile: File)
    fun success(rotatedVideo: File)
    fun error(mergingError: MergingError)
}
