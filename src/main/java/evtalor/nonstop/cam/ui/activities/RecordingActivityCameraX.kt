/*
 * Records a draft as a series of MP4 chunk files in a draft directory with CameraX. The list of
 * chunks, their total duration and the first chunk's orientation are kept in a JSON file handled
 * by DraftJsonManager. onCreate obtains the ProcessCameraProvider and startCamera binds a Preview
 * and a VideoCapture; the record button then alternates between startRecordingCameraX and
 * safeStopRecording. Recording events return to captureListener on the main thread: Start confirms
 * the chunk, and Finalize passes the output file to finalizeVideo and stopAndSaveRecording, which
 * store it and then finish, open the export screen or rebind the camera to keep recording. The
 * flags hasRecordingStarted, pendingStop and isWaitingForStart, together with a 3-second watchdog,
 * make a stop requested before Start wait for it and roll back a start that never comes.
 */
package evtalor.nonstop.cam.ui.activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import evtalor.nonstop.cam.App
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityRecordingBinding
import evtalor.nonstop.cam.helper.DataCalculator
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.RecordingTimer
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.services.MergingService
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.utils.DateTimeUtils
import evtalor.nonstop.cam.utils.FileUtils
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.Utils
import evtalor.nonstop.cam.utils.getNameString

/**
 * Lets deprecated calls used below, such as getParcelableExtra(String) and
 * overridePendingTransition, compile without warnings.
 */
@Suppress("DEPRECATION")
class RecordingActivityCameraX : BaseActivity() {
    //region Constants
    companion object {
        /**
         * Result extra keys; the back handler and stopAndSaveRecording set RET_IS_VIDEO_RECORDED
         * and RET_SHOW_AUTO_SAVED_MESSAGE on the result Intent before finishing.
         */
        const val RET_IS_VIDEO_RECORDED: String = "RET_IS_VIDEO_RECORDED"
        const val RET_SHOW_AUTO_SAVED_MESSAGE: String = "RET_SHOW_AUTO_SAVED_MESSAGE"
        /**
         * Input extra keys read in onCreate and written again by reloadActivity, so a restarted
         * instance continues the same draft and, when IS_RECORDING_PAUSED is true, starts
         * recording again once the camera is bound.
         */
        const val DRAFT_DIRECTORY: String = "DRAFT_DIRECTORY"
        const val IS_RECORDING_PAUSED: String = "IS_RECORDING_PAUSED"
        /**
         * Value that qualityIndex starts from and returns to when the lens is flipped.
         */
        const val DEFAULT_QUALITY_IDX: Int = 0
        /**
         * SimpleDateFormat pattern for chunk names, formatted with Locale.US; the millisecond
         * field keeps two chunks started within the same second from getting the same file name.
         */
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        /**
         * Free-space floor compared with DataCalculator.toMB(): below it the record button refuses
         * to start and the timer callback stops a running chunk; for example 750 is rejected and
         * 900 passes.
         */
        private const val MIN_DISK_SPACE_REQUIRED_FOR_RECORDING_IN_MB = 800.0
        /**
         * How long startRecordingCameraX waits for VideoRecordEvent.Start before
         * startWatchdogRunnable treats the start as failed.
         */
        private const val START_WATCHDOG_TIMEOUT_MS: Long = 3000
        /**
         * Input extra; when absent or false, a back press that ends through stopAndSaveRecording
         * also cancels the recording timer.
         */
        const val IS_RESUMED: String = "IS_RESUMED"
        const val TAG = "RecordingActivityCameraX"
    }
    //endregion

    private var captureViewBinding: ActivityRecordingBinding? = null
    private lateinit var videoCapture: VideoCapture<Recorder>
    private lateinit var camera: Camera

    //region Recording variables
    private var currentRecording: Recording? = null
    /**
     * User-level toggle: set true after the record button starts a chunk and cleared by the stop
     * paths (record toggle, onPause, export, start failure, error cleanup). It can be true before
     * CameraX reports Start, which hasRecordingStarted tracks separately.
     */
    private var isRecording = false
    /**
     * Means start a new chunk as soon as the camera is bound: startCamera's listener clears it and
     * clicks the record button. The back handler also reads it to decide whether a draft was
     * recorded and whether to start the merging service.
     */
    private var isRecordingPaused = false
    private var isResumed = false
    private var recordingTimer: RecordingTimer? = null
    private var recordingState: VideoRecordEvent? = null
    /**
     * Set by the back handler; when the chunk being stopped reaches stopAndSaveRecording, this
     * makes it finish the activity with a result instead of continuing. onResume clears it only
     * while no Recording object is held.
     */
    private var hasUserPressedBack = false
    /**
     * Set at the end of handleRecordingStartFailure so the next onPause returns early instead of
     * stopping a recording that no longer exists; onPause clears it again.
     */
    private var skipNextOnPause = false

    //endregion
    var isAboutToShowInterstitialAd = false
    //region Widget variables
    private var isZoomingIn = false
    var zoom: Int = 0
    private var isSliderMoving: Boolean = false

    /**
     * Mirrors Settings.shouldUseFrontCamera; the flip listener changes both together, startCamera
     * picks the lens from this field, and getCurrentCamera and getCameraSelector read Settings.
     */
    var isFrontCam = false
    /**
     * The await in onCreate runs only when a Deferred has been assigned here; while it is null the
     * ?. operator skips it.
     */
    private var enumerationDeferred: Deferred<Unit>? = null
    var draftJsonManager: DraftJsonManager? = null
    /**
     * Directory of the current draft: null for a fresh session until startRecordingCameraX creates
     * one, taken from the intent when a draft is continued, and set back to null when a failed
     * first start deletes an empty draft.
     */
    private var draftDir: DraftDir? = null
    private lateinit var preview: Preview
    private var isVideoRecorded = false
    /**
     * Chunk file taken from the Finalize output URI by finalizeVideo; stopAndSaveRecording reads
     * it, stores it in the draft JSON and clears it.
     */
    private var fileJustRecorded: File? = null
    /**
     * Pending tasks that fade and hide the focus icon; cancelAllAnimation and the slider listeners
     * cancel them so a timer from an earlier tap cannot hide the icon of a newer one.
     */
    private var makeFocusScheduledFuture: ScheduledFuture<*>? = null
    private var reduceAlphaScheduledFuture: ScheduledFuture<*>? = null
    private val startAlpha = 1.0f
    private val endAlpha = 0.0f
    private var qualityIndex = DEFAULT_QUALITY_IDX
    private var audioManager: AudioManager? = null


    /**
     * Last exposure index chosen on the slider; startCamera applies it again after every rebind.
     */
    private var currentExposureValue: Int = 0
    private var exposureAvailable = false

    private var alphaAnimation = ValueAnimator()
    private var scaleDownAnimator = ValueAnimator()
    private var numberOfTimesPressed = 0
    /**
     * Guard flags for the asynchronous start: hasRecordingStarted becomes true on
     * VideoRecordEvent.Start, pendingStop records a stop requested before that, and
     * isWaitingForStart is true from startRecordingCameraX until Start, Finalize or the watchdog
     * resolves the start. Finalize clears all three.
     */
    private var hasRecordingStarted = false
    private var pendingStop = false
    private var isWaitingForStart = false
    /**
     * Two single-thread schedulers for the delayed focus-icon fade and hide; their tasks move to
     * the UI thread with runOnUiThread before touching views.
     */
    private val reduceAlphaScheduler = Executors.newSingleThreadScheduledExecutor()
    private val makeFocusImageHideScheduler = Executors.newSingleThreadScheduledExecutor()

    /**
     * Audio mode captured the first time muteMicrophone runs with permission, Int.MIN_VALUE
     * meaning not yet captured; resetMicrophone restores it after startRecordingCameraX has
     * switched the mode to MODE_NORMAL.
     */
    private var workingAudioMode: Int = Int.MIN_VALUE
    //endregion

    //region Misc variables
    private var commonQuality: Quality? = null
    var isAbortingRecording = false
    /**
     * Chooses what the record button does: true starts a new chunk, false stops the current one.
     * It turns false when a chunk starts and true again when stopAndSaveRecording has stored the
     * chunk or a start fails.
     */
    private var isVideoSavedAndReadyToStartNextVideo = true
    private var callback: OnBackPressedCallback? = null
    var interstitialAd: InterstitialAd? = null
    //endregion

    //region Lateinit / Lazy variables
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var cameraProvider: ProcessCameraProvider
    private val cameraCapabilities = mutableListOf<CameraCapability>()

    /**
     * True only when RECORD_AUDIO was granted at the last muteMicrophone call;
     * startRecordingCameraX requests audio on the recording only when it is set.
     */
    private var audioEnabled = false

    /**
     * Recording events are delivered through this executor, so captureListener reads and writes
     * the guard flags and views on the main thread, the same thread as the watchdog and the click
     * handlers.
     */
    private val mainThreadExecutor: Executor by lazy { ContextCompat.getMainExecutor(activity) }

    /**
     * Runs on the main looper; if neither Start nor Finalize cancels it within
     * START_WATCHDOG_TIMEOUT_MS, the runnable rolls the start back through
     * handleRecordingStartFailure, which does nothing once isWaitingForStart is false.
     */
    private val startWatchdogHandler: Handler = Handler(Looper.getMainLooper())
    private val startWatchdogRunnable = Runnable {
        log("Recording start watchdog triggered")
        handleRecordingStartFailure("watchdog-timeout")
    }
    //endregion

