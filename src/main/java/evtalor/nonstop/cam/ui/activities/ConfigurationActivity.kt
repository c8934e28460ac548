/*
 * Runs a one-off camera setup: once the camera, audio and (on older Android) storage permissions
 * are granted, it picks a video quality that every camera found supports. It then records a short
 * clip with the back camera, rebinds to the front camera and records a second clip. Control passes
 * through provider-future callbacks and recording events on the main executor.
 * setUpCameraAndRecordVideo picks the quality and binds the use cases, captureVideo records, and
 * the Finalize event either restarts setup for the other lens or ends in processVideo. isBackCam
 * and lensFacing carry state between the two passes, and the internal fields are read and changed
 * by ProcessVideoTranscoderListener.
 */
package evtalor.nonstop.cam.ui.activities

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.camera.core.CameraInfo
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings

class ConfigurationActivity : BaseActivity() {
    private lateinit var cam_preview: PreviewView
    lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Marks the first (back camera) pass; the first error-free Finalize clears it, so the next
     * Finalize ends the flow.
     */
    var isBackCam: Boolean = true
    private var recording: Recording? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    lateinit var preview: Preview
    /**
     * Camera used for recording; it starts at the back camera and is swapped to the front one
     * before the second setup.
     */
    private var lensFacing: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * Holds one entry for each camera of the back/front pair that hasCamera reports and that binds
     * without throwing, with the back camera first when both are present.
     */
    private val cameraCapabilities = ArrayList<CameraCapability>()
    internal var isFromHomeActivity = false
    /**
     * Shared qualities still to try, after the first iteration entries are removed; commonQuality
     * is its head.
     */
    internal val qualitiesList = ArrayList<Quality>()
    internal var commonQuality: Quality? = null
    /**
     * Number of shared qualities to skip, read from the ITERATION extra;
     * ProcessVideoTranscoderListener increments it and relaunches with the new value after a
     * failed transcode.
     */
    internal var iteration: Int = 0
    /**
     * Output URI of each finalized clip in recording order, including clips that finalized with an
     * error.
     */
    private var uri = ArrayList<Uri>()


    data class CameraCapability(val camSelector: CameraSelector, val qualities: List<Quality>)

