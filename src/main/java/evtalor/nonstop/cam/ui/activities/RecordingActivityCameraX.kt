package evtalor.nonstop.cam.ui.activities

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityRecordingBinding
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.RecordingTimer
import evtalor.nonstop.cam.utils.NLog

class RecordingActivityCameraX : BaseActivity() {
    //region Constants
    companion object {
        const val RET_IS_VIDEO_RECORDED: String = "RET_IS_VIDEO_RECORDED"
        const val RET_SHOW_AUTO_SAVED_MESSAGE: String = "RET_SHOW_AUTO_SAVED_MESSAGE"
        const val DRAFT_DIRECTORY: String = "DRAFT_DIRECTORY"
        const val IS_RECORDING_PAUSED: String = "IS_RECORDING_PAUSED"
        const val DEFAULT_QUALITY_IDX: Int = 0
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        /**
         * This is the free-space threshold in megabytes that must be available before recording is
         * allowed.
         */
        private const val MIN_DISK_SPACE_REQUIRED_FOR_RECORDING_IN_MB = 800.0
        /**
         * This is how many milliseconds to wait for a Start event before the start is treated as
         * failed.
         */
        private const val START_WATCHDOG_TIMEOUT_MS: Long = 3000
        const val IS_RESUMED: String = "IS_RESUMED"
        const val TAG = "RecordingActivityCameraX"
    }
    //endregion

    private var captureViewBinding: ActivityRecordingBinding? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private lateinit var camera: Camera

    //region Recording variables
    private var currentRecording: Recording? = null
    private var isRecording = false
    private var isRecordingPaused = false
    private var isResumed = false
    private lateinit var recordingTimer: RecordingTimer
    private var recordingState: VideoRecordEvent? = null
    private var hasUserPressedBack = false
    private var skipNextOnPause = false

    //endregion
    var isAboutToShowInterstitialAd = false
    //region Widget variables
    private var isZoomingIn = false
    var zoom: Int = 0
    private var isSliderMoving: Boolean = false

    var isFrontCam = false
    private var enumerationDeferred: Deferred<Unit>? = null
    var draftJsonManager: DraftJsonManager? = null
    private var draftDir: DraftDir? = null
    private lateinit var preview: Preview
    private var isVideoRecorded = false
    private var fileJustRecorded: File? = null
    private var makeFocusScheduledFuture: ScheduledFuture<*>? = null
    private var reduceAlphaScheduleFeatured: ScheduledFuture<*>? = null
    private val startAlpha = 1.0f
    private val endAlpha = 0.5f
    private var qualityIndex = DEFAULT_QUALITY_IDX
    private lateinit var audioManager: AudioManager


    private var currentExposureValue: Int = 0
    private var exposureAvailable = false

    private var alphaAnimation = ValueAnimator()
    private var scaleDownAnimator = ValueAnimator()
    private var numberOfTimesPressed = 0
    private var hasRecordingStarted = false
    private var pendingStop = false
    private var isWaitingForStart = false
    /**
     * Each scheduler is a single thread, so its scheduled tasks run one at a time, in order.
     */
    private val reduceAlphaScheduler = Executors.newSingleThreadScheduledExecutor()
    private val makeFocusImageHideScheduler = Executors.newSingleThreadScheduledExecutor()

    /**
     * Int.MIN_VALUE is a marker meaning no audio mode has been stored yet, because it is never a
     * real AudioManager mode.
     */
    private var workingAudioMode: Int = Int.MIN_VALUE
    //endregion

    //region Misc variables
    private var commonQuality: Quality? = null
    var isAbortingRecording = false
    private var isVideoSavedAndReadyToStartNextVideo = true
    private var callback: OnBackPressedCallback? = null
    var interstitialAd: InterstitialAd? = null
    //endregion

    //region Lateinit / Lazy variables
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var cameraProvider: ProcessCameraProvider
    private val cameraCapabilities = mutableListOf<CameraCapability>()

    private var audioEnabled = true

    /**
     * The executor is resolved lazily, so that activity is available by the time it is first used.
     */
    private val mainThreadExecutor: Executor by lazy { ContextCompat.getMainExecutor(activity) }

