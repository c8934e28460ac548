package evtalor.nonstop.cam.ui.activities

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recording
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import java.util.concurrent.ScheduledFuture
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityRecordingBinding
import evtalor.nonstop.cam.helper.DataCalculator
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.RecordingTimer
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.utils.DateTimeUtils
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.Utils
import evtalor.nonstop.cam.utils.getNameString

@Suppress("DEPRECATION")
class RecordingActivityCameraX : BaseActivity() {
    companion object

    lateinit var cameraProvider: ProcessCameraProvider
    private var isRecording = false
    private var isRecordingPaused = false
    private var skipNextOnPause = false
    private var isAbortingRecording = false
    private var hasRecordingStarted = false
    private var audioEnabled = false
    private var currentRecording: Recording? = null
    private var isFrontCam = Settings.shouldUseFrontCamera()
    lateinit var camera: Camera
    var hasUserPressedBack = false
    var userWentToExportScreen = false
    private var cameraIndex = 0 // Default to back camera
    private var qualityIndex = 0

    private var draftDir: DraftDir? = null
    private var recordingTimer: RecordingTimer? = null
    private var captureViewBinding: ActivityRecordingBinding? = null
    private fun getCurrentCamera(): Camera? {
        return try {
            val activity = getActivity()
            // Reads the setting, not isFrontCam. Any bind failure shows a toast and returns null.
            val selector = if (Settings.shouldUseFrontCamera()) 
                CameraSelector.DEFAULT_FRONT_CAMERA 
            else CameraSelector.DEFAULT_BACK_CAMERA
            cameraProvider.bindToLifecycle(activity as LifecycleOwner, selector)
        } catch (e: Exception) {
            log(e.toString())
            showToast("Camera not found")
            null
        }
    }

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

    private fun getBestSupportedQuality(): Quality {
        // Reads camera.cameraInfo, so the lateinit camera must be assigned before this runs or an
        // UninitializedPropertyAccessException is thrown.
        val supportedQualities = QualitySelector.getSupportedQualities(camera.cameraInfo)
        val filteredQualities = supportedQualities.filter {
            it in listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)
        }
        