    //region camera and control settings
    var cameraIndex = 0
    /**
     * Created on first use and enabled only between onStart and onStop, so rotation is updated
     * only while the activity is visible.
     */
    private val orientationEventListener: RecordingOrientationListener by lazy {
        RecordingOrientationListener(this)
    }
    /**
     * Surface.ROTATION_* value from getScreenOrientation, null until the first orientation
     * callback; startRecordingCameraX fills it in if still null and compares it with the draft's
     * initial orientation.
     */
    var rotation: Int? = null
    /**
     * Set by the export button before a stop or an ad; onPause then leaves a running chunk alone,
     * and stopAndSaveRecording opens the export screen after saving.
     */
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
        // If the drawable cannot be loaded, getDrawable returns null and the slider keeps its
        // default thumb.
        ContextCompat.getDrawable(this, R.drawable.ic_exposure)?.let { thumbDrawable ->
            captureViewBinding?.exposureSlider?.setCustomThumbDrawable(thumbDrawable)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureViewBinding = ActivityRecordingBinding.inflate(layoutInflater)
        setContentView(captureViewBinding?.root)
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // isResumed changes only when the extra is present, so a missing extra keeps the default
        // false.
        if (intent.hasExtra(IS_RESUMED)) isResumed = intent.getBooleanExtra(IS_RESUMED, false)

        // Present when an existing draft is continued or when reloadActivity restarts the screen;
        // null for a brand-new session.
        draftDir = intent.getParcelableExtra<DraftDir>(DRAFT_DIRECTORY)
        // When true, the first startCamera call presses the record button on its own once the
        // camera is bound.
        isRecordingPaused = intent.getBooleanExtra(IS_RECORDING_PAUSED, false)

        isFrontCam = Settings.shouldUseFrontCamera


        // lifecycleScope runs this on the main thread, so cameraProviderFuture.get() blocks it
        // until the provider is ready; every later step relies on cameraProvider and
        // cameraProviderFuture being initialized here.
        lifecycleScope.launch {
            cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
            cameraProvider = cameraProviderFuture.get()
            // Drops bindings left by an earlier instance before the lenses are probed.
            cameraProvider.unbindAll()
            var info: CameraInfo
            val cameraSelectors = arrayOf(
                CameraSelector.DEFAULT_BACK_CAMERA,
                CameraSelector.DEFAULT_FRONT_CAMERA
            )
            // Each lens the device has is bound once without use cases, and a selector that throws
            // is logged and skipped. When the loop ends, camera refers to the last lens bound, and
            // startCamera replaces it.
            for (selector in cameraSelectors) {
                try {
                    if (cameraProvider.hasCamera(selector)) {
                        camera = cameraProvider.bindToLifecycle(activity, selector)
                        info = camera.cameraInfo
                        QualitySelector.getSupportedQualities(info)
                            .filter {
                                it in listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)
                            }
                    }
                } catch (e: Exception) {
                    log("Exception Camera Face $selector is not supported")
                }
            }
            enumerationDeferred?.await()
            setupCamera()
            // startCamera must run before getExposureRange, which reads camera synchronously, and
            // setRecorderTimer must run before setDrafts, which dereferences recordingTimer with
            // !!.
            startCamera()
            setExportViewListener()
            setZoomView()
            setMicIcon(Settings.shouldMuteRecording)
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

        // Pushes the top bar below the status bar by the system-bar top inset; the cast requires
        // relativeLayout to sit in a ConstraintLayout, and the insets are returned unconsumed.
        captureViewBinding?.relativeLayout?.let { relativeLayout ->
            ViewCompat.setOnApplyWindowInsetsListener(relativeLayout) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

                // Apply the insets as a margin to the relativeLayout
                (relativeLayout.layoutParams as ConstraintLayout.LayoutParams).topMargin = systemBars.top

                // Return the insets
                insets
            }
        }

