/*
 * Reports a merge's progress, its output path, or its failure message.
 */
package evtalor.nonstop.cam.helper

interface MergeCallback {
    fun onMergeSuccess(outputFilePath: String)
    fun onMergeFailure(errorMessage: String)
    fun onMergeProgress(progress: Float)
}
