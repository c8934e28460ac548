/*
 * Runs a camera check inside a dialog that cannot be cancelled: it records a short clip to the
 * cache directory with the back lens, then with the front lens, and then marks the app configured
 * and dismisses the dialog. showDialog inflates the preview and calls setUpCameraAndRecordVideo,
 * which waits for the camera provider, picks a quality through getCommonQuality, binds preview and
 * capture, and starts captureVideo. captureVideo's finalize callback drives everything after that:
 * it either runs setup again for the second lens or calls processVideo. Every failure clears
 * Settings.canFlipCamera and still ends through processVideo, whose dismissal reaches the caller's
 * DismissListener.
 */
package evtalor.nonstop.cam.ui.dialogs

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.ui.activities.ConfigurationActivity
import evtalor.nonstop.cam.utils.NLog

@SuppressLint("MissingInflatedId", "RestrictedApi")
class ConfigurationDialog {

    interface DismissListener {
        fun onDialogDismiss()
    }

    /**
     * Rebuilt on each setup pass; captureVideo returns at once while it is null.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null while a clip is active; captureVideo treats a non-null value as a request to stop
     * rather than start.
     */
    private var recording: Recording? = null
    /**
     * True until the first clip finalizes without error; it decides whether the next finalize
     * flips lenses or ends the flow.
     */
    private var isBackCam: Boolean = true
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * The lens the next setup pass binds; it starts at the back and is toggled once.
     */
    private var lensFacing: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private lateinit var preview: Preview
    private lateinit var cam_preview: PreviewView
    /**
     * One entry per lens that bound during probing, holding only its UHD, FHD, HD and SD
     * qualities.
     */
    private val cameraCapabilities: ArrayList<ConfigurationActivity.CameraCapability> =
        arrayListOf<ConfigurationActivity.CameraCapability>()
    private val qualitiesList = ArrayList<Quality>()
    /**
     * The quality the recorder uses. It stays null when nothing was found, and then the null
     * assertion in setup throws into its catch.
     */
    private var commonQuality: Quality? = null
    /**
     * Number of leading entries dropped from the common list before one is picked; with 1 and a
     * list of [FHD, HD], HD is chosen.
     */
    private var iteration = 0
    /**
     * Output URIs of every finalized clip, including clips that ended with an error.
     */
    private var uri = ArrayList<Uri>()
    /**
     * Cast to LifecycleOwner for every bind, so the context must implement it; otherwise the casts
     * throw inside the surrounding try blocks.
     */
    private var myContext: Context? = null
    private var dialog: Dialog? = null

    /**
     * Setup is started before the dialog is shown, but binding and recording happen later, in the
     * provider future's listener on the main executor.
     */
    fun showDialog(context: Context, listener: DismissListener) {
        myContext = context
        dialog = Dialog(context)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setCancelable(false)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.configuration_dialog_layout, null, false)
        cam_preview = view.findViewById(R.id.cam)
        isBackCam = true
        setUpCameraAndRecordVideo(context)