        // Same for the bottom controls, using the bottom inset as a margin; the cast requires
        // bottomLayout to sit in a LinearLayout.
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
                // While recording with a live Recording, the handler only requests a stop;
                // Finalize later reaches stopAndSaveRecording, which sees hasUserPressedBack, sets
                // the result, starts merging and finishes. Without a recording it returns a result
                // and finishes at once.
                override fun handleOnBackPressed() {
                    NLog.log("onBackPressed")
                    hasUserPressedBack = true
                    if (isRecording) {
                        if (currentRecording != null) {
                            safeStopRecording("onBackPressed")
                        } else {
                            finish()
                        }
                    } else {
                        val intent = Intent().apply {
                            // isRecording is false in this branch, so both extras equal
                            // isRecordingPaused, which is true for example after the user paused a
                            // chunk with the record button.
                            putExtra(RET_IS_VIDEO_RECORDED, isRecording || isRecordingPaused)
                            putExtra(
                                RET_SHOW_AUTO_SAVED_MESSAGE,
                                isRecording || isRecordingPaused
                            )
                        }
                        setResult(RESULT_OK, intent)
                        if (isRecordingPaused) startMergingService()
                        finish()
                    }
                }
            }

        // Registered with this activity as owner, so the callback is active only while the
        // activity is at least started; onDestroy removes it as well.
        onBackPressedDispatcher.addCallback(/* owner = */ this, /* onBackPressedCallback = */ callback!!)
    }

    /**
     * Maps requestedOrientation, not the sensor angle, to a Surface rotation: LANDSCAPE gives
     * ROTATION_0, PORTRAIT ROTATION_270, USER ROTATION_180 and any other request ROTATION_90. The
     * result changes only when the requested orientation changes.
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
        /**
         * The sensor angle is ignored; the listener recomputes getScreenOrientation and returns
         * early when it equals the stored rotation, so the work below runs only on a change.
         */
        override fun onOrientationChanged(orientation: Int) {
            if (getScreenOrientation(applicationContext) == rotation) return
            rotation = getScreenOrientation(applicationContext)
            // The preview is rotated only while a recording is in progress and the rotation is not
            // portrait (ROTATION_270 in getScreenOrientation).
            currentRecording?.let {
                if (rotation != Surface.ROTATION_270) {
                    captureViewBinding?.previewView?.rotation = 90F
                }
            }
        }
    }

    /**
     * Status events arrive repeatedly during recording and are kept out of recordingState, which
     * therefore holds the last Start, Finalize or other non-status event.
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
                // A stop requested before Start was deferred by safeStopRecording; it is carried
                // out here, so the chunk is finalized right after it begins.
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
                // Finalize ends the chunk whether or not Start came first, so all guard flags are
                // reset and the watchdog cancelled, leaving the next startRecordingCameraX a clean
                // state. The output URI goes on to finalizeVideo even when hasError() is true.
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
    
    /**
     * Reads the lens's exposure-compensation range into the slider bounds and centres the thumb on
     * 0; a range of -12..12, for example, becomes valueFrom -12f and valueTo 12f. The listeners
     * are attached whether or not compensation is supported, but placeImageToXAndYCoordinates
     * shows the slider only when exposureAvailable is true.
     */
    private fun getExposureRange() {
        val exposureState = camera.cameraInfo.exposureState
        if (exposureState.isExposureCompensationSupported) {
            val min = exposureState.exposureCompensationRange.lower.toFloat()
            val max = exposureState.exposureCompensationRange.upper.toFloat()
            Log.d("ExposureRange", "Min: $min, Max: $max")
            captureViewBinding?.exposureSlider?.valueFrom = min
            captureViewBinding?.exposureSlider?.valueTo = max
            captureViewBinding?.exposureSlider?.value = 0.0F
            exposureAvailable = true
            log("Exposure is available on this device")
        } else {
            log("Exposure is not available on this device")
            exposureAvailable = false
        }
        
        captureViewBinding?.exposureSlider?.addOnChangeListener { _, value, _ ->
            val intValue: Int = value.toInt()
            // The slider float is truncated toward zero by toInt(), so -1.7 gives index -1; the
            // index is applied to the camera and stored for startCamera, and any pending hide is
            // cancelled so the slider stays visible while it moves.
            setExposureIndex(intValue)
            currentExposureValue = intValue
            isSliderMoving = true
            makeFocusScheduledFuture?.cancel(true)
        }
        
        // Touching the slider cancels the pending hide and releasing it schedules a new one, so
        // the focus icon and slider stay on screen until two seconds after the last touch.
        captureViewBinding?.exposureSlider?.addOnSliderTouchListener(object :
            Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                isSliderMoving = true
                makeFocusScheduledFuture?.cancel(true)
            }
            
            override fun onStopTrackingTouch(slider: Slider) {
                isSliderMoving = false
                Log.d("Slider", "I have stopped tracking")
                try {
                    // Hide the focus icon and the exposure slider after two seconds
                    makeFocusScheduledFuture =
                        makeFocusImageHideScheduler.schedule({
                            runOnUiThread {
                                captureViewBinding?.focusIcon?.visibility = View.INVISIBLE
                                captureViewBinding?.exposureSlider?.visibility = View.INVISIBLE
                            }
                        }, 2, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    Log.e("hideFocusImageSchedule", e.toString())
                    log(e.toString())
                }
            }
        })
    }
    
    /**
     * resetIndex == true also moves the slider thumb to the index, and a null resetIndex behaves
     * like false. The index goes to CameraControl.setExposureCompensationIndex without a range
     * check here.
     */
    private fun setExposureIndex(exposureIndex: Int, resetIndex: Boolean? = false) {
        val cameraControl: CameraControl = camera.cameraControl
        if (resetIndex == true) captureViewBinding?.exposureSlider?.apply { value = exposureIndex.toFloat() }
        cameraControl.setExposureCompensationIndex(exposureIndex)
    }
    
    private fun setInitialFlashLightConditions() {
        // Re-applies the saved torch setting without a snackbar; called at start-up and after each
        // lens flip.
        toggleFlash(Settings.shouldTurnFlashOn, false)
    }
    
    // Function to kill the merge service
    private fun killMergingService() {
        val mergeServiceIntent = Intent(this, MergingService::class.java)
        mergeServiceIntent.action = "ACTION_KILL_MERGE_SERVICE"
        try {
            startService(mergeServiceIntent)
        } catch (e: Exception) {
            NLog.log("killMergingService failed: ${e.message}")
        }
    }
    
    // Function to set back button listener
    private fun setBackButtonListener() {
        // Routes the on-screen back view through onBackPressedDispatcher so it runs the same
        // callback as the system back gesture.
        captureViewBinding?.backView?.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }
    
    // Returns the elements present in both lists
    private fun <T> List<T>.findCommon(other: List<T>): Set<T> {
        return this.toMutableSet().apply { retainAll(other.toSet()) }
    }
    
    // Function to set zoom view
    private fun setZoomView() {
        // The zoom label starts hidden; the preview touch listener shows it during a drag-zoom and
        // hides it on ACTION_UP.
        val zoomView = findViewById<TextView>(R.id.zoomView)
        zoomView.visibility = View.GONE
    }
    
    // Function to set flash listener
    private fun setFlashListener() {
        // Needs CAMERA permission; the button is disabled for one second after a tap so repeated
        // taps cannot queue several torch changes, then toggleFlash flips the saved setting and
        // shows a snackbar if registering the change fails.
        captureViewBinding?.ivFlash?.setOnClickListener { view ->
            if (!hasPermission(Manifest.permission.CAMERA)) {
                showSnackbar(R.string.camera_and_mic_permission_required, false)
                return@setOnClickListener
            }
            view.isEnabled = false
            view.isClickable = false
            Handler(Looper.getMainLooper()).postDelayed({
                view.isEnabled = true
                view.isClickable = true
            }, 1000)
            toggleFlash(!Settings.shouldTurnFlashOn, true)
        }
    }
    
    private fun setMuteListener() {
        // Needs RECORD_AUDIO permission and, like the flash button, is disabled for one second
        // after each tap.
        captureViewBinding?.ivMute?.setOnClickListener { view ->
            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                showSnackbar(R.string.camera_and_mic_permission_required, false)
                return@setOnClickListener
            }
            view.isEnabled = false
            view.isClickable = false
            Handler(Looper.getMainLooper()).postDelayed({
                view.isEnabled = true
                view.isClickable = true
            }, 1000)
            // Toggle mute state
            val shouldMute = !Settings.shouldMuteRecording
            
            // Mute or unmute the microphone
            muteMicrophone(shouldMute)
            
            // muteMicrophone has just refreshed audioEnabled from the permission, so this check
            // sees the current state; only then are the icon, the saved setting and the system
            // microphone mute updated.
            if (audioEnabled) {
                // Audio is enabled, update UI and audio manager
                setMicIcon(shouldMute)
                Settings.shouldMuteRecording = shouldMute
                audioManager?.isMicrophoneMute = shouldMute
                log("Microphone set to mute: $shouldMute")
            } else {
                showSnackbar(R.string.mic_permission_message, false)
            }
        }
    }
    
    // Function to set record button listener
    private fun setRecordButtonListener() {
        // Each tap first checks free space: below MIN_DISK_SPACE_REQUIRED_FOR_RECORDING_IN_MB a
        // non-cancelable dialog appears whose OK finishes the activity. Otherwise
        // isVideoSavedAndReadyToStartNextVideo decides between starting a chunk and stopping the
        // current one.
        captureViewBinding?.recordButtonContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val freeDiskSpace = Utils.getFreeInternalMemory()
                val formattedValue = DataCalculator(freeDiskSpace)
                log("Disk space left: ${formattedValue.toHumanReadableUnit()}")
                if (formattedValue.toMB() < MIN_DISK_SPACE_REQUIRED_FOR_RECORDING_IN_MB) { // When device is low on memory, consider 800MB as minimum threshold
                    log("I am showing device low space alert and I am not starting the video")
                    val dialog = ListBottomSheetDialog(activity)
                    dialog.setCancelable(false)
                    dialog.setMessage(getString(R.string.insufficient_space), false)
                    dialog.addOption(
                        ListBottomSheetDialog.Companion.Data(
                            null,
                            getString(R.string.ok)
                        )
                    )
                    dialog.optionClickListener = { _, _ ->
                        finish()
                    }
                    if (!isActivityFinishingOrDestroyed()) {
                        dialog.show()
                    }
                } else {
                    // Posted before either branch, so after 1.5 seconds the record, flip, back and
                    // export controls are enabled again whichever path was taken.
                    Handler(Looper.getMainLooper()).postDelayed({
                        view?.isEnabled = true
                        view?.isClickable = true
                        captureViewBinding?.ivFlipCamera?.isEnabled = true
                        captureViewBinding?.ivFlipCamera?.isClickable = true
                        captureViewBinding?.backView?.isEnabled = true
                        captureViewBinding?.backView?.isClickable = true
                        captureViewBinding?.exportView?.isEnabled = true
                        captureViewBinding?.exportView?.isClickable = true
                        captureViewBinding?.recordButtonContainer?.isEnabled = true
                        captureViewBinding?.recordButtonContainer?.isClickable = true
                    }, 1500)
                    // The start path disables the controls, shows the recording icon, then starts
                    // the chunk; isRecording turns true only after startRecordingCameraX returns,
                    // while Start arrives later through captureListener.
                    if (isVideoSavedAndReadyToStartNextVideo) {
                        view?.isEnabled = false
                        view?.isClickable = false
                        captureViewBinding?.ivFlipCamera?.isEnabled = false
                        captureViewBinding?.ivFlipCamera?.isClickable = false
                        captureViewBinding?.backView?.isEnabled = false
                        captureViewBinding?.backView?.isClickable = false
                        captureViewBinding?.recordButtonContainer?.isEnabled = false
                        captureViewBinding?.recordButtonContainer?.isClickable = false
                        isVideoSavedAndReadyToStartNextVideo = false
                        setRecordingIcon(true)
                        startRecordingCameraX()
                        isRecording = true
                    } else {
                        // The stop path may run before Start: safeStopRecording then only sets
                        // pendingStop, and currentRecording is kept so the Start handler can stop
                        // it. When the chunk has started, the reference is dropped at once, and
                        // Finalize still reaches captureListener.
                        setRecordingIcon(false)
                        isRecording = false
                        safeStopRecording("record-button-toggle")
                        if (hasRecordingStarted) {
                            currentRecording = null
                        }
                        // Marks the draft as paused, so a later back press reports a recorded
                        // video and starts the merging service.
                        isRecordingPaused = true
                        recordingTimer?.pauseTimer(true)
                    }
                }
            }
        })
    }

    /**
     * Handles drag-to-zoom on the back lens and tap-to-focus on any lens; the fields below live as
     * long as the listener, so diff, the linear zoom level, carries over from one gesture to the
     * next.
     */
    private fun setSurfaceTouchListener() {
        captureViewBinding?.previewView?.setOnTouchListener(object : View.OnTouchListener {
            private var startingYPos: Float? = null
            private var runningPointOfZoom: Float? = null
            private var previousYPos: Float? = null
            private val accelerationThreshold = 10.0f // Adjust this threshold as needed
            private var diff = 0.0f
            private var delta = 0.0f
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this
                    // listener; delta starts at the raw start Y.
                    MotionEvent.ACTION_DOWN -> {
                        startingYPos = motionEvent.rawY
                        runningPointOfZoom = motionEvent.rawY
                        delta = startingYPos!!
                        previousYPos = motionEvent.rawY
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (!isFrontCam) {
                            try {
                                captureViewBinding?.zoomView?.visibility = View.VISIBLE
                                val currentYPos = motionEvent.rawY
                                val acceleration = abs(currentYPos - (previousYPos ?: currentYPos))

                                // A move is used only when the finger has travelled at least 10 px
                                // from the last used position; smaller moves return false without
                                // updating previousYPos, so slow drags add up until they cross the
                                // threshold. On the front lens MOVE falls through to return false.
                                if (acceleration >= accelerationThreshold) {
                                    val yPos: Double = ((startingYPos!! - (motionEvent.rawY * 0.5)))
                                    Log.e("RecordingActivityCameraX ====diff", yPos.toString())
                                    // yPos is the start Y minus half the current Y, so moving the
                                    // finger up raises it. Example: start 1000, a used move to 980
                                    // gives 510, then a move up to 960 gives 520, and 510 - 520 <
                                    // 0 adds 0.01 to diff. Because delta starts at 1000, the first
                                    // used move of each gesture subtracts 0.01.
                                    if (delta - yPos < 0) {
                                        diff += 0.01F
                                    } else {
                                        diff -= 0.01F
                                    }
                                    delta = yPos.toFloat()

                                    // Clamped to the 0..1 range of setLinearZoom and shown as a
                                    // percentage, e.g. 0.37 becomes 37%.
                                    if (diff < 0) diff = 0.0F
                                    if (diff > 1) diff = 1.0F
                                    captureViewBinding?.zoomView?.text =
                                        "${((((diff) * 100.0F)) / 1).toUInt()}%"
                                    NLog.log("Zoom ${captureViewBinding?.zoomView?.text}")
                                    // getCurrentCamera binds the lens from Settings without use
                                    // cases to reach its Camera; if that throws it returns null
                                    // and the zoom step is skipped.
                                    getCurrentCamera()?.cameraControl?.setLinearZoom(diff)
                                    runningPointOfZoom = motionEvent.rawY
                                    isZoomingIn = true
                                    previousYPos = currentYPos
                                } else {
                                    return false
                                }
                            } catch (e: Exception) {
                            }
                            return true
                        }
                    }


                    // Ends the gesture: clears the start positions, hides the zoom label and
                    // re-enables the flip button after one second.
                    MotionEvent.ACTION_UP -> {
                        startingYPos = null
                        runningPointOfZoom = null

                        captureViewBinding?.zoomView?.visibility = View.GONE
                        val handlerClick = Handler(Looper.getMainLooper())
                        handlerClick.postDelayed({
                            captureViewBinding?.ivFlipCamera?.isEnabled = true
                            captureViewBinding?.ivFlipCamera?.isClickable = true
                        }, 1000L)

                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            isZoomingIn = false // Reset the variable after a delay
                        }, 100) // Adjust the delay time as needed

                        try {
                            // isZoomingIn is reset only after 100 ms, so this check still sees
                            // true when the gesture zoomed and skips focus; a plain tap with no
                            // used move goes to performTouchFocus.
                            if (!isZoomingIn) {
                                lifecycleScope.launch {
                                    performTouchFocus(motionEvent)
                                }
                            }
                        } catch (e: Exception) {
                            log("Error While trying to focus")
                            log(e.toString())
                            Log.e("CameraX", e.toString())
                        }
                        return false
                    }
                }
                return false
            }
        })
    }

    /**
     * Cancelling a running ValueAnimator also calls its onAnimationEnd, which here starts the next
     * stage: cancelling the scale starts the alpha animation, and cancelling that schedules the
     * alpha future. Cancelling in this order, then both futures, stops each stage the previous
     * cancel started.
     */
    private fun cancelAllAnimation() {
        if (scaleDownAnimator.isRunning) {
            scaleDownAnimator.cancel()
        }
        if (alphaAnimation.isRunning) {
            alphaAnimation.cancel()
        }

        if (reduceAlphaScheduledFuture != null) {
            Log.e("CameraX", "Cancelling this reduceAlphaScheduledFuture")
            reduceAlphaScheduledFuture?.cancel(true)
        }
        if (makeFocusScheduledFuture != null) {
            makeFocusScheduledFuture?.cancel(true)
            Log.e("CameraX", "Cancelling this makeFocusScheduledFuture")
        }
    }

    /**
     * Converts the view coordinates to a metering point with the PreviewView's factory and starts
     * focus and metering with the builder's defaults; a null coordinate throws inside the try and
     * is only logged.
     */
    private fun doFocusOnXYPoints(x: Float?, y: Float?) {
        try {
            val meteringAction = FocusMeteringAction.Builder(
                captureViewBinding?.previewView!!.meteringPointFactory.createPoint(x!!, y!!)
            ).build()
            camera.cameraControl.startFocusAndMetering(meteringAction)

        } catch (e: Exception) {
            log(e.toString())
        }
    }

    /**
     * Shows the focus icon, and the slider when exposure is adjustable, then positions both in a
     * post block so the views have been measured. The icon is centred on the tap and the slider
     * placed 54 px to its right, or to its left near the right edge.
     */
    private fun placeImageToXAndYCoordinates(x: Float?, y: Float?) {
        captureViewBinding?.focusIcon?.visibility = View.VISIBLE
        if (exposureAvailable)
        {
            captureViewBinding?.exposureSlider?.visibility = View.VISIBLE
        }
        captureViewBinding?.focusIcon?.post {
            val displayWidth = captureViewBinding?.focusIcon?.rootView?.width
            // Near the edge means less than one icon width remains to the right. Example: root
            // width 1080, icon 100 px wide, tap x 1000 leaves 80, so the icon goes to x 950 and
            // the slider to 950 - 100 - 54 = 796.
            val isNearRightEdge =
                x?.let {
                    (displayWidth?.minus(it) ?: Float.MAX_VALUE) < (captureViewBinding?.focusIcon?.width
                        ?: 0)
                } ?: false
            captureViewBinding?.focusIcon?.x = x!! - (captureViewBinding?.focusIcon?.width?.div(2) ?: 0)
            captureViewBinding?.focusIcon?.y = y!! - (captureViewBinding?.focusIcon?.height?.div(2) ?: 0)

            // Calculate the new x and y positions of the slider
            val newSliderX = if (isNearRightEdge) {
                (captureViewBinding?.focusIcon?.x ?: 0f) - (captureViewBinding?.focusIcon?.width ?: 0) - 54F
            } else {
                (captureViewBinding?.focusIcon?.x ?: 0f) + 54F
            }
            // Aligns the slider's bottom with the icon's bottom: a tap at y 500 with a 100 px icon
            // puts the icon at 450, and a 200 px slider then goes to 550 - 200 = 350.
            val newSliderY = (captureViewBinding?.focusIcon?.y?.plus(
                captureViewBinding?.focusIcon?.height ?: 0
            ))?.minus((captureViewBinding?.exposureSlider?.height ?: 0))

            // Set the new position for the slider
            captureViewBinding?.exposureSlider?.x = newSliderX
            newSliderY?.let { captureViewBinding?.exposureSlider?.y = it }

            // Restores full opacity, which the previous tap's fade may have left at 0.
            captureViewBinding?.focusIcon?.alpha = 1F
        }

    }


    /**
     * Third stage: one second after the blink the icon is made fully transparent and the hide is
     * scheduled, on the UI thread.
     */
    private fun reduceAlphaOfFocusImageSchedule() {
        try {
            reduceAlphaScheduledFuture = reduceAlphaScheduler.schedule({
                runOnUiThread {
                    captureViewBinding?.focusIcon?.alpha = endAlpha
                    hideFocusImageSchedule()
                }
            }, 1, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.e("reduceAlphaOfFocusImageSchedule", e.toString())
            log(e.toString())
        }
    }

    /**
     * Last stage: two seconds later the icon and the slider are hidden. The slider's stop-touch
     * listener schedules the same hide and stores its future in the same field.
     */
    private fun hideFocusImageSchedule() {
        try {
            makeFocusScheduledFuture = makeFocusImageHideScheduler.schedule({
                runOnUiThread {
                    captureViewBinding?.focusIcon?.visibility = View.INVISIBLE
                    captureViewBinding?.exposureSlider?.visibility = View.INVISIBLE
                }
            }, 2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.e("hideFocusImageSchedule", e.toString())
            log(e.toString())
        }
    }


    /**
     * Starts the focus, then restarts the indicator: a 250 ms scale from 1.5x, a 500 ms fade out
     * and back in, one second until the icon goes transparent and two more until icon and slider
     * are hidden, about 3.75 seconds after the tap.
     */
    internal suspend fun performCameraFocusAndFocusAnimation(x: Float?, y: Float?) {
        doFocusOnXYPoints(x, y)
        cancelAllAnimation()
        placeImageToXAndYCoordinates(x, y)
        scaleDownImageWithAnimation()
    }

    /**
     * First stage of the indicator; its end listener starts reduceAlphaOfImage.
     */
    private fun scaleDownImageWithAnimation() {
        // Scale down the image from 1.5x to 1x
        scaleDownAnimator = ValueAnimator.ofFloat(1.5f, 1f).apply {
            duration = 250 // Duration in milliseconds
            addUpdateListener { animation ->
                val scaleFactor = animation.animatedValue as Float
                captureViewBinding?.focusIcon?.scaleX = scaleFactor
                captureViewBinding?.focusIcon?.scaleY = scaleFactor
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    reduceAlphaOfImage()
                }
            })
        }
        scaleDownAnimator.start()
    }

    /**
     * Second stage: alpha goes 1 to 0 to 1, a blink; its end listener schedules
     * reduceAlphaOfFocusImageSchedule.
     */
    private fun reduceAlphaOfImage() {
        alphaAnimation = ValueAnimator.ofFloat(startAlpha, endAlpha, startAlpha).apply {
            duration = 500 // Duration in milliseconds
            addUpdateListener { animation ->
                val alphaValue = animation.animatedValue as Float
                captureViewBinding?.focusIcon?.alpha = alphaValue
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    reduceAlphaOfFocusImageSchedule()
                }
            })
        }
        alphaAnimation.start()
    }


    /**
     * Resolves the Camera for the lens in Settings by binding without use cases; on failure it
     * logs, toasts and returns null, and callers use ?. so the action is skipped.
     */
    private fun getCurrentCamera(): Camera? {
        return try {
            val selector = if (Settings.shouldUseFrontCamera) 
                CameraSelector.DEFAULT_FRONT_CAMERA 
            else CameraSelector.DEFAULT_BACK_CAMERA
            cameraProvider.bindToLifecycle(activity, selector)
        } catch (e: Exception) {
            log(e.toString())
            showToast("Camera not found")
            null
        }
    }

    /**
     * Uses the saved resolution when the bound lens supports it, otherwise a fallback; needs
     * camera bound first. startCamera calls it twice, once for the log and once for the Recorder.
     */
    private fun getQualityFromSettings(): Quality {
        val preferredQuality = Settings.savedResolution
        
        return if (preferredQuality != null) {
            val supportedQuality = getSupportedQuality(preferredQuality)
            log("Settings quality: ${preferredQuality.getNameString()}, Supported: ${supportedQuality.getNameString()}")
            supportedQuality
        } else {
            // Default fallback when no settings quality is saved
            val fallbackQuality = getBestSupportedQuality()
            log("No saved quality, using best supported: ${fallbackQuality.getNameString()}")
            fallbackQuality
        }
    }

    /**
     * With no saved resolution the order is FHD, HD, UHD, SD, and HD is returned when none is
     * supported. Example: a lens offering UHD and HD yields HD.
     */
    private fun getBestSupportedQuality(): Quality {
        val supportedQualities = QualitySelector.getSupportedQualities(camera.cameraInfo)
        val filteredQualities = supportedQualities.filter {
            it in listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)
        }
        
        // Return the best available quality in order of preference
        val preferenceOrder = listOf(Quality.FHD, Quality.HD, Quality.UHD, Quality.SD)
        return preferenceOrder.firstOrNull { it in filteredQualities } ?: Quality.HD
    }

    /**
     * A supported preferred quality is returned as is; otherwise the order is UHD, FHD, HD, SD
     * with HD as last resort. Example: preferred FHD on a lens offering UHD and HD yields UHD.
     */
    private fun getSupportedQuality(preferredQuality: Quality): Quality {
        val supportedQualities = QualitySelector.getSupportedQualities(camera.cameraInfo)
        val filteredQualities = supportedQualities.filter {
            it in listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)
        }
        val preferenceOrder = listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)
        
        // If the preferred quality is supported, return it
        if (preferredQuality in filteredQualities) {
            return preferredQuality
        }
        
        // Otherwise, return the best available quality in order of preference
        return preferenceOrder.firstOrNull { it in filteredQualities } ?: Quality.HD
    }

    private fun logFiles() {
        draftDir?.listFiles()?.forEach {
            Log.e("for logs", it.absolutePath)
        }
    }

    /**
     * For a continued draft, shows the stored duration and seeds recordingTimer with its hours,
     * minutes and seconds, marked started and paused, so the next startRecordingCameraX resumes it
     * instead of restarting. It also rebuilds draftJsonManager and shows the icon and text for the
     * draft's first orientation.
     */
    private fun setDrafts() {
        Log.e("CameraX", "I am in RecordingCameraXActivity")
        draftDir?.let {
            val data = it.createDraftJsonManager(false).draftJsonData
            val duration = data.duration
            captureViewBinding?.textTimer?.text = DateTimeUtils.getDurationFromMillis(duration, true)
            // Needs setRecorderTimer to have run; onCreate calls it earlier.
            recordingTimer!!.let { timer ->
                timer.hour = DateTimeUtils.getHourFromDuration(duration)
                timer.minute = DateTimeUtils.getMinuteFromDuration(duration)
                timer.second = DateTimeUtils.getSecondFromDuration(duration)
                timer.isStarted = true
                timer.isPaused = true
                timer.completeDuration = duration
            }
            draftJsonManager = DraftJsonManager(it, false)
            val initialOrientation = data.initialOrientation

            initialOrientation?.let {
                findViewById<View>(R.id.originalOrientationContainer).visibility = View.VISIBLE
                val originalOrientationView = findViewById<ImageView>(R.id.originalOrientationView)
                val originalOrientationText = findViewById<TextView>(R.id.originalOrientationText)
                val draftManager = draftJsonManager!!
                // CAMERAX drafts store a Surface rotation index, where 1 or 3 shows the landscape
                // icon and 0 or 2 the portrait one; other drafts store degrees, where 0 or 180 is
                // landscape and 90 or 270 portrait. Any other value leaves the container visible
                // with its layout defaults.
                if (draftManager.draftJsonData.recorderType == "CAMERAX") {
                    when {
                        initialOrientation == 1 || initialOrientation == 3 -> {
                            originalOrientationView.setImageResource(R.drawable.ic_landscape_orientation)
                            originalOrientationText.setText(R.string.landscape_orientation)
                        }

                        initialOrientation == 0 || initialOrientation == 2 -> {
                            originalOrientationView.setImageResource(R.drawable.ic_potrait_orientation)
                            originalOrientationText.setText(R.string.portrait_orientation)
                        }

                    }
                } else {
                    when {
                        initialOrientation == 0 || initialOrientation == 180 -> {
                            originalOrientationView.setImageResource(R.drawable.ic_landscape_orientation)
                            originalOrientationText.setText(R.string.landscape_orientation)
                        }

                        initialOrientation == 90 || initialOrientation == 270 -> {
                            originalOrientationView.setImageResource(R.drawable.ic_potrait_orientation)
                            originalOrientationText.setText(R.string.portrait_orientation)
                        }

                    }
                }

            }

        }
    }

    /**
     * Pauses the timer first. Without a draft it only shows a message; otherwise it marks the
     * export trip and either shows a loaded interstitial, whose dismissal calls
     * startExportActivity, exports directly when idle, or stops the running chunk so
     * stopAndSaveRecording opens the export screen after saving.
     */
    private fun setExportViewListener() {
        captureViewBinding?.exportView?.setOnClickListener {
            NLog.log("Export Clicked")
            recordingTimer?.pauseTimer(true)
            
            if (draftDir == null) {
                showSnackbar(R.string.please_record_video_first, false)
                return@setOnClickListener
            }
            
            // Set before the ad is shown, so the pause caused by the ad screen does not stop the
            // running chunk in onPause.
            userWentToExportScreen = true
            // A loaded interstitial is shown first; its callback starts the export when dismissed.
            interstitialAd?.let { ad ->
                ad.fullScreenContentCallback = InterstitialAdCallback(this)
                ad.show(this)
                return@setOnClickListener
            }
            
            if (currentRecording == null) {
                moveToExportActivity()
            } else {
                safeStopRecording("export-clicked")
            }
        }
    }

    /**
     * Each tap disables flip and export for three seconds, toggles the lens in both isFrontCam and
     * Settings, re-applies the torch and pauses the timer when recording.
     */
    private fun setFlipCameraListener() {
        captureViewBinding?.ivFlipCamera?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                log("Flip camera view clicked")
                view.isEnabled = false
                view.isClickable = false
                captureViewBinding?.exportView?.isEnabled = false
                captureViewBinding?.exportView?.isClickable = false
                Log.e("TimesPressed", "TimesPressed ${++numberOfTimesPressed}")

                Handler(Looper.getMainLooper()).postDelayed({
                    view.isEnabled = true
                    view.isClickable = true
                    captureViewBinding?.exportView?.isEnabled = true
                    captureViewBinding?.exportView?.isClickable = true
                }, 3000)

                // Toggle camera
                cameraIndex = if (!Settings.shouldUseFrontCamera) 1 else 0
                qualityIndex = DEFAULT_QUALITY_IDX

                isFrontCam = !isFrontCam
                Settings.shouldUseFrontCamera = isFrontCam
                setInitialFlashLightConditions()

                switchCameraAndDisableViewForSomeTime(view)
                log(if (isFrontCam) "Front camera selected" else "Back camera selected")

                // Idle: rebind on the new lens, or restart the activity when a rebind has failed
                // before (canFlipCamera false); isRecordingPaused is cleared first so startCamera
                // does not start a chunk.
                if (currentRecording == null) {
                    if (Settings.canFlipCamera) {
                        isRecordingPaused = false
                        startCamera()
                    } else {
                        cameraProvider.unbindAll()
                        reloadActivity()
                    }
                } else {
                    // Recording: stop the chunk with isRecording still true. Finalize then reaches
                    // stopAndSaveRecording, which, seeing isRecording, sets isRecordingPaused and
                    // calls startCamera or reloadActivity; the bind then clicks record and a new
                    // chunk starts on the other lens.
                    safeStopRecording("flip-camera")
                    if (hasRecordingStarted) {
                        currentRecording = null
                    }
                    isRecordingPaused = true
                }
            }
        })
    }


    /**
     * Pauses the timer only while a chunk is being recorded; startRecordingCameraX resumes it when
     * it finds it paused.
     */
    private fun switchCameraAndDisableViewForSomeTime(v: View) {
        if (isRecording) {
            recordingTimer?.pauseTimer(true)
        }
    }

    /**
     * The tick listener writes each formatted value into textTimer. The second lambda, also handed
     * to RecordingTimer, checks free space each time it runs and, below the floor, stops the chunk
     * and shows a dialog whose OK finishes the activity.
     */
    private fun setRecorderTimer() {
        recordingTimer = RecordingTimer(this, 1, tickListener = gotTimer@{
            Log.e("Recording", it.toString())
            log(it.toString())
            captureViewBinding?.textTimer?.text = it
        }) {
            val freeDiskSpace: Long = Utils.getFreeInternalMemory()

            val dataCalculator = DataCalculator(freeDiskSpace)
            log("Disk space left: " + dataCalculator.toHumanReadableUnit())
            // Same 800 floor as the record button; if the chunk has not started yet,
            // safeStopRecording defers the stop until Start.
            if (dataCalculator.toMB() < MIN_DISK_SPACE_REQUIRED_FOR_RECORDING_IN_MB) {
                safeStopRecording("low-disk-space")
                val dialog = ListBottomSheetDialog(this)
                dialog.setCancelable(false)
                dialog.setMessage(
                    getString(R.string.low_disk_space_video_paused),
                    keepMessageInCenter = true
                )
                dialog.addOption(
                    ListBottomSheetDialog.Companion.Data(
                        null,
                        getString(R.string.ok)
                    )
                )
                dialog.optionClickListener = { _, _ -> finish() }
                if (!isActivityFinishingOrDestroyed()) {
                    dialog.show()
                }
            }
        }

    }


  

    /**
     * Interstitials are loaded only for users without a subscription.
     */
    override fun onResume() {
        super.onResume()
        if (!Settings.isSubscribed) {
            loadInterstitialAd()
        }
        Log.e(
            "RecordingActivityCameraX",
            "I am making hasUserPressedBack and userWentToExportScreen false again on onResume()"
        )
        Log.e(
            "RecordingActivityCameraX",
            "I am in  onResume and value of isRecording is $isRecording"
        )

        // The back and export flags are cleared only when no Recording is held, so a stop still
        // waiting for Finalize keeps its target.
        if (currentRecording == null) {
            hasUserPressedBack = false
            userWentToExportScreen = false
        }
         

        // Kill merging service
        Handler(Looper.getMainLooper()).postDelayed({
            // Delayed 300 ms and checked again so the kill request is sent only if the activity is
            // still resumed and not finishing.
            if (!isFinishing && !isDestroyed) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                     killMergingService()
                }
            }
        }, 300)
        // Re-applies the saved mute state, which also refreshes audioEnabled from the current
        // permission.
        muteMicrophone(Settings.shouldMuteRecording)

        draftJsonManager?.readAndUpdateSelf()
    }

    /**
     * Stops the focus indicator, pauses the timer, unmutes and restores the audio mode and shows
     * the idle icon; the remaining work stops a running chunk unless the user is heading to
     * export.
     */
    override fun onPause() {
        super.onPause()
        reduceAlphaScheduledFuture?.cancel(true)
        makeFocusScheduledFuture?.cancel(true)
        cancelAllAnimation()
        recordingTimer?.pauseTimer(false)
        resetMicrophone()
        setRecordingIcon(false)

        // Skip cleanup for failed starts
        if (isAbortingRecording || skipNextOnPause) {
            // A failed start sets skipNextOnPause, so the first pause after it only clears both
            // flags and returns.
            log("Skipping onPause cleanup due to start failure abort")
            isAbortingRecording = false
            skipNextOnPause = false //reset
            return
        }


        // Leaving while recording stops the chunk with isRecording false, so stopAndSaveRecording
        // stores it and returns without rebinding; isRecordingPaused lets the back handler report
        // the draft later.
        if (isRecording && !userWentToExportScreen) {
            isRecording = false
            safeStopRecording("onPause")
            isRecordingPaused = true
        } else {
            resetMicrophone()
            log("RecordingActivityCameraX closed")
        }
    }



    /**
     * Without RECORD_AUDIO it only clears audioEnabled and shows the muted icon, leaving the
     * system mute untouched; with it, it captures the audio mode once, sets the system microphone
     * mute through audioManager and sets audioEnabled.
     */
    private fun muteMicrophone(shouldMute: Boolean) {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO))
        {
            audioEnabled = false
            setMicIcon(true)
            return
        }
        val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (workingAudioMode == Int.MIN_VALUE) {
            workingAudioMode = manager.mode
        }
        audioManager?.isMicrophoneMute = shouldMute
        audioEnabled = true
    }

    /**
     * Unmutes through muteMicrophone, which also refreshes audioEnabled, then restores the
     * captured mode if one was recorded.
     */
    private fun resetMicrophone() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        muteMicrophone(false)
        if (workingAudioMode != Int.MIN_VALUE) {
            audioManager.mode = workingAudioMode
        }

    }

    /**
     * Starts one chunk. Without a draft it creates the directory and JSON, starts the timer and
     * records the current rotation as the initial orientation; a continued draft is marked
     * unmerged, its timer resumed and a target rotation picked from stored orientation, current
     * rotation and lens. Then the guard flags are reset, the watchdog armed and the recording
     * started.
     */
    private fun startRecordingCameraX() {
        if (draftDir == null) {
            draftDir = FileUtils.createNewDraftDir(this, null)
            draftJsonManager = DraftJsonManager(draftDir!!, false).also {
                it.draftJsonData.recorderType = "CAMERAX"
            }
            if (!recordingTimer?.isStarted!!) recordingTimer?.startTimer()

            // Falls back to the requested orientation when no orientation callback has come yet,
            // so the stored initial orientation is not null.
            if (rotation == null) rotation = getScreenOrientation(this)
            draftJsonManager!!.draftJsonData.initialOrientation = rotation
            // Set before prepareRecording so this first chunk is recorded with it.
            videoCapture.targetRotation = rotation!!
            draftJsonManager!!.write()

            log("Setting initial orientation to $rotation")
        } else {
            // Cleared and written at once, so the draft counts as unmerged even if this chunk
            // never finishes.
            draftJsonManager?.draftJsonData?.isMerged = false
            draftJsonManager?.write()
            if (recordingTimer?.isPaused!!) recordingTimer?.resumeTimer(true)

            // CAMERAX drafts hold a Surface index 0..3, and each of the 16 pairs of stored and
            // current index sets targetRotation once; some pairs also depend on the lens. Example:
            // stored 1 and current 0 gives 3 on the back lens and 1 on the front. When rotation is
            // null no pair matches and targetRotation keeps the value VideoCapture already has.
            if (draftJsonManager!!.draftJsonData.recorderType == "CAMERAX") {
                if (draftJsonManager!!.draftJsonData.initialOrientation == 0 && rotation == 0) {
                    log("initial orientation was 0, current orientation is 0, both cams")
                    videoCapture.targetRotation = 0
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 0 && rotation == 1) {
                    if (!isFrontCam) {
                        log("initial orientation was 0, current orientation is 1, back cam")
                        videoCapture.targetRotation = 0
                    } else {
                        log("initial orientation was 0, current orientation is 1, front cam")
                        videoCapture.targetRotation = 2
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 0 && rotation == 2) {
                    log("initial orientation was 0, current orientation is 2, both cam")
                    videoCapture.targetRotation = 2
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 0 && rotation == 3) {
                    if (!isFrontCam) {
                        log("initial orientation was 0, current orientation is 3, back cam")
                        videoCapture.targetRotation = 2
                    } else {
                        log("initial orientation was 0, current orientation is 3, front cam")
                        videoCapture.targetRotation = 0
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 1 && rotation == 0) {
                    if (!isFrontCam) {
                        log("initial orientation was 1, current orientation is 0, back cam")
                        videoCapture.targetRotation = 3
                    } else {
                        log("initial orientation was 1, current orientation is 0, front cam")
                        videoCapture.targetRotation = 1
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 1 && rotation == 1) {
                    if (!isFrontCam) {
                        log("initial orientation was 1, current orientation is 1, back cam")
                        videoCapture.targetRotation = 1
                    } else {
                        log("initial orientation was 1, current orientation is 1, front cam")
                        videoCapture.targetRotation = 1
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 1 && rotation == 2) {
                    log("initial orientation was 1, current orientation is 2, both cam")
                    videoCapture.targetRotation = 1
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 1 && rotation == 3) {
                    if (!isFrontCam) {
                        log("initial orientation was 1, current orientation is 3, back cam")
                        videoCapture.targetRotation = 3
                    } else {
                        log("initial orientation was 1, current orientation is 3, front cam")
                        videoCapture.targetRotation = 3
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 2 && rotation == 0) {
                    log("initial orientation was 2, current orientation is 0, both cam")
                    videoCapture.targetRotation = 0
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 2 && rotation == 1) {
                    log("initial orientation was 2, current orientation is 1, both cam")
                    videoCapture.targetRotation = 3
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 2 && rotation == 2) {
                    if (!isFrontCam) {
                        log("initial orientation was 2, current orientation is 2, back cam")
                        videoCapture.targetRotation = 2
                    } else {
                        log("initial orientation was 2, current orientation is 2, front cam")
                        videoCapture.targetRotation = 2
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 2 && rotation == 3) {
                    log("initial orientation was 2, current orientation is 3, both cam")
                    videoCapture.targetRotation = 1
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 3 && rotation == 0) {
                    if (!isFrontCam) {
                        log("initial orientation was 3, current orientation is 0, back cam")
                        videoCapture.targetRotation = 3
                    } else {
                        log("initial orientation was 3, current orientation is 0, front cam")
                        videoCapture.targetRotation = 1
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 3 && rotation == 1) {
                    log("initial orientation was 3, current orientation is 1, both cam")
                    videoCapture.targetRotation = 1
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 3 && rotation == 2) {
                    log("initial orientation was 3, current orientation is 2, both cam")
                    videoCapture.targetRotation = 3
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 3 && rotation == 3) {
                    log("initial orientation was 3, current orientation is 3, both cam")
                    videoCapture.targetRotation = 3
                }
                log("Setting after orientation to ${videoCapture.targetRotation}")
            } else {
                // Other drafts hold the orientation in degrees. For 270 a rotation is set only
                // when the first stored chunk used the back lens, and for 90 the first chunk's
                // lens picks one of two tables; example: 90, a back-lens first chunk and current
                // index 1 give 3.
                if (draftJsonManager!!.draftJsonData.initialOrientation == 270) {
                    // camVideos must hold at least one entry. Otherwise the index throws before any
                    // rotation is set.
                    if (draftJsonManager!!.draftJsonData.camVideos[0].withBackCam) {

                        if (draftJsonManager!!.draftJsonData.initialOrientation == 270 && rotation == 0) {
                            log("initial orientation was 0, current orientation is 0, both cams")
                            videoCapture.targetRotation = 0
                        }
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 270 && rotation == 1) {
                            if (!isFrontCam) {
                                log("initial orientation was 0, current orientation is 1, back cam")
                                videoCapture.targetRotation = 0
                            } else {
                                log("initial orientation was 0, current orientation is 1, front cam")
                                videoCapture.targetRotation = 2
                            }
                        }
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 270 && rotation == 2) {
                            log("initial orientation was 0, current orientation is 2, both cam")
                            videoCapture.targetRotation = 2
                        }
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 270 && rotation == 3) {
                            if (!isFrontCam) {
                                log("initial orientation was 0, current orientation is 3, back cam")
                                videoCapture.targetRotation = 2
                            } else {
                                log("initial orientation was 0, current orientation is 3, front cam")
                                videoCapture.targetRotation = 0
                            }
                        }
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 90) {
                    if (draftJsonManager!!.draftJsonData.camVideos[0].withBackCam) {
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 90 && rotation == 0) {
                            log("initial orientation was 2, current orientation is 0, both cam")
                            videoCapture.targetRotation = 0
                        }
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 90 && rotation == 1) {
                            log("initial orientation was 2, current orientation is 1, both cam")
                            videoCapture.targetRotation = 3
                        }
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 90 && rotation == 2) {
                            if (!isFrontCam) {
                                log("initial orientation was 2, current orientation is 2, back cam")
                                videoCapture.targetRotation = 2
                            } else {
                                log("initial orientation was 2, current orientation is 2, front cam")
                                videoCapture.targetRotation = 2
                            }
                        }
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 90 && rotation == 3) {
                            log("initial orientation was 2, current orientation is 3, both cam")
                            videoCapture.targetRotation = 1
                        }
                    } else {
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 90 && rotation == 0) {
                            log("initial orientation was 0, current orientation is 0, both cams")
                            videoCapture.targetRotation = 0
                        }
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 90 && rotation == 1) {
                            if (!isFrontCam) {
                                log("initial orientation was 0, current orientation is 1, back cam")
                                videoCapture.targetRotation = 0
                            } else {
                                log("initial orientation was 0, current orientation is 1, front cam")
                                videoCapture.targetRotation = 2
                            }
                        }
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 90 && rotation == 2) {
                            log("initial orientation was 0, current orientation is 2, both cam")
                            videoCapture.targetRotation = 2
                        }
                        if (draftJsonManager!!.draftJsonData.initialOrientation == 90 && rotation == 3) {
                            if (!isFrontCam) {
                                log("initial orientation was 0, current orientation is 3, back cam")
                                videoCapture.targetRotation = 2
                            } else {
                                log("initial orientation was 0, current orientation is 3, front cam")
                                videoCapture.targetRotation = 0
                            }
                        }
                    }
                }
                // Degrees 180 and 0 use their own tables without looking at the first chunk;
                // example: 0 with current index 0 gives 3 on the back lens and 1 on the front.
                if (draftJsonManager!!.draftJsonData.initialOrientation == 180) {
                    if (draftJsonManager!!.draftJsonData.initialOrientation == 180 && rotation == 0) {
                        if (!isFrontCam) {
                            log("initial orientation was 1, current orientation is 0, back cam")
                            videoCapture.targetRotation = 3
                        } else {
                            log("initial orientation was 1, current orientation is 0, front cam")
                            videoCapture.targetRotation = 1
                        }
                    }
                    if (draftJsonManager!!.draftJsonData.initialOrientation == 180 && rotation == 1) {
                        if (!isFrontCam) {
                            log("initial orientation was 1, current orientation is 1, back cam")
                            videoCapture.targetRotation = 1
                        } else {
                            log("initial orientation was 1, current orientation is 1, front cam")
                            videoCapture.targetRotation = 1
                        }
                    }
                    if (draftJsonManager!!.draftJsonData.initialOrientation == 180 && rotation == 2) {
                        log("initial orientation was 1, current orientation is 2, both cam")
                        videoCapture.targetRotation = 1
                    }
                    if (draftJsonManager!!.draftJsonData.initialOrientation == 180 && rotation == 3) {
                        if (!isFrontCam) {
                            log("initial orientation was 1, current orientation is 3, back cam")
                            videoCapture.targetRotation = 3
                        } else {
                            log("initial orientation was 1, current orientation is 3, front cam")
                            videoCapture.targetRotation = 3
                        }
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 0 && rotation == 0) {
                    if (!isFrontCam) {
                        log("initial orientation was 3, current orientation is 0, back cam")
                        videoCapture.targetRotation = 3
                    } else {
                        log("initial orientation was 3, current orientation is 0, front cam")
                        videoCapture.targetRotation = 1
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 0 && rotation == 1) {
                    log("initial orientation was 3, current orientation is 1, both cam")
                    videoCapture.targetRotation = 1
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 0 && rotation == 2) {
                    log("initial orientation was 3, current orientation is 2, both cam")
                    videoCapture.targetRotation = 3
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 0 && rotation == 3) {
                    log("initial orientation was 3, current orientation is 3, both cam")
                    videoCapture.targetRotation = 3
                }
            }
        }

        // The chunk name comes from the current time, and the file is written straight into the
        // draft directory through FileOutputOptions.
        val name = "VID_${SimpleDateFormat(FILENAME_FORMAT, Locale.US)
            .format(System.currentTimeMillis())}.mp4"

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        }

        val targetFile = File(draftDir, name)
        val fileOutputOptions = FileOutputOptions.Builder(targetFile).build()

        // Reset guard flags for a fresh recording session
        isRecordingPaused = false
        // Reset for each chunk: only VideoRecordEvent.Start sets hasRecordingStarted, so any stop
        // requested before that becomes pendingStop.
        hasRecordingStarted = false
        pendingStop = false
        isWaitingForStart = true
        isAbortingRecording = false
        skipNextOnPause = false

        log("Recording prepared; waiting for VideoRecordEvent.Start. targetFile=${targetFile.absolutePath}")
        // Armed before start() so a Start that does not arrive within three seconds rolls this
        // chunk back.
        startRecordingStartWatchdog()

        try {
            // Switches the audio mode to MODE_NORMAL; resetMicrophone restores the captured mode
            // in onPause, and a failure here is only logged.
            audioManager?.mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            log("RecordingActivityCameraX", "Failed to set audio manager mode", e)
        }

        val pendingRecording = videoCapture.output
            .prepareRecording(activity, fileOutputOptions)

        // Audio is requested only when muteMicrophone last found RECORD_AUDIO granted; otherwise
        // the chunk is recorded without sound.
        if (audioEnabled) {
            pendingRecording.withAudioEnabled()
        }

        // Events for this chunk go to captureListener on the main thread; the returned Recording
        // is what safeStopRecording stops.
        currentRecording = pendingRecording
            .start(mainThreadExecutor, captureListener)

        Log.i("RecordingActivityCameraX", "Recording started")
    }


    /**
     * Starts a fresh instance with the same draft and paused flag, then finishes this one without
     * a transition; IS_RECORDING_PAUSED is true only when both isRecordingPaused and isRecording
     * are, so the new instance resumes recording only when a chunk was running and marked to
     * continue.
     */
    private fun reloadActivity() {
        val intent = Intent(activity, RecordingActivityCameraX::class.java).apply {
            draftDir?.let { putExtra(DRAFT_DIRECTORY, it as Parcelable) }
            putExtra(IS_RECORDING_PAUSED, isRecordingPaused && isRecording)
        }
        finish() //  close current instance
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Called when the user has finished recording a single video and it is saved
     */
    private fun finalizeVideo(outputUri: Uri) {
        // FileOutputOptions yields a file URI, so its path is the chunk file; an empty URI or path
        // stores nothing.
        if (outputUri != Uri.EMPTY && outputUri.path?.isNotEmpty() == true) {
            fileJustRecorded = File(outputUri.path!!)
            stopAndSaveRecording()
        }
    }

    /**
     * Both the ivVideo image and recordingIndicatorView follow the flag; recordingIndicatorView
     * must exist in the binding, or the !! throws.
     */
    private fun setRecordingIcon(isRecording: Boolean) {
        NLog.log(if (isRecording) "Recoding started" else "Recoding stopped")
        captureViewBinding?.ivVideo?.apply {
            setImageResource(
                if (isRecording) R.drawable.ic_video_started
                else R.drawable.ic_video
            )
        }
        // Recording indicator: a pause icon while recording, and a red/record icon while stopped.
        captureViewBinding?.recordingIndicatorView!!.setImageResource(if (isRecording) R.drawable.ic_pause else R.drawable.ic_record)
        captureViewBinding?.recordingIndicatorView!!.imageTintList = ColorStateList.valueOf(getResColor(if (isRecording) R.color.white else R.color.recordRed))
    }

    /**
     * Stops the recording if it has already started; otherwise marks the stop as pending.
     */
    private fun safeStopRecording(reason: String) {
        log("safeStopRecordingReason $reason")
        try {
            // Avoid calling stop() on a non-started recording. Defer until start if necessary.
            if (!hasRecordingStarted) {
                // Until Start arrives the request is kept in pendingStop, and the Start branch of
                // captureListener then calls stop(). After Start, stop() runs at once, and a null
                // currentRecording makes it a no-op.
                log("Recording has not started yet; marking stop as pending")
                pendingStop = true
                return
            }
            log("Calling stop() immediately (recording already started)")
            currentRecording?.stop()
        } catch (e: Exception) {
            log(TAG, "Exception in safeStopRecording", e)
        }
    }

    // -------- Defensive Start Watchdog Helpers --------
    private fun startRecordingStartWatchdog() {
        // Always cancel previous callbacks
        startWatchdogHandler.removeCallbacks(startWatchdogRunnable)
        // Removing earlier callbacks first keeps at most one timeout pending; the logged 3000 ms
        // matches START_WATCHDOG_TIMEOUT_MS.
        log("Arming recording start watchdog for 3000ms")
        startWatchdogHandler.postDelayed(startWatchdogRunnable, START_WATCHDOG_TIMEOUT_MS)
    }

    private fun cancelRecordingStartWatchdog() {
        log("Cancelling recording start watchdog")
        startWatchdogHandler.removeCallbacks(startWatchdogRunnable)
    }

    /**
     * Acts only while a start is still awaited, so a late watchdog after Start or Finalize returns
     * at once. It resets the recording flags, timer and icon, closes the Recording, re-enables the
     * controls, deletes the draft when it holds no file ending in mp4, and shows a toast.
     */
    private fun handleRecordingStartFailure(reason: String) {
        if (!isWaitingForStart) return // Already resolved
        isWaitingForStart = false
        log("Recording start failure: $reason")
        cancelRecordingStartWatchdog()
        // Mark abort mode while the failed start is cleaned up.
        isAbortingRecording = true
        // If we are still in pending stop phase, cancel it
        pendingStop = false
        // Mark internal state as fully stopped
        hasRecordingStarted = false
        isRecording = false
        isRecordingPaused = false
        recordingTimer?.cancelTimer()
        setRecordingIcon(false)
        // close() releases the Recording even though Start never came; a failure is only logged.
        try { currentRecording?.close() } catch (e: Exception) { log(TAG, "Error closing recording after start failure", e) }
        currentRecording = null
        fileJustRecorded = null
        isVideoSavedAndReadyToStartNextVideo = true
        userWentToExportScreen = false
        hasUserPressedBack = false
        // Reset UI enable state to allow retry
        captureViewBinding?.recordButtonContainer?.isEnabled = true
        captureViewBinding?.recordButtonContainer?.isClickable = true
        captureViewBinding?.ivFlipCamera?.isEnabled = true
        captureViewBinding?.ivFlipCamera?.isClickable = true
        captureViewBinding?.backView?.isEnabled = true
        captureViewBinding?.backView?.isClickable = true
        captureViewBinding?.exportView?.isEnabled = true
        captureViewBinding?.exportView?.isClickable = true
        // Clean up any files if we have no chunk videos recorded
        // (avoid deleting already-saved chunks for this draft)
        draftDir?.let { dir ->
            val hasVideos = dir.listFiles()?.any { it.name.endsWith("mp4") } == true
            // Only a draft without any mp4 file is deleted, so chunks already saved in a continued
            // draft are kept; draftDir and draftJsonManager are cleared so the next start creates
            // a new draft.
            if (!hasVideos) {
                log("Deleting empty draft after start failure: ${dir.absolutePath}")
                FileUtils.deleteRecursive(dir)
                draftDir = null
                draftJsonManager = null
            }
        }
        // Inform the user
        showToast(R.string.recording_failed_to_start)
        // Clear pending stop flag (already false, but be explicit)
        pendingStop = false
        isAbortingRecording = false
        // isAbortingRecording ends false, and skipNextOnPause makes the next onPause skip
        // stopping, since nothing is left to stop.
        skipNextOnPause = true
    }

    private fun setMicIcon(isMute: Boolean) {
        captureViewBinding?.ivMute?.apply {
            setImageResource(
                if (isMute) R.drawable.ic_mute
                else R.drawable.ic_unmute
            )
        }
    }

    /**
     * The listener runs on the main thread once the provider future is complete, at once if it
     * already is; it saves the setting, updates the icon, then switches the torch on the lens in
     * Settings. The catch covers only registering the listener, not errors inside it.
     */
    private fun toggleFlash(turnOn: Boolean, showSnackbarIfNotAvailable: Boolean) {
        try {
            cameraProviderFuture.addListener({
                Settings.shouldTurnFlashOn = turnOn
                setFlashIcon()
                getCurrentCamera()?.cameraControl?.enableTorch(turnOn)
            }, ContextCompat.getMainExecutor(activity))
        } catch (e: Exception) {
            showSnackbar(R.string.flash_not_supported, false)
        }
    }

    private fun setFlashIcon() {
        captureViewBinding?.ivFlash?.apply {
            setImageResource(
                if (Settings.shouldTurnFlashOn) R.drawable.ic_flash_on
                else R.drawable.ic_flash_off
            )
        }
    }

    /**
     * Stores fileJustRecorded in the draft JSON, recomputes the draft duration, then decides what
     * comes next: finish after a back press, open export, stay idle after a user stop, or rebind
     * to continue recording after a flip.
     */
    private fun stopAndSaveRecording() {
        Log.e("RecordingActivityCameraX","I am in stopAndSaveRecording")
        if(draftJsonManager == null) {
            Log.e("RecordingActivityCameraX","I am returning because draftJsonManager == null")
            return
        }

        // With no chunk file and no active recording there is nothing to store, so only the
        // merging service is started.
        if(fileJustRecorded == null && !isRecording) {
            Log.e("RecordingActivityCameraX","I am returning because fileJustRecorded == null && !isRecording")
            startMergingService()
            return
        }
        try {
            val fileLen = fileJustRecorded!!.length()
            log("stopAndSaveRecording inspecting file " + fileJustRecorded!!.absolutePath + " length=" + fileLen)
            // Only persist when we have an actual non-zero output file.
            if(fileLen > 0L) {
                // Duration comes from the file itself, or from the timer's chunk duration when
                // reading the file fails.
                var duration: Long
                // Initialize a variable to hold the retrieved duration.
                try {
                    Log.e("TheBug","I am trying to fetch video duration")
                    // First, attempt to retrieve duration using MediaMetadataRetriever.
                    duration = Utils.getVideoDuration(fileJustRecorded!!)
                    log("Duration retrieved successfully from MediaMetadataRetriever: $duration")
                    Log.e("CameraX","This is my duration $duration")
                } catch (e: Exception) {
                    // If that fails, fall back to the recordingTimer's duration.
                    duration = recordingTimer!!.chunkDuration
                    log("Retrieving duration from MediaMetadataRetriever failed. Duration from recordingTimer: $duration")
                }
                val currentVideoData = VideoJsonData(
                    fileJustRecorded!!,
                    duration,
                    0,
                    !isFrontCam,
                    false
                )
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent("ACTION_SINGLE_DRAFT_MERGE_START_IN_SERVICE").apply {
                        putExtra("DATA_SINGLE_DRAFT_MERGE_START_IN_SERVICE", draftDir as Parcelable)
                    }
                )
                // ensuring that we don't add duplicate video data to draftJsonManager.draftJsonData.camVideos.
                if(!draftJsonManager!!.draftJsonData.camVideos.contains(currentVideoData)) {
                    // A chunk equal to one already listed, by VideoJsonData equality, is not added
                    // again; instead the merging service is started and the method returns before
                    // the draft is rewritten.
                    draftJsonManager!!.draftJsonData.camVideos.add(currentVideoData) // Append new video data.
                } else {
                    startMergingService()
                    return
                }
            } else {
                // A zero-length file is not stored, but the draft is still marked unmerged and its
                // duration recalculated below.
                log("Not adding file to draft because length <= 0 (likely start watchdog triggered)")
            }
        } catch (e: Exception) {
            // Any exception above, such as a missing chunk file while isRecording is true, deletes
            // the partial chunk and, if no mp4 remains, the draft directory; the JSON is still
            // updated below.
            log("Nonstop", "RuntimeException while stopping recording", e)
            log("Recording was stopped instantly, so clearing up files")
            cleanUpFilesOnErrorWhenRecording()
        }
        // The draft has new content, so it is marked unmerged and stamped with the current time in
        // milliseconds.
        draftJsonManager!!.draftJsonData.isMerged = false // this is a new video, so we need to mark draftJsonManager.draftJsonData.merged as false
        draftJsonManager!!.draftJsonData.lastModified = (DateTime.now().millis)
        // Calculate the total duration of the draft by fetching the duration of each video.
        var duration: Long

        log("Calculating total duration of the draft (${draftDir!!.name})")
        // Retrieve the list of videos for the player from the draft manager.
        val videosForPlayer = draftDir!!.getVideosForPlayerFromJsonManager(draftJsonManager!!)
        // The total is the sum of each playable chunk's duration, e.g. 4000 and 6500 give 10500; a
        // total of 0 or less, or any read failure, falls back to the timer's complete duration.
        try {
            duration = 0
            // Iterate over each video and sum their durations.
            videosForPlayer.forEach {
                log("Retrieving duration of ${getFileNameWithParent(it.videoFile)}")
                duration += Utils.getVideoDuration(it.videoFile)
            }
            log("Checking duration of video(s) if it is greater than 0")
            // If duration is not greater than 0, trigger an exception to handle the fallback.
            if(duration <= 0L) {
                log("Duration of video(s) was 0 or less")
                throw Exception("Unable to retrieve duration")
            }
        // duration should not be zero or less
        } catch (e: Exception) {
            log("Unable to calculate duration, retrieving duration from recordingTimer")
            Log.e("TheBug","Exception, You're trying to fetch duration of file which is being process so not possible")
            log("Exception, You're trying to fetch duration of file which is being process so not possible")
            duration = recordingTimer!!.completeDuration
        }
        log("Total duration of draft is $duration")
        // Update the draft duration in the draft manager.
        draftJsonManager!!.draftJsonData.duration = duration
        draftJsonManager!!.write()

        // Clearing the file and setting the ready flag lets the next record tap start a new chunk.
        fileJustRecorded = null
        isVideoSavedAndReadyToStartNextVideo = true
        Log.e("RecordingActivityCameraX","The value of userWentToExportScreen is $userWentToExportScreen")

        // A back press takes precedence over export: the timer is cancelled unless the draft was
        // resumed, the auto-saved message is requested only when the user was not heading to
        // export, merging starts and the activity finishes.
        if (hasUserPressedBack) {
            if (!isResumed) {
                recordingTimer?.cancelTimer()
            }
            setResult(RESULT_OK, Intent().apply {
                putExtra(RET_IS_VIDEO_RECORDED, true)
                putExtra(RET_SHOW_AUTO_SAVED_MESSAGE, !userWentToExportScreen)
            })
            startMergingService()
            finish()
            return
        }

        // Export: the timer is paused and the export screen opened; moveToExportActivity also
        // finishes this activity.
        if (userWentToExportScreen) {
            recordingTimer!!.pauseTimer(false)
            moveToExportActivity()
            return
        }

        if (draftDir == null)
            return

        // A stop by the user or by onPause left isRecording false, so recording does not continue.
        if (isRecording.not()) {
            return
        }

        // A stop from the flip button leaves isRecording true: after an earlier rebind failure the
        // activity restarts with the draft, otherwise the camera is rebound and startCamera clicks
        // record to begin the next chunk on the new lens.
        if (Settings.canFlipCamera.not()) {
            cameraProvider.unbindAll()
            reloadActivity()
            return
        }

        isRecordingPaused = true
        startCamera()

    }

    /**
     * Passes the draft directory to ExportActivity and finishes, so this screen is removed from
     * the back stack.
     */
    private fun moveToExportActivity() {
        val exportIntent = Intent(activity, ExportActivity::class.java)
        exportIntent.putExtra("IS_FROM_RECORDING", true)
        exportIntent.putExtra("DRAFT_DIR_PATH", draftDir as Parcelable)

        startActivity(exportIntent)
        finish()
    }

    /**
     * Deletes the partial chunk and, when no mp4 remains, the whole draft directory; without a
     * draft it returns before resetting the timer, icon and flags.
     */
    private fun cleanUpFilesOnErrorWhenRecording() {
        log("We're in now cleanUpFilesOnErrorWhenRecording function")
        if (fileJustRecorded != null) {
            fileJustRecorded!!.delete()
            fileJustRecorded = null
        }
        draftDir?.let { dir ->
            val hasSavedVideos = dir.listFiles()?.any { it.name.endsWith("mp4") } == true
            if (!hasSavedVideos) {
                FileUtils.deleteRecursive(dir)
            }
        } ?: return

        recordingTimer!!.pauseTimer(false)
        setRecordingIcon(false)
        isRecording = false
        isRecordingPaused = false
    }

    /**
     * Called when the interstitial is dismissed: when idle it opens export at once; a running
     * chunk is stopped and its Finalize opens export through userWentToExportScreen, which the
     * export button set before the ad.
     */
    internal fun startExportActivity() {
        Log.e("RecordingActivityCameraX","The value for variable isRecording is $isRecording")
        if (isRecording.not()) {
            moveToExportActivity()
            return
        }
        isRecording = false
        safeStopRecording("startExportActivity")
        isRecordingPaused = true
    }


    enum class UiState {
        IDLE,
        RECORDING,
        FINALIZED,
        RECOVERY,
    }

    /**
     * Returns parent and file name joined by a slash for log lines, e.g. child.mp4 in folder d
     * gives d/child.mp4, or just the name when there is no parent.
     */
    private fun getFileNameWithParent(file: File): String {
        return file.parentFile?.let { parent ->
            parent.name + "/" + file.name
        } ?: file.name
    }

    /**
     * Picks the lens from Settings; startCamera binds its use cases to this selector.
     */
    private fun getCameraSelector(): CameraSelector {
        return if (Settings.shouldUseFrontCamera) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }
    }


    /**
     * Removes the back callback registered in onCreate and drops the chunk reference.
     */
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

        return (stabilizationModes != null
                && stabilizationModes.contains(CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON))
    }

    private interface OnCameraOpenedListener {
        fun onOpened()
    }


    

    /**
     * Binds the chosen lens to read its capabilities, then on the main thread builds a Preview and
     * a VideoCapture with the supported quality, unbinds everything, binds both and re-applies the
     * exposure index. If binding fails, flips switch to the restart path and the activity reloads.
     * A pending isRecordingPaused is then cleared and turned into a record click.
     */
    private fun startCamera() {
        // --- Make sure a default resolution is set ---
        setUpDefaultResolutionForDeviceIfNotSet()

        // --- Select the camera ---
        camera = cameraProvider.bindToLifecycle(
            activity,
            if (isFrontCam) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        )

        commonQuality = getQualityFromSettings()
        

        //--- Set up CameraX listeners
        cameraProviderFuture.addListener({
            // The future completed in onCreate, so get() returns the same provider without
            // blocking.
            cameraProvider = cameraProviderFuture.get()

            // --- Stabilization Support ---
            val stabilizationSupported = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Preview stabilization is requested only on API 33 (TIRAMISU) and above, and only
                // when the lens reports support.
                Preview.getPreviewCapabilities(camera.cameraInfo).isStabilizationSupported
            } else {
                false
            }


            // --- Initialize camera preview ---
            preview = Preview.Builder().setPreviewStabilizationEnabled(stabilizationSupported).build()
            preview.setSurfaceProvider(captureViewBinding?.previewView?.surfaceProvider )


            //--- QUALITY\RESOLUTION ---
            NLog.log("Camera Quality: ${commonQuality?.getNameString()}")

            // Either a quality the lens supports or the HD fallback.
            val quality = getQualityFromSettings()
            log("Using recording quality: ${quality?.getNameString()}")

            // --- Initialize video capture and different recording settings ---
            val recorder = Recorder.Builder().setQualitySelector(QualitySelector.from(quality!!)).build()

            // Video stabilization is enabled only when the Recorder reports support for this lens.
            val videoStabilizationSupported = Recorder.getVideoCapabilities(camera.cameraInfo).isStabilizationSupported

            // Front-lens output is mirrored and back-lens output is not; videoCapture is first
            // assigned here, so startRecordingCameraX can run only after this listener has.
            videoCapture = VideoCapture.Builder(recorder)
                .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
                .setVideoStabilizationEnabled(videoStabilizationSupported)
                .build()

            // --- Select the camera chosen in settings ---
            val cameraSelector = getCameraSelector()

            // unbindAll also removes the bindings made by getCurrentCamera and by the lens probing
            // in onCreate before preview and video are bound.
            try {
                // --- Clear all bound use cases before rebinding ---
                cameraProvider.unbindAll()
                
                // --- Bind use cases to lifecycle ---
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, videoCapture)
                setExposureIndex(currentExposureValue)
                

            } catch (exc: Exception) {
                log("RecordingActivityCameraX","failed on camera binding: $exc")
                // Persisted, so later flips go through unbindAll and reloadActivity instead of
                // rebinding in place.
                Settings.canFlipCamera = false
                reloadActivity()

                Log.e("RecordingActivityCameraX", "Use case binding failed", exc)
            }

            //After above camera bind operation is completed, start recording if it was paused
            if (isRecordingPaused) {
                // Cleared before the click so a later bind does not start another chunk; the click
                // goes through the record button's handler, including its free-space check.
                isRecordingPaused = false
                captureViewBinding?.recordButtonContainer?.performClick()
            }


        }, ContextCompat.getMainExecutor(this))
    }

    private fun resetUIandState(reason: String) {
        showUI(UiState.IDLE, reason)
        cameraIndex = 0
        qualityIndex = DEFAULT_QUALITY_IDX
    }


    
    private fun showUI(state: UiState, status: String = "idle") {
        when (state) {
            UiState.FINALIZED -> {
                recordingTimer?.pauseTimer(false)
                

            }

            UiState.IDLE -> {

            }

            UiState.RECORDING -> {

            }

            else -> {
                Log.e("RecordingActivityCameraX", "Error: showUI($state) is not supported")
                return
            }
        }
    }


    /**
     * Starts MergingService in the foreground with the draft's name, which is null when no draft
     * exists.
     */
    private fun startMergingService() {
        ContextCompat.startForegroundService(this, Intent(this, MergingService::class.java).putExtra("DRAFT_NAME", draftDir?.name))
    }

    /**
     * Does nothing while an ad is held; the ad unit depends on App.isInDebugMode(). A loaded ad
     * gets a callback that only clears the reference on dismissal, which the export button
     * replaces with InterstitialAdCallback. A failed load leaves interstitialAd null, and the next
     * onResume tries again.
     */
    private fun loadInterstitialAd() {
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
                                interstitialAd = null
                            }
                        }
                }
            })
    }

    data class CameraCapability(val camSelector: CameraSelector, val qualities: List<Quality>)

    /**
     * Callback attached by the export button right before the ad is shown.
     */
    class InterstitialAdCallback(private val activity: RecordingActivityCameraX) :
        FullScreenContentCallback() {

        /**
         * After dismissal the ad is used up, so the reference is cleared and the export continues
         * through startExportActivity.
         */
        override fun onAdDismissedFullScreenContent() {
            // Called when ad is dismissed.
            // Set the ad reference to null.
            activity.interstitialAd = null
            activity.startExportActivity()
        }

        /**
         * On a failed show the reference is cleared but export is not started; the next export tap
         * then takes the path without an ad.
         */
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when ad fails to show.
            activity.interstitialAd = null
        }
    }
}
