package evtalor.nonstop.cam.ui.activities

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.video.Recording
import com.google.android.material.slider.Slider
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityRecordingBinding
import evtalor.nonstop.cam.helper.DataCalculator
import evtalor.nonstop.cam.helper.RecordingTimer
import evtalor.nonstop.cam.services.MergingService
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.Utils

class RecordingActivityCameraX : BaseActivity() {
	
	companion object
	
	private var captureViewBinding: ActivityRecordingBinding? = null
	private lateinit var camera: Camera
	
	private var currentRecording: Recording? = null
	private var isRecording = false
	private var recordingTimer: RecordingTimer? = null
	private var makeFocusScheduledFuture: ScheduledFuture<*>? = null
	private val makeFocusImageHideScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
	private var isSliderMoving: Boolean = false
	private var exposureAvailable = false
	private var currentExposureValue = 0
	private var audioEnabled = false
	private var audioManager: AudioManager? = null
	private var isRecordingPaused = false
	private var isVideoSavedAndReadyToStartNextVideo = false
	private var hasRecordingStarted = false
	
	private fun getExposureRange() {
		val exposureState = camera.cameraInfo.exposureState
		if (exposureState.isExposureCompensationSupported) {
			val min = exposureState.exposureCompensationRange.lower.toFloat()
			val max = exposureState.exposureCompensationRange.upper.toFloat()
			Log.d("ExposureRange", "Min: $min, Max: $max")
			captureViewBinding?.exposureSlider?.valueFrom = min
			captureViewBinding?.exposureSlider?.valueTo = max
			// The slider starts at 0, the neutral compensation index, which lies inside the
			// supported range reported by the camera.
			captureViewBinding?.exposureSlider?.value = 0.0F
			exposureAvailable = true
			log("Exposure is available on this device")
		} else {
			log("Exposure is not available on this device")
			exposureAvailable = false
		}
		
		// Slider values are truncated to Int because the exposure compensation index is an integer
		// step; moving the slider cancels any pending hide so the controls stay visible while in
		// use.
		captureViewBinding?.exposureSlider?.addOnChangeListener { _, value, _ ->
			val intValue: Int = value.toInt()
			setExposureIndex(intValue)
			currentExposureValue = intValue
			isSliderMoving = true
			makeFocusScheduledFuture?.cancel(true)
		}
		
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
							// The scheduler runs on a background thread, so view changes are
							// posted to the UI thread.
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
	
	private fun setExposureIndex(events: Int, resetIndex: Boolean? = false) {
		val cameraControl: CameraControl = camera.cameraControl
		// The slider is moved only when resetting, so setting a value from the slider's own
		// listener does not feed back into it.
		if (resetIndex == true) captureViewBinding?.exposureSlider?.apply { value = events.toFloat() }
		cameraControl.setExposureCompensationIndex(events)
	}
	
	private fun setInitialFlashLightConditions() {
		toggleFlash(Settings.shouldTurnFlashOn(), false)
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
		captureViewBinding?.backView?.setOnClickListener {
			onBackPressedDispatcher.onBackPressed()
		}
	}
	
	// Returns the elements present in both lists
	private fun <T> List<T>.findCommon(other: List<T>): Set<T> {
		// The result is a set, so duplicates collapse, and order is not kept.
		return this.toMutableSet().apply { retainAll(other.toSet()) }
	}
	
	// Function to set zoom view
	private fun setZoomView() {
		val zoomView = findViewById<TextView>(R.id.zoomView)
		zoomView.visibility = View.GONE
	}
	
	// Function to set flash listener
	private fun setFlashListener() {
		captureViewBinding?.ivFlash?.setOnClickListener { view ->
			if (!hasPermission(Manifest.permission.CAMERA)) {
				showSnackbar(R.string.camera_and_mic_permission_required, false)
				return@setOnClickListener
			}
			// The button is locked for one second so repeated taps cannot toggle the flash several
			// times before the camera applies the change.
			view.isEnabled = false
			view.isClickable = false
			Handler(Looper.getMainLooper()).postDelayed({
				view.isEnabled = true
				view.isClickable = true
			}, 1000)
			toggleFlash(!Settings.shouldTurnFlashOn(), true)
		}
	}
	
	private fun setMuteListener() {
		captureViewBinding?.ivMute?.setOnClickListener { view ->
			if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
				showSnackbar(R.string.camera_and_mic_permission_required, false)
				return@setOnClickListener
			}
			// Same one-second lock as the flash button, to keep rapid taps from flipping the mute
			// state back and forth.
			view.isEnabled = false
			view.isClickable = false
			Handler(Looper.getMainLooper()).postDelayed({
				view.isEnabled = true
				view.isClickable = true
			}, 1000)
			// Toggle mute state
			val shouldMute = !Settings.shouldMuteRecording()
			
			// Mute or unmute the microphone
			muteMicrophone(shouldMute)
			
			// The mute setting and the microphone state are stored only when audio is enabled;
			// otherwise the saved preference stays unchanged and the user is told the microphone
			// permission is needed.
			if (audioEnabled) {
				// Audio is enabled, update UI and audio manager
				setMicIcon(shouldMute)
				Settings.setShouldMuteRecording(shouldMute)
				audioManager?.isMicrophoneMute = shouldMute
				log("Microphone set to mute: $shouldMute")
			} else {
				showSnackbar(R.string.mic_permission_message, false)
			}
		}
	}
	
	// Function to set record button listener
	private fun setRecordButtonListener() {
		captureViewBinding?.recordButtonContainer?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				val freeDiskSpace = Utils.getFreeInternalMemory()
				val formattedValue = DataCalculator(freeDiskSpace)
				log("Disk space left: ${formattedValue.toHumanReadableUnit()}")
				// Below 800 MB free the recording is refused and the only option closes the
				// screen; the dialog cannot be cancelled, so the user cannot dismiss it and keep
				// recording.
				if (formattedValue.toMB() < 800) { // When device is low on memory, consider 800MB as minimum threshold
					log("I am showing device low space alert and I am not starting the video")
					val dialog = ListBottomSheetDialog(getActivity())
					dialog.setCancelable(false)
					dialog.setMessage(getString(R.string.insufficient_space), false)
					dialog.addOption(
						ListBottomSheetDialog.Companion.Data(
							null,
							getString(R.string.ok)
						)
					)
					dialog.setOptionClickListener { _, _ ->
						finish()
					}
					// Showing a dialog on a finishing or destroyed activity would fail, so it is
					// skipped in that case.
					if (!isActivityFinishingOrDestroyed()) {
						dialog.show()
					}
				} else {
					// Re-enables the controls 1.5 seconds after any tap that passed the space
					// check, including the ones disabled just below, so the record, flip and back
					// buttons never stay locked after a start.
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
					// Starting a new clip is allowed only after the previous one has been saved;
					// otherwise a tap stops the current clip. The flag is cleared before
					// startRecordingCameraX so a second tap in the same window cannot start
					// another recording.
					if (isVideoSavedAndReadyToStartNextVideo) {
						// Flip, back and record are disabled while the recording starts so the
						// camera is not rebound or the screen left mid-start; exportView is only
						// re-enabled by the delayed block, never disabled here.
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
						setRecordingIcon(false)
						isRecording = false
						safeStopRecording("record-button-toggle")
						// The recording reference is dropped only once a recording has actually
						// started, so a stop before the first start leaves currentRecording as it
						// was.
						if (hasRecordingStarted) {
							currentRecording = null
						}
						isRecordingPaused = true
						recordingTimer?.pauseTimer(true)
					}
				}
			}
		})
	}
	
}