        dialog!!.setContentView(view)
        dialog!!.setOnDismissListener {
            listener.onDialogDismiss()
        }
        dialog!!.setCancelable(false)
        dialog!!.show()
    }

    private fun setUpCameraAndRecordVideo(context: Context) {
        NLog.log(TAG, "Configuration flow started")
        cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({

            // The future has completed when the listener runs, so get() returns without waiting; a
            // failure here falls outside the try.
            cameraProvider = cameraProviderFuture.get()
            try {
                // Probing binds each lens with no use cases, which is why everything is unbound
                // before the real bind.
                getCommonQuality(cameraProvider)

                preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(cam_preview.surfaceProvider)
                }
                val recorder = Recorder.Builder()
                    .setQualitySelector(
                        QualitySelector.from(
                            commonQuality!!
                        )
                    )
                    .build()
                NLog.log(TAG, "Recorder set with $commonQuality")
                videoCapture = VideoCapture.withOutput(recorder)

                // Clears the probe bindings and the previous lens's use cases, so only lensFacing
                // carries preview and capture.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    myContext as LifecycleOwner,
                    lensFacing,
                    preview,
                    videoCapture
                )
                captureVideo()
            } catch (exc: Exception) {
                // No quality to record with, or any binding failure, marks the flip unsupported
                // and finishes configuration.
                NLog.log(TAG, "Use case binding failed", exc)
                Settings.canFlipCamera = false
                processVideo()
            }
        }, ContextCompat.getMainExecutor(myContext!!))
    }

    /**
     * Starts a recording into a cache file that stops itself 4 s after it begins, or stops the
     * active recording if there is one.
     */
    private fun captureVideo() {

        val videoCapture = this.videoCapture ?: return

        if (recording != null) {
            // Stop the current recording session.
            recording!!.stop()
            recording = null
            return
        }

        // Millisecond precision gives each clip its own file name.
        val name =
            SimpleDateFormat(FILENAME_FORMAT, Locale.US).format(System.currentTimeMillis())
        val file = File(myContext!!.cacheDir, name)
        val outputOptions = FileOutputOptions.Builder(file).build()
        recording = videoCapture.output
            .prepareRecording(myContext!!, outputOptions)
            .apply {
                // Audio is added only when the permission is already granted; otherwise the clip
                // has no sound track.
                if (PermissionChecker.checkSelfPermission(
                        myContext!!,
                        Manifest.permission.RECORD_AUDIO
                    ) ==
                    PermissionChecker.PERMISSION_GRANTED
                ) {
                    withAudioEnabled()
                }
            }
            .start(ContextCompat.getMainExecutor(myContext!!)) { recordEvent ->
                when (recordEvent) {
                    is VideoRecordEvent.Start -> {
                        // Events arrive on the main executor, so this looper is the main one;
                        // stopping after 4000 ms produces the Finalize event.
                        Handler(Looper.myLooper()!!).postDelayed(
                            {
                                recording?.stop()
                            }, 4000
                        )
                    }
                    is VideoRecordEvent.Finalize -> {
                        val videoUri = recordEvent.outputResults.outputUri
                        Log.e("ABCDD", "finalizeVideo: $videoUri")
                        uri.add(videoUri)

                        // The first finalize (back lens) flips to the front lens and sets up
                        // again. The second one, or one with an error, ends the flow.
                        if (isBackCam && !recordEvent.hasError()) {
                            isBackCam = false
                            // Flip the camera
                            lensFacing = if (lensFacing == CameraSelector.DEFAULT_BACK_CAMERA) {
                                CameraSelector.DEFAULT_FRONT_CAMERA
                            } else {
                                CameraSelector.DEFAULT_BACK_CAMERA
                            }
                            try {
                                // The clip has already finalized; clearing the field stops the
                                // next captureVideo from treating it as active.
                                recording?.stop()
                                recording = null

                                // Rebind the camera with the flipped configuration
                                setUpCameraAndRecordVideo(myContext!!)
                            } catch (exc: Exception) {
                                NLog.log(TAG, "Use case binding failed", exc)
                                Settings.canFlipCamera = false
                                processVideo()
                            }
                        } else if (!recordEvent.hasError()) {
                            processVideo()
                        }

                        if (!recordEvent.hasError()) {
                            val msg = "Video capture succeeded: $videoUri"
                            NLog.log(TAG, msg)
                            Log.d(TAG, msg)
                        } else {
                            // Both branches above skip an errored event, so this branch alone ends
                            // the flow after a failure.
                            recording?.close()
                            recording = null
                            Settings.canFlipCamera = false
                            val msg = "Video capture ends with error: ${recordEvent.error}"
                            NLog.log(TAG, msg)

                            processVideo()
                        }
                    }
                }
            }
    }

    /**
     * For each default lens, reads its supported qualities, keeps the four standard ones, and
     * chooses one. For example, back [UHD, FHD, HD] and front [FHD, HD, SD] share {FHD, HD} in the
     * back lens's order, so FHD is chosen.
     */
    private fun getCommonQuality(cameraProvider: ProcessCameraProvider?) {
        val supportedCameras = arrayOf(
            CameraSelector.DEFAULT_BACK_CAMERA,
            CameraSelector.DEFAULT_FRONT_CAMERA
        )

        for (camera in supportedCameras) {
            try {
                if (cameraProvider != null && cameraProvider.hasCamera(camera)) {
                    val boundCamera =
                        cameraProvider.bindToLifecycle(myContext as LifecycleOwner, camera)
                    val qualities =
                        QualitySelector.getSupportedQualities(boundCamera.cameraInfo)
                    val qualityNames = listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)
                    val filteredQualities = qualities
                        .filter { quality ->
                            qualityNames.contains(quality)
                        }
                    cameraCapabilities.add(
                        ConfigurationActivity.CameraCapability(
                            camera,
                            filteredQualities
                        )
                    )
                }
            } catch (exc: java.lang.Exception) {
                // A lens that fails to bind is skipped, so the other lens's qualities alone decide
                // the result.
                Log.e("ConfigurationDialog", "Camera Face $camera is not supported")
            }
        }

        // With one lens its first quality is used. With none, commonQuality stays null, and
        // setUpCameraAndRecordVideo finishes configuration in its catch.
        if (cameraCapabilities.size == 1) {
            // If this lens reported no standard quality, first() throws, and setup's catch ends
            // the flow.
            qualitiesList.addAll(cameraCapabilities[0].qualities)
            commonQuality = qualitiesList.first()
        } else if (cameraCapabilities.isEmpty()) {

        } else {
            // Find the common qualities
            val commonQualities = findCommon(
                cameraCapabilities[0].qualities,
                cameraCapabilities[1].qualities
            )
            qualitiesList.addAll(commonQualities)

            if (iteration == 0) {

            } else if (iteration >= 1) {
                for (i in 1..iteration) {
                    qualitiesList.removeAt(0)
                }
            }

            // An empty intersection makes first() throw NoSuchElementException, which ends the
            // flow through setup's catch.
            commonQuality = qualitiesList.first()
        }
    }

    /**
     * The result follows the order of first and collapses duplicates, which is why the first
     * lens's preference decides the choice.
     */
    private fun <T> findCommon(first: List<T>, second: List<T>): Set<T> {
        val commonElements = first.toMutableSet()
        commonElements.retainAll(second.toSet())
        return commonElements
    }

    /**
     * Every path ends here. cameraProvider is already set, because each caller runs after the
     * provider listener has assigned it.
     */
    private fun processVideo() {

        // Set even when the check failed; only canFlipCamera records the failure.
        Settings.isConfigured = true
        cameraProvider.unbindAll()

        // Dismissing the dialog triggers the listener registered in showDialog.
        dialog!!.dismiss()
    }

    private val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
    private val TAG = "ConfigurationDialog"
}