    companion object {

        private const val TAG = "ConfigurationActivity"
        // ProcessVideoTranscoderListener writes this key and IS_FROM_HOME as string literals, so
        // both sides must keep the same text for the relaunch extras to be read.
        private const val ITERATION = "ITERATION"
        // The formatted timestamp becomes the whole clip file name; no extension is appended.
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        private const val REQUEST_CODE_PERMISSIONS = 10
        private const val IS_FROM_HOME = "IS_FROM_HOME"
        private val REQUIRED_PERMISSIONS =
            mutableListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            ).apply {
                // The storage write permission is added only on API 28 and below.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration)
        cam_preview = findViewById(R.id.camPreview)
        isBackCam = true
        // Without the extra, iteration stays 0, so no shared quality is skipped.
        if (intent.hasExtra(ITERATION)) {
            iteration = intent.getIntExtra(ITERATION, 0)
        }
        isFromHomeActivity = intent.getBooleanExtra(IS_FROM_HOME, false)
        // Request camera permissions
        if (allPermissionsGranted()) {
            setUpCameraAndRecordVideo()
        } else {
            // Setup then continues from onRequestPermissionsResult, or the activity finishes if
            // permission is denied.
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
            )
        }
    }


    private fun setUpCameraAndRecordVideo() {
        log(TAG, "Configuration flow started")
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider is ready; the front-camera pass
        // calls this method again, which creates a new future and adds a new listener.
        cameraProviderFuture.addListener(Runnable {
            cameraProvider = cameraProviderFuture.get()
            try {
                // Fills qualitiesList and commonQuality; anything it throws, such as first() on an
                // empty list, lands in the catch below.
                getCommonQuality(cameraProvider)

                preview = Preview.Builder().build()
                preview.setSurfaceProvider(cam_preview.surfaceProvider)
                // The recorder is limited to the single chosen quality, so both clips use it.
                videoCapture = VideoCapture.withOutput(
                    Recorder.Builder()
                        .setQualitySelector(
                            QualitySelector.from(
                                commonQuality!!
                            )
                        ).build()
                )
                log(TAG, "Recorder set with $commonQuality")
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()
                // Bind use cases to camera
                cameraProvider.bindToLifecycle(
                    this, lensFacing, preview, videoCapture
                )
                // Recording starts right after binding; the Start event handler stops it after a
                // delay.
                captureVideo()
            } catch (exc: Exception) {
                log(TAG, "Use case binding failed", exc)
                // If no shared quality is left or binding fails, configuration still finishes.
                // Flipping the camera is then turned off instead of retried.
                Settings.canFlipCamera = false
                processVideo()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun getCommonQuality(cameraProvider: ProcessCameraProvider?) {
        // Read afresh on each setup, so the second camera gets the quality the first one had.
        cameraCapabilities.clear()
        qualitiesList.clear()
        // Open each camera to get its supported qualities
        for (cam in arrayOf(
            CameraSelector.DEFAULT_BACK_CAMERA,
            CameraSelector.DEFAULT_FRONT_CAMERA
        )) {
            try {
                if (cameraProvider != null) {
                    if (cameraProvider.hasCamera(cam)) {
                        // Binding a camera with no use cases only to read its CameraInfo leaves it
                        // bound; setUpCameraAndRecordVideo calls unbindAll before binding the real
                        // use cases.
                        val cameraInfo: CameraInfo = cameraProvider.bindToLifecycle(
                            this, cam
                        ).cameraInfo
                        val qualities =
                            QualitySelector.getSupportedQualities(cameraInfo).toMutableList()
                        // Keep only UHD, FHD, HD and SD
                        val filteredQualities = mutableListOf<Quality>()
                        // The filter keeps the order that getSupportedQualities reports.
                        for (quality in qualities) {
                            if (quality in listOf(
                                    Quality.UHD, Quality.FHD, Quality.HD, Quality.SD
                                )
                            ) {
                                filteredQualities.add(quality)
                            }
                        }


                        // A camera with no quality left after filtering is still added, with an
                        // empty list.
                        cameraCapabilities.add(CameraCapability(cam, filteredQualities))
                    }
                }
            } catch (e: Exception) {
                // A camera that throws here is left out, so the later branches treat the device as
                // having one camera fewer.
                Log.e(TAG, "Camera Face $cam is not supported")
            }
        }
        // Pick the first quality shared by the available cameras, skipping the ones already tried
        if (cameraCapabilities.size == 1) {
            // In this single-camera branch, iteration is not applied.
            qualitiesList.addAll(cameraCapabilities[0].qualities)
            commonQuality = qualitiesList.first()
        } else if (cameraCapabilities.isNotEmpty()) {
            // Example: back [UHD, FHD, HD, SD] and front [FHD, HD, SD] give [FHD, HD, SD] in the
            // back camera's order; with iteration 1, FHD is removed and HD is chosen.
            val commonQualities = findCommon(
                cameraCapabilities[0].qualities, cameraCapabilities[1].qualities
            )

            qualitiesList.addAll(commonQualities)
            if (iteration != 0) {
                // removeAt(0) throws IndexOutOfBoundsException once iteration exceeds the number
                // of shared qualities, which also ends in the setup catch.
                for (i in 1..iteration) {
                    qualitiesList.removeAt(0)
                }
            }

            // first() throws when the cameras share no quality or all of them have been skipped.
            // With no capability at all, commonQuality stays null and the !! in
            // setUpCameraAndRecordVideo throws; both end in its catch, which finishes.
            commonQuality = qualitiesList.first()
        }
    }

    // Helper function to find common elements in two lists
    private fun <T> findCommon(list1: List<T>, list2: List<T>): MutableSet<T> {
        // toMutableSet keeps list1's order, so the result follows the first camera's order, and
        // duplicates collapse into one entry.
        val result = list1.toMutableSet()
        result.retainAll(list2.toSet())
        return result
    }

    private fun createTemporaryFileInAppDirectory(): File? {
        try {
            val fileName = UUID.randomUUID().toString() + ".mp4"
            // Builds a path under cacheDir with a random name; constructing a File writes nothing
            // to disk.
            return File(cacheDir, fileName)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    private fun captureVideo() {
        // Returns without recording if setup has not produced a VideoCapture.
        val videoCapture = this.videoCapture ?: return

        val curRecording = recording
        // A call made while a recording is active stops it instead of starting another clip.
        if (curRecording != null) {
            // Stop the current recording session.
            curRecording.stop()
            recording = null
            return
        }

        val name = SimpleDateFormat(FILENAME_FORMAT, Locale.US).format(System.currentTimeMillis())
        val file = File(cacheDir, name)
        val outputOptions = FileOutputOptions.Builder(file).build()

        val pendingRecording = videoCapture.output
            .prepareRecording(this, outputOptions)

        // Audio is enabled only when RECORD_AUDIO is granted; otherwise the clip is silent.
        if (PermissionChecker.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) ==
            PermissionChecker.PERMISSION_GRANTED)
        {
            pendingRecording.withAudioEnabled()
        }

        // Events arrive on the main executor; the Start and Finalize branches drive the rest of
        // the flow, and every other event is ignored.
        this.recording = pendingRecording
            .start(ContextCompat.getMainExecutor(this)) { recordEvent ->
                when(recordEvent) {
                    is VideoRecordEvent.Start -> {

                        // Record a short clip only
                        Handler(Looper.myLooper()!!).postDelayed({

                            // Stops whichever recording is current 4000 ms after Start; if it has
                            // already been cleared, nothing happens.
                            this.recording?.stop()
                        }, 4000)

                    }
                    is VideoRecordEvent.Finalize -> {
                        Log.e("ABCDD", "finalizeVideo: " + recordEvent.outputResults.outputUri )

                        // The URI is stored before the error check, so failed clips are listed
                        // too.
                        uri.add(recordEvent.outputResults.outputUri);
                        // isBackCam is cleared before rebinding, so the second Finalize takes the
                        // else branch and the flow ends after two clips. A clip with an error
                        // ends the flow in the error branch below instead.
                        if (isBackCam && !recordEvent.hasError()) {
                            isBackCam = false
                            // Switch to the other camera
                            lensFacing = if (lensFacing == CameraSelector.DEFAULT_BACK_CAMERA) {
                                CameraSelector.DEFAULT_FRONT_CAMERA
                            } else {
                                CameraSelector.DEFAULT_BACK_CAMERA
                            }

                            try {

                                // Clearing the reference lets the next captureVideo start a new
                                // clip instead of taking its stop branch.
                                if (this.recording != null) {
                                    // Stop the current recording session.
                                    this.recording!!.stop()
                                    this.recording = null
                                }

                                // This rebinds through a new provider listener with lensFacing
                                // flipped. getCommonQuality runs again from empty lists and picks
                                // the same quality.
                                setUpCameraAndRecordVideo()


                            } catch (exc: Exception) {
                                log(TAG, "Use case binding failed", exc)
                                Settings.canFlipCamera = false
                                processVideo()
                            }


                        } else if (!recordEvent.hasError()) {
                            // The second clip finalized without error, so the flow is marked
                            // configured and the activity finishes.
                            processVideo()

                        }

                        // This check runs after the branches above, so success is logged after a
                        // new setup or processVideo has already been requested for the same event.
                        if(!recordEvent.hasError()) {
                            val msg = "Video capture succeeded: " +
                                    "${recordEvent.outputResults.outputUri}"
                            log(TAG, msg)
                            Log.d(TAG, msg)
                        } else {
                            // Any clip that finalizes with an error turns off camera flipping and
                            // still finishes through processVideo with RESULT_OK.
                            this.recording?.close()
                            this.recording = null
                            Settings.canFlipCamera = false
                            log(TAG, "Video capture ends with error: ${recordEvent.error}")
                            processVideo()
                        }
                    }
                    else -> {}
                }
            }
    }

    private fun processVideo() {
        // Every end of the recording flow goes through here, so Settings.isConfigured becomes true
        // even when flipping was turned off; cameraProvider is assigned before any caller's try
        // block runs.
        Settings.isConfigured = true
        cameraProvider.unbindAll()
        setResult(Activity.RESULT_OK)

        finish()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial shows a toast and finishes without setting a result, leaving Settings
        // untouched.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                // Start the camera
                setUpCameraAndRecordVideo()
            } else {
                Toast.makeText(
                    this, "Permissions not granted by the user.", Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    /**
     * Every entry must be granted, so on API 28 and below a denied storage permission also blocks
     * setup.
     */
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onDestroy() {
        super.onDestroy()
        // The provider is never assigned when permissions were denied, so the lateinit is checked
        // first.
        if (::cameraProvider.isInitialized) {
            cameraProvider.unbindAll()
        }
    }
}
