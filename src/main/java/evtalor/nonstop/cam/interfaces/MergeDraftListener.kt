/*
 * Receives the events of a draft merge: start, float progress, cancellation, a MergingError,
 * failure returning a list of VideoJsonData, draft deletion, replenishment, and notices about GPU
 * limits or the slow algorithm.
 */
package evtalor.nonstop.cam.interfaces

import java.io.File
import evtalor.nonstop.cam.enums.MergingError
import evtalor.nonstop.cam.helper.VideoJsonData

interface MergeDraftListener {
    fun onReplenished()
    fun onError(mergingError: MergingError)
    fun draftDeletedWhileMerging()
    fun onCancelled()
    fun cannotProcessVideoFileInGPU(videoFile: File)
    fun mergingStarted()
    fun mergingProgress(progress: Float)
    fun onMergeFailed(queue: List<VideoJsonData>)
    fun usingSlowMergingAlgo()
}
