package evtalor.nonstop.cam.ui.activities

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import org.joda.time.DateTime
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityRecordingBinding
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.RecordingTimer
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.utils.FileUtils
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.Utils

class RecordingActivityCameraX : BaseActivity() {

    private var draftDir: DraftDir? = null
    private var draftJsonManager: DraftJsonManager? = null
    private var fileJustRecorded: File? = null
    private var isVideoSavedAndReadyToStartNextVideo = true
    private var currentRecording: Recording? = null
    private var recordingTimer: RecordingTimer? = null
    private var isRecording = false
    private var isFrontCam = false
    private var isResumed = false
    private var isRecordingPaused = false
    private var userWentToExportScreen = false
    private var hasUserPressedBack = false
    private var skipNextOnPause = false
    // Start watchdog & lifecycle tracking
    private var isWaitingForStart = false
    private var hasRecordingStarted = false
    private var pendingStop = false
    private val startWatchdogHandler = Handler(Looper.getMainLooper())
    private val startWatchdogRunnable = Runnable { handleRecordingStartFailure("Start watchdog timeout") }
    // True while a failed recording start is being cleaned up.
    private var isAbortingRecording = false
    
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var cameraProvider: ProcessCameraProvider
    private var captureViewBinding: ActivityRecordingBinding? = null

    private fun reloadActivity() {
        val intent = Intent(activity, RecordingActivityCameraX::class.java).apply {
            // DraftDir is passed as Parcelable so the new instance keeps appending to the same
            // draft.
            draftDir?.let { putExtra("DRAFT_DIRECTORY", it as Parcelable) }
            // Paused state is carried only if a recording was active, so a fresh instance never
            // starts in a paused state.
            putExtra("IS_RECORDING_PAUSED", isRecordingPaused && isRecording)
        }
        finish() //  close current instance
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Called when the user has finished recording a single video and it is saved
     */
    private fun finalizeVideo(outputUri: Uri) {
        // Uri.EMPTY or a path-less URI means no output file exists, so nothing is finalized.
        if (outputUri != Uri.EMPTY && outputUri.path?.isNotEmpty() == true) {
            fileJustRecorded = File(outputUri.path!!)
            stopAndSaveRecording()
        }
    }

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
        log("Arming recording start watchdog for 3000ms")
        startWatchdogHandler.postDelayed(startWatchdogRunnable, 3000L)
    }

    private fun cancelRecordingStartWatchdog() {
        log("Cancelling recording start watchdog")
        startWatchdogHandler.removeCallbacks(startWatchdogRunnable)
    }

