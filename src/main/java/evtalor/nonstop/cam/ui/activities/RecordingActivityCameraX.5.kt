package evtalor.nonstop.cam.ui.activities

import android.content.ContentValues
import android.media.AudioManager
import android.provider.MediaStore
import android.util.Log
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.RecordingTimer
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.utils.FileUtils

class RecordingActivityCameraX : BaseActivity() {

    private lateinit var videoCapture: VideoCapture<Recorder>
    private var currentRecording: Recording? = null
    private var audioEnabled: Boolean = false
    private var recordingTimer: RecordingTimer? = null
    private var isRecordingPaused = false
    private var isFrontCam = false
    private var audioManager: AudioManager? = null
    private var draftDir: DraftDir? = null
    private var draftJsonManager: DraftJsonManager? = null
    private var rotation: Int? = null
    private var skipNextOnPause: Boolean = false
    private lateinit var captureListener: Consumer<VideoRecordEvent>
    private var hasRecordingStarted: Boolean = false
    private var isWaitingForStart: Boolean = false
    private var pendingStop: Boolean = false
    private var isAbortingRecording: Boolean = false

    /**
     * Starts a new segment. On the first call it creates the draft directory and its JSON, and
     * fixes the initial orientation. On later calls it reuses the draft and derives the target
     * rotation from the saved orientation. Either way it then begins a CameraX recording into a
     * new file in that directory.
     */
    private fun startRecordingCameraX() {
        // A null draftDir marks the first segment of a session. Every later call takes the resume
        // branch and keeps writing into the same draft.
        if (draftDir == null) {
            draftDir = FileUtils.createNewDraftDir(this, null)
            // recorderType is stored as "CAMERAX" so that resuming later selects the 0..3 mapping
            // table below, not the degree-based one.
            draftJsonManager = DraftJsonManager(draftDir!!, false).also {
                it.draftJsonData.recorderType = "CAMERAX"
            }
            // recordingTimer must be assigned before this runs. If it is null, isStarted yields
            // null and the !! throws.
            if (!recordingTimer?.isStarted!!) recordingTimer?.startTimer()

            // A rotation already set before the first segment is kept. Only when it is unset is
            // the screen orientation read, and that value becomes the draft's reference
            // orientation.
            if (rotation == null) rotation = getScreenOrientation(this)
            draftJsonManager!!.draftJsonData.initialOrientation = rotation
            // The non-null assertion holds because the line above assigns rotation whenever it was
            // null.
            videoCapture.targetRotation = rotation!!
            // The draft JSON is written before recording starts, so the recorder type and initial
            // orientation are on disk even if this segment never produces a file.
            draftJsonManager!!.write()

            log("Setting initial orientation to $rotation")
        } else {
            // Adding a segment invalidates any earlier merge of this draft, so the flag is cleared
            // and persisted right away.
            draftJsonManager?.draftJsonData?.merged = false
            draftJsonManager?.write()
            // As with the start check, recordingTimer must be non-null here or the !! throws. The
            // timer resumes only if it was paused, so a running timer is left alone.
            if (recordingTimer?.isPaused!!) recordingTimer?.resumeTimer(true)

            if (draftJsonManager!!.draftJsonData.recorderType == "CAMERAX") {
                // Mapping table for resuming a CameraX draft. It keys on the orientation saved
                // when the draft was created and the current rotation, and picks the target
                // rotation for the new segment. The checks are independent ifs, not else-ifs, so a
                // later match overrides an earlier one. Quarter-turn mismatches give the back and
                // front cameras opposite results. For example, initial 0 with current 1 gives 0
                // for the back camera and 2 for the front one.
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
                // Logs the rotation that was applied. If no case matched, the previous
                // targetRotation stays in effect.
                log("Setting after orientation to ${videoCapture.targetRotation}")
            } else {
                // Branch for drafts whose recorderType is not "CAMERAX". There, initialOrientation
                // is compared against degree values (270, 90, 180, 0) rather than the 0..3 values
                // used in the CameraX branch.
                if (draftJsonManager!!.draftJsonData.initialOrientation == 270) {
                    // camVideos must hold at least one entry, and the first must be a
                    // VideoJsonData. Otherwise the index or the cast throws before any rotation is
                    // set.
                    if ((draftJsonManager!!.draftJsonData.camVideos[0] as VideoJsonData).withBackCam) {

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
                    }
                }
                if (draftJsonManager!!.draftJsonData.initialOrientation == 90) {
                    if ((draftJsonManager!!.draftJsonData.camVideos[0] as VideoJsonData).withBackCam) {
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
                    } else {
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
                    }
                }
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
                // These checks run for every non-CAMERAX draft, after the degree-keyed blocks
                // above. So when initialOrientation is 0, their assignment is the one that stands.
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

        // The file name uses the current time to the millisecond, e.g.
        // VID_<year>-<month>-<day>-<hh>-<mm>-<ss>-<mmm>.mp4. This keeps segments started in quick
        // succession distinct. Locale.US keeps the digits ASCII whatever the device locale.
        val name = "VID_${SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
            .format(System.currentTimeMillis())}.mp4"

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        }

        // Segments are written straight into the draft directory. The directory is already
        // non-null here, because either the first-call branch created it or the resume branch
        // reused it.
        val targetFile = File(draftDir, name)
        val fileOutputOptions = FileOutputOptions.Builder(targetFile).build()

        // Reset guard flags for a fresh recording session
        isRecordingPaused = false
        hasRecordingStarted = false
        pendingStop = false
        isWaitingForStart = true
        isAbortingRecording = false
        skipNextOnPause = false

        log("Recording prepared; waiting for VideoRecordEvent.Start. targetFile=${targetFile.absolutePath}")
        // The watchdog is started after the flags are set, so it sees isWaitingForStart already
        // true.
        startRecordingStartWatchdog()

        try {
            // A failure to change the audio mode is only logged. Recording goes ahead regardless.
            audioManager?.mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            log("RecordingActivityCameraX", "Failed to set audio manager mode", e)
        }

        // The output goes to a plain file via FileOutputOptions. The contentValues built above are
        // not passed to this call.
        val pendingRecording = videoCapture.output
            .prepareRecording(activity, fileOutputOptions)

        // The microphone is attached only when audioEnabled is true. Otherwise the segment is
        // recorded without an audio track.
        if (audioEnabled) {
            pendingRecording.withAudioEnabled()
        }

        // Recorder events are delivered to captureListener on the main thread. The returned
        // Recording is kept so later calls can pause, resume or stop this segment.
        currentRecording = pendingRecording
            .start(getMainThreadExecutor(), captureListener)

        // This logs only that start was requested. The recording actually begins when
        // captureListener receives the Start event.
        Log.i("RecordingActivityCameraX", "Recording started")
    }

}