    private val startWatchdogHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * This runs on the main looper if no Start event arrives in time. The Start and Finalize
     * branches of captureListener cancel it.
     */
    private val startWatchdogRunnable = Runnable {
        log("Recording start watchdog triggered")
        handleRecordingStartFailure("watchdog-timeout")
    }
    //endregion

    //region camera and control settings
    var cameraIndex = 0
    private val orientationEventListener: RecordingOrientationListener by lazy {
        RecordingOrientationListener(this)
    }
    var rotation: Int? = null
    private var userWentToExportScreen = false
    //endregion

    override fun onStart() {
        super.onStart()
        orientationEventListener.enable()
        log("I am inside RecordingActivityCameraX")
    }

    override fun onStop() {
        super.onStop()
        orientationEventListener.disable()
    }

    // Uses the exposure icon as the exposure slider's thumb
    private fun setResizedThumb() {
        ContextCompat.getDrawable(this, R.drawable.ic_exposure)?.let { thumbDrawable ->
            captureViewBinding?.exposureSlider?.setCustomThumbDrawable(thumbDrawable)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureViewBinding = ActivityRecordingBinding.inflate(layoutInflater)
        setContentView(captureViewBinding?.root)
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // isResumed keeps its default of false when the extra is missing.
        if (intent.hasExtra(IS_RESUMED)) isResumed = intent.getBooleanExtra(IS_RESUMED, false)

        draftDir = intent.getParcelableExtra<DraftDir>(DRAFT_DIRECTORY)
        isRecordingPaused = intent.getBooleanExtra(IS_RECORDING_PAUSED, false)

        isFrontCam = Settings.shouldUseFrontCamera()


        lifecycleScope.launch {
            cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
            // get() blocks until the provider future completes. This runs inside a lifecycleScope
            // coroutine, so it can hold up the dispatcher until the camera provider is ready.
            cameraProvider = cameraProviderFuture.get()
            // Earlier bindings are dropped so that each selector below can be bound on its own
            // during enumeration.
            cameraProvider.unbindAll()
            var info: CameraInfo
            val cameraSelectors = arrayOf(
                CameraSelector.DEFAULT_BACK_CAMERA,
                CameraSelector.DEFAULT_FRONT_CAMERA
            )
            // Each camera is bound briefly only to read its CameraInfo. A selector that fails to
            // bind is logged and skipped, so a device with a single camera still gets through the
            // loop.
            for (selector in cameraSelectors) {
                try {
                    if (cameraProvider.hasCamera(selector)) {
                        camera = cameraProvider.bindToLifecycle(activity, selector)
                        info = camera.cameraInfo
                        // The filtered quality list is not kept, so this step only checks that the
                        // qualities can be queried for each camera.
                        QualitySelector.getSupportedQualities(info)
                            .filter {
                                it in listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)
                            }
                    }
                } catch (e: Exception) {
                    log("Exception Camera Face $selector is not supported")
                }
            }
            // If enumerationDeferred was never assigned, it is null and this returns at once.
            enumerationDeferred?.await()
            // Setup follows enumeration because it relies on the camera and cameraProvider bound
            // above.
            setupCamera()
            startCamera()
            setExportViewListener()
            setZoomView()
            setMicIcon(Settings.shouldMuteRecording())
            setMuteListener()
            setFlipCameraListener()
            setFlashListener()
            setRecordButtonListener()
            setRecorderTimer()
            setFlashIcon()
            setInitialFlashLightConditions()
            setDrafts()
            setSurfaceTouchListener()
            setBackButtonListener()
            getExposureRange()
            setResizedThumb()
        }

        captureViewBinding?.relativeLayout?.let { relativeLayout ->
            ViewCompat.setOnApplyWindowInsetsListener(relativeLayout) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

                // Apply the insets as a margin to the relativeLayout
                (relativeLayout.layoutParams as ConstraintLayout.LayoutParams).topMargin = systemBars.top

                // Return the insets
                insets
            }
        }