    /**
     * Idempotent: once isWaitingForStart is cleared, later calls from the watchdog or an error
     * event return immediately.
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
        recordingTimer?.pauseTimer(false)
        recordingTimer?.cancelTimer()
        setRecordingIcon(false)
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
        // The recovery can be followed by a pause event that must not be treated as a user leaving
        // mid-recording.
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

    private fun toggleFlash(turnOn: Boolean, showSnackbarIfNotAvailable: Boolean) {
        try {
            // Work is deferred until the camera provider is ready; the listener runs on the main
            // thread, so the UI icon can be changed directly.
            cameraProviderFuture.addListener({
                Settings.setShouldTurnFlashOn(turnOn)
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
                if (Settings.shouldTurnFlashOn()) R.drawable.ic_flash_on
                else R.drawable.ic_flash_off
            )
        }
    }

    private fun stopAndSaveRecording() {
        Log.e("RecordingActivityCameraX","I am in stopAndSaveRecording")
        if(draftJsonManager == null) {
            Log.e("RecordingActivityCameraX","I am returning because draftJsonManager == null")
            return
        }

        // With no file and no active recording there is nothing to persist, so the draft as it
        // stands is handed to the merging service.
        if(fileJustRecorded == null && !isRecording) {
            Log.e("RecordingActivityCameraX","I am returning because fileJustRecorded == null && !isRecording")
            startMergingService()
            return
        }
        try {
            var hasFlippedCamera = isFrontCam
            // Reached only when fileJustRecorded is set or a recording is still marked active; a
            // null file with isRecording true throws here and lands in the cleanup branch below.
            val fileLen = fileJustRecorded!!.length()
            log("stopAndSaveRecording inspecting file " + fileJustRecorded!!.absolutePath + " length=" + fileLen)
            // Only persist when we have an actual non-zero output file.
            if(fileLen > 0L) {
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
                    !hasFlippedCamera,
                    false
                )
                // The broadcast is sent before the duplicate check, so a repeated finalize still
                // triggers a single-draft merge.
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent("ACTION_SINGLE_DRAFT_MERGE_START_IN_SERVICE").apply {
                        putExtra("DATA_SINGLE_DRAFT_MERGE_START_IN_SERVICE", draftDir as Parcelable)
                    }
                )
                // ensuring that we don't add duplicate video data to draftJsonManager.draftJsonData.camVideos.
                if(!draftJsonManager!!.draftJsonData.camVideos.contains(currentVideoData)) {
                    draftJsonManager!!.draftJsonData.camVideos.add(currentVideoData) // Append new video data.
                } else {
                    startMergingService()
                    return
                }
            } else {
                log("Not adding file to draft because length <= 0 (likely start watchdog triggered)")
            }
        } catch (e: Exception) {
            log("Nonstop", "RuntimeException while stopping recording", e)
            log("Recording was stopped instantly, so clearing up files")
            cleanUpFilesOnErrorWhenRecording()
        }
        draftJsonManager!!.draftJsonData.merged = false // this is a new video, so we need to mark draftJsonManager.draftJsonData.merged as false
        draftJsonManager!!.draftJsonData.lastModified = (DateTime.now().millis)
        // Calculate the total duration of the draft by fetching the duration of each video.
        var duration: Long

        log("Calculating total duration of the draft (${draftDir!!.name})")
        // Retrieve the list of videos for the player from the draft manager.
        val videosForPlayer = draftDir!!.getVideosForPlayerFromJsonManager(draftJsonManager!!)
        // Summing per-file durations can fail on a chunk still being written; any failure, or a
        // total of zero, falls back to the timer's complete duration.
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

        fileJustRecorded = null
        isVideoSavedAndReadyToStartNextVideo = true
        Log.e("RecordingActivityCameraX","The value of userWentToExportScreen is $userWentToExportScreen")

        // Back press takes priority over export: the result tells the caller a video was recorded
        // and suppresses the auto-saved message when export was requested.
        if (hasUserPressedBack) {
            if (!isResumed) {
                recordingTimer?.cancelTimer()
            }
            setResult(RESULT_OK, Intent().apply {
                putExtra("RET_IS_VIDEO_RECORDED", true)
                putExtra("RET_SHOW_AUTO_SAVED_MESSAGE", !userWentToExportScreen)
            })
            finish()
            return
        }

        // Export runs only after the chunk is saved, so the export screen always sees the finished
        // file.
        if (userWentToExportScreen) {
            recordingTimer!!.pauseTimer(false)
            moveToExportActivity()
            return
        }

        if (draftDir == null)
            return

        if (isRecording.not()) {
            return
        }

        // When flipping is not allowed, the camera is released and the activity recreated, with
        // the draft and paused state carried in the intent.
        if (Settings.canFlipCamera().not()) {
            cameraProvider.unbindAll()
            reloadActivity()
            return
        }

        // Marks the next bind as a resume of the same draft rather than a fresh start.
        isRecordingPaused = true
        startCamera()

    }

    private fun moveToExportActivity() {
        val exportIntent = Intent(activity, ExportActivity::class.java)
        exportIntent.putExtra("IS_FROM_RECORDING", true)
        exportIntent.putExtra("DRAFT_DIR_PATH", draftDir as Parcelable)

        startActivity(exportIntent)
        finish()
    }

    /**
     * Removes the partial chunk, and the draft folder too if it holds no saved mp4; when draftDir
     * is null the UI and state flags are left unchanged.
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

    internal fun startExportActivity() {
        Log.e("RecordingActivityCameraX","The value for variable isRecording is $isRecording")
        // With nothing recording, export opens at once; otherwise the stop is requested here, and
        // the export screen is opened after the chunk is saved.
        if (isRecording.not()) {
            moveToExportActivity()
            return
        }
        // isRecording is cleared before stopping so that stopAndSaveRecording does not rebind the
        // camera for another chunk.
        isRecording = false
        safeStopRecording("startExportActivity")
        isRecordingPaused = true
    }

    companion object {
        private const val TAG = "RecordingActivityCameraX"
    }
}
