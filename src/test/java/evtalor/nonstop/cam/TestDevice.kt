package evtalor.nonstop.cam

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.utils.FileUtils
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The device part of the host for the start program and the tests: the permissions a user grants
 * at the prompts, a back and a front camera on Robolectric's camera stand-in (with the encoder
 * profiles of CameraProfilesShadow), and a look at what a screen shows.
 */
object TestDevice {

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS
    )

    fun addCameras() {
        // CameraX is a process singleton: one that an earlier test started knows only its cameras.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
        val manager = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val shadow = shadowOf(characteristics)
            shadow.set(CameraCharacteristics.LENS_FACING, facing)
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            val map = StreamConfigurationMapBuilder.newBuilder()
            listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720), Size(640, 480)).forEach { size ->
                listOf(34, 35, 33).forEach { format -> map.addOutputSize(format, size) }
            }
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            manager.addCamera(id, characteristics)
        }
    }

    /**
     * Singletons of a process that outlive one test in Robolectric's shared sandbox: FileProvider's
     * cached roots (an earlier test's app folders) and LocalBroadcastManager (with the receivers of
     * earlier tests' screens still registered).
     */
    fun resetSingletons() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper for the given time, as the app's handlers would see it pass. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper while background work goes on, until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle(100)
            Thread.sleep(20)
        }
    }

    /** A chunk as the camera writes it, made with ffmpeg: video and audio of the given length. */
    fun recordChunk(file: File, seconds: Int = 1) {
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=d=$seconds:s=320x240", "-f", "lavfi",
            "-i", "sine=d=$seconds", "-shortest", "-pix_fmt", "yuv420p", file.path).start().waitFor()
        // The tracks a device's extractor finds (Robolectric's finds none, and Transcoder would then
        // skip the merge as not needed); as there are no codecs, Transcoder fails and FFmpeg merges.
        val source = DataSource.toDataSource(app, Uri.fromFile(file))
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(8))
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), ByteArray(8))
    }

    /** A video's length as ffprobe reads it. */
    fun videoSeconds(video: File) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
        "-of", "csv=p=0", video.path).start().inputStream.bufferedReader().readText().trim().toDouble()

    /** A draft as the recording screen leaves it: two VID_ chunks listed in info.json, not merged. */
    fun recordedDraft(name: String, seconds: Int = 1, broken: Boolean = false): DraftDir {
        val dir = FileUtils.createNewDraftDir(app, name)
        val json = DraftJsonManager(dir)
        for (i in 1..2) {
            val chunk = File(dir, "VID_$name-$i.mp4")
            if (broken && i == 2) chunk.writeBytes(ByteArray(5000) { it.toByte() }) else recordChunk(chunk, seconds)
            json.draftJsonData.camVideos.add(VideoJsonData(chunk, seconds * 1000L, 0, true))
        }
        json.write()
        return dir
    }

    /** Every text the screen shows, in view order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A PNG of what the activity's window shows (needs @GraphicsMode(NATIVE)). */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