        captureViewBinding?.bottomLayout?.let { bottomLayout ->
            ViewCompat.setOnApplyWindowInsetsListener(bottomLayout) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

                // Apply the insets as a margin to the bottomLayout
                (bottomLayout.layoutParams as LinearLayout.LayoutParams).bottomMargin = systemBars.bottom

                // Return the insets
                insets
            }
        }

        callback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    NLog.log("onBackPressed")
                    hasUserPressedBack = true
                    // While a recording is active, back press stops the recording instead of
                    // finishing straight away. finish() is called directly only when no Recording
                    // object exists.
                    if (isRecording) {
                        if (currentRecording != null) {
                            safeStopRecording("onBackPressed")
                        } else {
                            finish()
                        }
                    } else {
                        val intent = Intent().apply {
                            // isRecording is false on this branch, so both extras follow
                            // isRecordingPaused alone.
                            putExtra(RET_IS_VIDEO_RECORDED, isRecording || isRecordingPaused)
                            putExtra(
                                RET_SHOW_AUTO_SAVED_MESSAGE,
                                isRecording || isRecordingPaused
                            )
                        }
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            }

        // The callback is registered with this activity as owner, so it is removed automatically
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(/* owner = */ this, /* onBackPressedCallback = */ callback!!)
    }

    /**
     * This maps requestedOrientation to a Surface rotation. Landscape gives 0, portrait gives 270,
     * user gives 180, and any other value gives 90. The context argument is not read.
     */
    private fun getScreenOrientation(context: Context): Int {
        return when (requestedOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                Surface.ROTATION_0
            }

            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                Surface.ROTATION_270
            }

            ActivityInfo.SCREEN_ORIENTATION_USER -> {
                Surface.ROTATION_180
            }

            else -> {
                Surface.ROTATION_90
            }
        }
    }

    private inner class RecordingOrientationListener(context: Context?) :
        OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            // Any sensor orientation callback clears userWentToExportScreen, even when the
            // rotation has not changed.
            userWentToExportScreen = false
            // Work is skipped while the mapped rotation is unchanged. The check uses
            // requestedOrientation, not the sensor angle that is passed in.
            if (getScreenOrientation(applicationContext) == rotation) return
            rotation = getScreenOrientation(applicationContext)
            // The preview is rotated only while a recording is in progress and the rotation is not
            // Settings.PORTRAIT.
            currentRecording?.let {
                if (rotation != Settings.PORTRAIT) {
                    captureViewBinding?.surfaceView?.rotation = 90F
                }
            }
        }
    }

    /**
     * Non-Status events are kept in recordingState, so it always holds the last lifecycle event
     * (Start, Pause, Finalize and so on) and never a periodic Status update.
     */
    private val captureListener = Consumer<VideoRecordEvent> { event ->
        if (event !is VideoRecordEvent.Status) {
            recordingState = event
        }
        when (event) {
            is VideoRecordEvent.Start -> {
                log("VideoRecordEvent.Start received. pendingStop=$pendingStop")
                hasRecordingStarted = true
                isWaitingForStart = false
                cancelRecordingStartWatchdog()
                // A stop requested before the Start event was deferred through pendingStop. It is
                // honoured here once the recording really exists, so that the stop is not lost.
                if (pendingStop) {
                    pendingStop = false
                    log("Honouring pending stop after start event")
                    try {
                        currentRecording?.stop()
                    } catch (e: Exception) {
                        log(TAG, "Error while stopping pending recording", e)
                    }
                }
            }

            is VideoRecordEvent.Finalize -> {
                log(
                    "VideoRecordEvent.Finalize received. hasError=${event.hasError()} output=${event.outputResults.outputUri}"
                )
                Log.e("Event Status", event.toString())
                try {
                    if (event.hasError()) {
                        NLog.log("Finalize had error: error=${event.error} cause=${event.cause?.message}")
                    }
                } catch (e: Exception) {
                    log(TAG, "Error while handling finalize event", e)
                }
                // All start-tracking flags are cleared and the watchdog is cancelled before
                // finalizing, so that a late watchdog cannot report a start failure for a
                // recording that has already ended.
                hasRecordingStarted = false
                pendingStop = false
                isWaitingForStart = false
                cancelRecordingStartWatchdog()
                val outputUri = event.outputResults.outputUri
                finalizeVideo(outputUri)
            }
            else -> {
                // Do nothing
            }
        }
    }
}
