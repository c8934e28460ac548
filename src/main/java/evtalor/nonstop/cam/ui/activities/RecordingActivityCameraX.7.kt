package evtalor.nonstop.cam.ui.activities

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import evtalor.nonstop.cam.App
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityRecordingBinding
import evtalor.nonstop.cam.helper.RecordingTimer
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.getNameString

class RecordingActivityCameraX : BaseActivity() {

    private var interstitialAd: InterstitialAd? = null
    private var captureViewBinding: ActivityRecordingBinding? = null
    private var fileJustRecorded: File? = null
    private var cameraIndex: Int = 0

    private var recordingTimer: RecordingTimer? = null

    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var preview: Preview
    private lateinit var videoCapture: VideoCapture<Recorder>
    private lateinit var camera: Camera

    private var isRecordingPaused = false

    private var qualityIndex = 0
    private var currentExposureValue = 0
    private var isFrontCam: Boolean = false

    private var commonQuality: Quality? = null



    companion object {}

    enum class UiState {
        IDLE,
        RECORDING,
        FINALIZED,
        RECOVERY,
    }

    private fun getFileNameWithParent(file: File): String {
        // A file without a parent yields only its own name, so the result never starts with a
        // slash.
        return file.parentFile?.let { parent ->
            parent.name + "/" + file.name
        } ?: file.name
    }

    private fun getCameraSelector(): CameraSelector {
        return if (Settings.shouldUseFrontCamera()) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }
    }

    private var callback: OnBackPressedCallback? = null

    override fun onDestroy() {
        super.onDestroy()
        fileJustRecorded = null
        callback?.remove()
    }

    @Throws(CameraAccessException::class)
    private fun isVideoStabilizationSupported(context: Context, cameraId: String): Boolean {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val stabilizationModes =
            characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)

        // A null mode list means the camera reports no stabilization modes, treated as
        // unsupported.
        return (stabilizationModes != null
                && stabilizationModes.contains(CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON))
    }

    private interface OnCameraOpenedListener {
        fun onOpened()
    }


    

    private fun startCamera() {
        // --- Make sure a default resolution is set ---
        setUpDefaultResolutionForDeviceIfNotSet()

        // --- Select the camera ---
        camera = cameraProvider.bindToLifecycle(
            activity as LifecycleOwner,
            if (isFrontCam) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        )

        commonQuality = getQualityFromSettings()
        

        //--- Set up CameraX listeners
        cameraProviderFuture.addListener({
            // The provider is reassigned here from the completed future even though the bind above
            // already used it, so the lateinit must have been set before startCamera runs or the
            // earlier bindToLifecycle throws.
            cameraProvider = cameraProviderFuture.get()

            // --- Stabilization Support ---
            val stabilizationSupported = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Preview stabilization capabilities are only queried on API 33 and above; older
                // devices always build the preview with stabilization off.
                Preview.getPreviewCapabilities(camera.cameraInfo).isStabilizationSupported
            } else {
                false
            }


            // --- Initialize camera preview ---
            preview = Preview.Builder().setPreviewStabilizationEnabled(stabilizationSupported).build()
            preview.setSurfaceProvider(captureViewBinding?.previewView?.surfaceProvider )


            //--- QUALITY\RESOLUTION ---
            NLog.log("Camera Quality: ${commonQuality?.getNameString()}")

            // Quality is read again rather than reusing commonQuality; if settings yield null, the
            // !! on the next builder line throws inside the listener.
            val quality = getQualityFromSettings()
            log("Using recording quality: ${quality?.getNameString()}")

            // --- Initialize video capture and different recording settings ---
            val recorder = Recorder.Builder().setQualitySelector(QualitySelector.from(quality!!)).build()

            // Video stabilization is enabled only when the bound camera reports support, so
            // unsupported devices record without it instead of failing the bind.
            val videoStabilizationSupported = Recorder.getVideoCapabilities(camera.cameraInfo).isStabilizationSupported

            videoCapture = VideoCapture.Builder(recorder)
                .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
                .setVideoStabilizationEnabled(videoStabilizationSupported)
                .build()

            // --- Select the camera chosen in settings ---
            val cameraSelector = getCameraSelector()

            // unbindAll clears the camera bound earlier in startCamera, so only this selector with
            // preview and videoCapture stays active afterwards.
            try {
                // --- Clear all bound use cases before rebinding ---
                cameraProvider.unbindAll()
                
                // --- Bind use cases to lifecycle ---
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, videoCapture)
                // Exposure is reapplied after every rebind because a fresh binding does not carry
                // over the previous exposure index.
                setExposureIndex(currentExposureValue)
                

            } catch (exc: Exception) {
                log("RecordingActivityCameraX","failed on camera binding: $exc")
                // A bind failure disables camera flipping before reloading, so the reloaded screen
                // does not offer the switch that may have caused the failure.
                Settings.setCanFlipCamera(false)
                reloadActivity()

                Log.e("RecordingActivityCameraX", "Use case binding failed", exc)
            }

            //After above camera bind operation is completed, start recording if it was paused
            if (isRecordingPaused) {
                // The flag is cleared before the click so the resumed recording is not triggered a
                // second time on a later rebind.
                isRecordingPaused = false
                // Recording resumes through the button's click handler, keeping the UI and
                // recorder on the same path as a manual press.
                captureViewBinding?.recordButtonContainer?.performClick()
            }


        }, ContextCompat.getMainExecutor(this))
    }

    private fun resetUIandState(reason: String) {
        showUI(UiState.IDLE, reason)
        // Camera and quality indexes both return to the first entry whenever the UI resets to
        // idle.
        cameraIndex = 0
        qualityIndex = 0
    }


    
    private fun showUI(state: UiState, status: String = "idle") {
        when (state) {
            UiState.FINALIZED -> {
                // Finalizing stops the timer display; the other states currently leave the timer
                // untouched.
                recordingTimer?.pauseTimer(false)
                

            }

            UiState.IDLE -> {

            }

            UiState.RECORDING -> {

            }

            else -> {
                // RECOVERY is the only state reaching this branch; it is logged and ignored.
                Log.e("RecordingActivityCameraX", "Error: showUI($state) is not supported")
                return
            }
        }
    }


    private fun startMergingService() {
    }

    private fun loadInterstitialAd() {
        // At most one interstitial is held; a second load is skipped until the loaded ad is
        // dismissed.
        if (interstitialAd != null) {
            return // Exit the method if the ad is already loaded
        }
        // --- Load Ads ---
        val adId =
            if (App.isInDebugMode()) "ca-app-pub-3940256099942544/1033173712" else "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

        InterstitialAd.load(
            this, adId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    interstitialAd!!.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Dropping the reference on dismissal lets the next call load a
                                // fresh ad, since a shown interstitial cannot be shown again.
                                interstitialAd = null
                            }
                        }
                }
            })
    }

    data class CameraCapability(val camSelector: CameraSelector, val qualities: List<Quality>)

}