        // Return the best available quality in order of preference
        val preferenceOrder = listOf(Quality.FHD, Quality.HD, Quality.UHD, Quality.SD)
        // Preference here favours FHD, then HD, before UHD, unlike getSupportedQuality which puts
        // UHD first. When none of the four qualities is reported by the camera, HD is returned
        // even though it is not in the supported list.
        return preferenceOrder.firstOrNull { it in filteredQualities } ?: Quality.HD
    }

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

    private fun setDrafts() {
        Log.e("CameraX", "I am in RecordingCameraXActivity")
        draftDir?.let {
            val data = it.createDraftJsonManager(false).draftJsonData
            val duration = data.duration
            captureViewBinding?.textTimer?.text = DateTimeUtils.getDurationFromMillis(duration, true)
            // Restores the timer to the draft's saved duration and marks it started but paused, so
            // the next resume continues counting from there. For example, a saved 3723000 ms shows
            // as hour 1, minute 2, second 3. Throws if setRecorderTimer has not run first.
            recordingTimer!!.let { it2 ->
                it2.hour = DateTimeUtils.getHourFromDuration(duration)
                it2.minute = DateTimeUtils.getMinuteFromDuration(duration)
                it2.second = DateTimeUtils.getSecondFromDuration(duration)
                it2.isStarted = true
                it2.isPaused = true
                it2.completeDuration = duration
            }
            draftJsonManager = DraftJsonManager(it, false)
            val initialOrientation = data.initialOrientation

            // Drafts without a saved initial orientation leave the orientation container at its
            // layout default.
            initialOrientation?.let {
                findViewById<View>(R.id.originalOrientationContainer).visibility = View.VISIBLE
                val originalOrientationView = findViewById<ImageView>(R.id.originalOrientationView)
                val originalOrientationText = findViewById<TextView>(R.id.originalOrientationText)
                val draftManager = draftJsonManager!!
                // Orientation values are read differently by recorder type. For CAMERAX drafts
                // they are rotation indices, where 1 and 3 mean landscape and 0 and 2 mean
                // portrait. For other drafts they are degrees, where 0 and 180 mean landscape and
                // 90 and 270 mean portrait. Any other value leaves the view's default icon and
                // text in place.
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

    private fun setExportViewListener() {
        captureViewBinding?.exportView?.setOnClickListener {
            NLog.log("Export Clicked")
            recordingTimer?.pauseTimer(true)
            
            // The timer is paused before this check, so even a tap with no draft pauses it.
            if (draftDir == null) {
                showSnackbar(R.string.please_record_video_first, false)
                return@setOnClickListener
            }
            
            userWentToExportScreen = true
            
            // With no active recording, export opens at once. Otherwise it waits for the stop to
            // finish.
            if (currentRecording == null) {
                moveToExportActivity()
            } else {
                safeStopRecording("export-clicked")
            }
        }
    }

    private fun setFlipCameraListener() {
        captureViewBinding?.ivFlipCamera?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                log("Flip camera view clicked")
                // Flip and export stay disabled for 3000 ms, so repeated taps cannot start
                // overlapping camera rebinds or an export mid-switch.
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
                cameraIndex = if (!Settings.shouldUseFrontCamera()) 1 else 0
                qualityIndex = 0

                isFrontCam = !isFrontCam
                Settings.setShouldUseFrontCamera(isFrontCam)
                setInitialFlashLightConditions()

                switchCameraAndDisableViewForSomeTime(view)
                log(if (isFrontCam) "Front camera selected" else "Back camera selected")

                if (currentRecording == null) {
                    // When flipping is not allowed while bound, all use cases are unbound and the
                    // activity is reloaded instead of rebinding in place.
                    if (Settings.canFlipCamera()) {
                        isRecordingPaused = false
                        startCamera()
                    } else {
                        cameraProvider.unbindAll()
                        reloadActivity()
                    }
                } else {
                    // While recording, the current take is stopped and the state is marked paused,
                    // so recording continues as a new take on the other camera.
                    safeStopRecording("flip-camera")
                    if (hasRecordingStarted) {
                        currentRecording = null
                    }
                    isRecordingPaused = true
                }
            }
        })
    }


    private fun switchCameraAndDisableViewForSomeTime(v: View) {
        if (isRecording) {
            recordingTimer?.pauseTimer(true)
        }
    }

    private fun setRecorderTimer() {
        recordingTimer = RecordingTimer(this, 1, setRecorderTimerListener = gotTimer@{
            Log.e("Recording", it.toString())
            log(it.toString())
            captureViewBinding?.textTimer?.text = it
        }) {
            val b: Long = Utils.freeInternalMemory

            val dc = DataCalculator(b)
            log("Disk space left: " + dc.toHumanReadableUnit())
            // Runs on the timer's second callback. Below 800 MB of free internal storage the
            // recording is stopped and a non-cancelable sheet is shown. Its only option finishes
            // the activity.
            if (dc.toMB() < 800) {
                safeStopRecording("low-disk-space")
                val lbsd = ListBottomSheetDialog(this)
                lbsd.setCancelable(false)
                lbsd.setMessage(
                    getString(R.string.low_disk_space_video_paused),
                    isStartAlignment = false
                )
                lbsd.addOption(
                    ListBottomSheetDialog.Companion.Data(
                        null,
                        getString(R.string.ok)
                    )
                )
                lbsd.setOptionClickListener { _, _ -> finish() }
                // The sheet is shown only while the activity is still alive, because showing a
                // dialog on a finishing or destroyed activity fails.
                if (!isActivityFinishingOrDestroyed()) {
                    lbsd.show()
                }
            }
        }

    }


  

    override fun onResume() {
        super.onResume()
        if (!Settings.getIsSubscribed()) {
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

        // The back and export flags are cleared only while nothing is recording. A recording still
        // being stopped keeps its flags, so its stop handling still knows where the user was
        // going.
        if (currentRecording == null) {
            hasUserPressedBack = false
            userWentToExportScreen = false
        }
         

        // Kill merging service
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                     killMergingService()
                }
            }
        }, 300)
        muteMicrophone(Settings.shouldMuteRecording())

        draftJsonManager?.readAndUpdateSelf()
    }

    override fun onPause() {
        super.onPause()
        reduceAlphaScheduleFeatured?.cancel(true)
        makeFocusScheduledFuture?.cancel(true)
        cancelAllAnimation()
        recordingTimer?.pauseTimer(false)
        resetMicrophone()
        setRecordingIcon(false)

        // Skip cleanup for failed starts
        if (isAbortingRecording || skipNextOnPause) {
            log("Skipping onPause cleanup due to start failure abort")
            isAbortingRecording = false
            skipNextOnPause = false //reset
            return
        }


        // When the user is heading to export, the export path stops the recording itself, so this
        // stop is skipped to avoid a second stop.
        if (isRecording && !userWentToExportScreen) {
            isRecording = false
            safeStopRecording("onPause")
            isRecordingPaused = true
            recordingTimer?.pauseTimer(false)
        } else {
            resetMicrophone()
            log("RecordingActivityCameraX closed")
        }
    }


    /**
     * Int.MIN_VALUE is the sentinel for "not yet captured". The audio mode is saved once, on the
     * first muteMicrophone call that has permission, and resetMicrophone restores it.
     */
    var workingAudioMode: Int = Int.MIN_VALUE
    var audioManager: AudioManager? = null

    private fun muteMicrophone(shouldMute: Boolean) {
        // Without RECORD_AUDIO, audio is marked disabled and the mic icon is set before any
        // AudioManager access.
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
        // Uses the audioManager field, not the local manager, so while that field is null the mute
        // state is not changed.
        audioManager?.isMicrophoneMute = shouldMute
        audioEnabled = true
    }

    private fun resetMicrophone() {
        // muteMicrophone(false) is called first, so the original mode is captured before it is
        // restored below.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        muteMicrophone(false)
        if (workingAudioMode != Int.MIN_VALUE) {
            audioManager.mode = workingAudioMode
        }

    }

    var reduceAlphaScheduleFeatured: ScheduledFuture<*>? = null
    var makeFocusScheduledFuture: ScheduledFuture<*>? = null
    private fun setFlashModeListener() {
    }

    var numberOfTimesPressed = 0

    private fun setCaptureViewInfo(binding: ViewBinding) {
        captureViewBinding = binding as ActivityRecordingBinding
        captureViewBinding?.let {
            it.tvTimeLimit.text = getString(R.string.craft_stunning_video)
            
            // An existing draft directory means this session continues a draft rather than
            // starting a new recording.
            if (draftDir != null) {
                isNewRecording = false
                it.tvInitDraft.visibility = View.VISIBLE
            } else {
                isNewRecording = true
            }
        }
        setExportViewListener()
        // Must run before setDrafts, which dereferences recordingTimer with !!.
        setRecorderTimer()
        setFlipCameraListener()
        setTorchListener()
    }
     
 
    private fun setRecordingIcon(isRecording: Boolean) {
        val ic = if (isRecording) {
            R.drawable.ic_pause_status_circle_red
        } else {
            R.drawable.ic_play_status_circle_orange
        }
        captureViewBinding?.recordingStatus?.setFixedImageResource(ic)
    }

    var draftJsonManager: DraftJsonManager? = null


    override fun getXmlName(): String {
        return "activity_recording_min"
    }

  
}
