package evtalor.nonstop.cam

import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Part of the camera device stand-in: CameraX's Recorder can't encode under Robolectric, so the
 * recording that the app starts with prepareRecording(...).start(executor, listener) is taken over
 * here. Start sends the app's listener the Start event; stop (or close) writes the chunk with
 * ffmpeg at the app's file, as long as the device's clock ran since the start, with audio only when
 * the app enabled it, and sends Finalize with its URI. As CameraX's Recorder does, a recording
 * started with less than 50 MB free on the device ends at once with an insufficient-storage Finalize
 * and no file. Registered in robolectric.properties, with androidx.camera.video instrumented.
 */
@Implements(PendingRecording::class, isInAndroidSdk = false)
class PendingRecordingShadow {
    /**
     * The PendingRecording this shadow stands for. Its output options and audio flag are read from
     * it.
     */
    @RealObject
    private lateinit var pending: PendingRecording

    @Implementation
    fun start(listenerExecutor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        // The real Recording is built through its package-private factory. ++started gives each
        // recording its own id, starting at 1.
        val recording = call<Recording>(Recording::class.java, "from", pending, ++started)
        // Recording.from has no listener or executor, so they are handed to its shadow here.
        Shadow.extract<RecordingShadow>(recording).begin(pending, listenerExecutor, listener)
        return recording
    }

    companion object {
        /** How many recordings the app has started in this process. */
        var started = 0L
            /**
             * Only start() counts up. Tests can read the count but not reset it.
             */
            private set
    }
}

@Implements(Recording::class, isInAndroidSdk = false)
class RecordingShadow {
    @RealObject
    private lateinit var recording: Recording
    private lateinit var pending: PendingRecording
    private lateinit var executor: Executor
    private lateinit var listener: Consumer<VideoRecordEvent>
    private var startedAt = 0L
    /**
     * Read by reflection on each use from the pending recording the app prepared.
     */
    private val options get() = pending.javaClass.getMethod("getOutputOptions").invoke(pending) as FileOutputOptions
    private val audio get() = pending.javaClass.getMethod("isAudioEnabled").invoke(pending) as Boolean

    fun begin(pending: PendingRecording, executor: Executor, listener: Consumer<VideoRecordEvent>) {
        this.pending = pending
        this.executor = executor
        this.listener = listener
        // Robolectric's uptime moves only as the looper is idled, so the chunk length follows the
        // device's clock rather than real time.
        startedAt = SystemClock.uptimeMillis()
        // Infix shl binds tighter than <, so the check is availableBytes < 52,428,800, which is 50
        // MB.
        if (StatFs(Environment.getDataDirectory().path).availableBytes < 50L shl 20) {
            // Marked closed first, so a later stop() or close() from the app writes nothing and
            // sends no second Finalize.
            closed()
            // Uri.EMPTY, because no file is written for this recording.
            send(call(VideoRecordEvent::class.java, "finalizeWithError", options, stats(), call<OutputResults>(OutputResults::class.java,
                "of", Uri.EMPTY), VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE, IOException("Insufficient storage space")))
            return
        }
        send(call(VideoRecordEvent::class.java, "start", options, stats()))
    }

    /** Marks the recording closed, as its stop does; true if it already was. */
    private fun closed(): Boolean {
        // getAndSet lets only the first stop or close through. Every later call returns true and
        // does nothing.
        val closed = Recording::class.java.getDeclaredField("mIsClosed").apply { isAccessible = true }.get(recording) as AtomicBoolean
        if (closed.getAndSet(true)) return true
        // Closes the recording's CloseGuard, as a real close does.
        Recording::class.java.getDeclaredField("mCloseGuard").apply { isAccessible = true }.get(recording)
            .let { it.javaClass.getMethod("close").invoke(it) }
        return false
    }

    @Implementation
    fun stop() {
        if (closed()) return
        val file = options.file
        // At least 100 ms, so a stop right after the start still gets a 0.1 s chunk. A stop 2500
        // ms after the start gives 2.5 s.
        TestDevice.recordChunk(file, (SystemClock.uptimeMillis() - startedAt).coerceAtLeast(100) / 1000.0, audio)
        send(call(VideoRecordEvent::class.java, "finalize", options, stats(),
            call<OutputResults>(OutputResults::class.java, "of", Uri.fromFile(file))))
    }

    @Implementation
    fun close() = stop()

    private fun stats() = call<RecordingStats>(RecordingStats::class.java, "of", 0L, 0L,
        call<AudioStats>(AudioStats::class.java, "of", AudioStats.AUDIO_STATE_ACTIVE, null, 0.0, 0L))

    /**
     * Events reach the listener on the executor the app gave to start(), as CameraX delivers them.
     */
    private fun send(event: VideoRecordEvent) = executor.execute { listener.accept(event) }
}

/** Calls one of CameraX's package-private factories. */
@Suppress("UNCHECKED_CAST")
private fun <T> call(type: Class<*>, name: String, vararg args: Any?) =
    type.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(null, *args) as T
