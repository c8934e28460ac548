/*
 * Receives a transcoder's Double progress, its thrown errors, failure and completion.
 */
package evtalor.nonstop.cam.interfaces

interface NTranscoderListener {
    fun onTranscodeProgress(progress: Double)
    fun onTranscoderError(exception: Throwable)
    fun onTranscoderFailed()
    fun onTranscoderCompleted()
}
