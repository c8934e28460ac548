package evtalor.nonstop.cam.helper

import java.util.Timer
import java.util.TimerTask
import org.joda.time.DateTime
import evtalor.nonstop.cam.ui.activities.BaseActivity
import evtalor.nonstop.cam.utils.Utils

/**
 * Recording Timer
 *
 *  timer will keep moving, it will provide the total duration of recording
 *  also it will provide the duration since last pause/resume
 */
class RecordingTimer(
    /**
     * Activity related to this Timer
     */
    private val activity: BaseActivity,
    /**
     * Period between disk space checks
     */
    private val diskSpaceCheckPeriodInMinutes: Int,
    /**
     * Called on every tick
     */
    private val tickListener: (time: String) -> Unit,
    /**
     * Called every diskSpaceCheckPeriodInMinutes minutes
     */
    private val periodicDiskSpaceCheckListener: () -> Unit

) {
    // Utils
    private var timer: Timer? = null
    var isStarted: Boolean = false
    // Timer variables (you can check the code for understanding)
    var second = 0
    var minute = 0
    var hour = 0
    var completeDuration : Long = 0
    var chunkDuration : Long = 0
    private set
    // Pause Resume
    var isPaused : Boolean = false
    private var startTime : Long = 0
    private var currentDuration : Long = 0

    /**
     * Stops the current Timer.
     */
    fun cancelTimer() {
        // Passing false makes this a full stop, so chunkDuration is also added to
        // completeDuration.
        pauseTimer(false)
        timer?.cancel()
    }

    /**
     * Resets the current timer and starts it
     */
    fun startTimer() {
        second = 0
        minute = 0
        hour = 0
        completeDuration = 0
        chunkDuration = 0
        isPaused = false
        startTime = DateTime.now().millis
        initiateAndStartTimer()
        isStarted = true
    }

    /**
     * Pauses the current timer
     *
     * @param isOnlyPaused: If true it would just pause the Timer and not stop it
     */
    fun pauseTimer(isOnlyPaused: Boolean) {
        timer?.cancel()
        // currentDuration is measured from startTime, and only start or resume moves startTime.
        // The guard keeps a second pause from counting the same stretch again.
        if (!isPaused) {
            currentDuration = DateTime.now().millis - startTime
            chunkDuration += currentDuration
        }
        isPaused = true
        // Stop the timer..
        if (isOnlyPaused) {
            // A plain pause leaves chunkDuration open so a resume keeps adding to it.
            return
        }
        /**
         * since this is not only but stop, preserve the chunkDuration and add it to completeDuration
         */
        completeDuration += chunkDuration
    }

    /**
     * Resumes the current Timer
     *
     * @param wasOnlyPaused: true if the timer was only paused, false if it was stopped
     */
    fun resumeTimer(wasOnlyPaused: Boolean) {
        initiateAndStartTimer()
        isPaused = false
        // The next pause then measures only the time since this resume.
        startTime = DateTime.now().millis
        // We were re-starting the timer. reset chunk duration..
        if (wasOnlyPaused) {
            return
        }
        // After a stop, chunkDuration is already part of completeDuration, so it restarts at zero.
        chunkDuration = 0
    }

    /**
     * Internal function used to initiate and start the Timer
     *
     * All times are handled here.
     */
    private fun initiateAndStartTimer() {
        // A cancelled java.util.Timer cannot be scheduled again, so every start or resume creates
        // a new one.
        timer = Timer()
        // The first tick comes 1 s after start or resume, then one every 1000 ms. The counters
        // only move while ticking, so the displayed time leaves out paused time. run() executes on
        // the Timer's own thread, so the listeners are posted to the UI thread.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // increase time units...
                second++
                if (second == 60) {
                    minute++
                    // check disk space every diskSpaceCheckPeriodInMinutes minutes..
                    if (minute % diskSpaceCheckPeriodInMinutes == 0) {
                        activity.runOnUiThread {
                            periodicDiskSpaceCheckListener()
                        }
                    }
                    second = 0
                    // Hours are never capped.
                    if (minute == 60) {
                        hour++
                        minute = 0
                    }
                }

                activity.runOnUiThread {
                    tickListener(
                    "${Utils.toTwoDigits(hour)}:${Utils.toTwoDigits(minute)}:${Utils.toTwoDigits(second)}"
                    )
                }
            }
        }, 1000, 1000)
    }
}
