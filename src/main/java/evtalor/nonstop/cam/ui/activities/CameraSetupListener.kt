/*
 * Callback signalling that the camera's qualities are ready for use.
 */
package evtalor.nonstop.cam.ui.activities

interface CameraSetupListener {
    fun onQualitiesReady()
}
