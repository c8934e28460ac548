package evtalor.nonstop.cam

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.SurfaceProcessorInternal
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.FileProvider
import com.karumi.dexter.DexterActivity
import androidx.startup.InitializationProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.utils.FileUtils
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The device part of the host for the start program and the tests: the permissions a user grants
 * at the prompts, a phone's back and front cameras on Robolectric's camera stand-in (with the
 * encoder profiles of CameraProfilesShadow and the recorder of RecorderShadow), its encoders and
 * free space, its media retriever, the providers and services the host starts, and a look at what
 * a screen shows.
 */
object TestDevice {

    /**
     * A getter, so each test gets the application of its own sandbox.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS
    )

    /** A phone's back and front cameras, the video and audio encoders it records with, and a few GB free. */
    fun addCameras() {
        // CameraX is a process singleton: one that an earlier test started knows only its cameras.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
        // One video and one audio encoder. Their names come out as "enctrue" and "encfalse", so
        // they never clash.
        listOf(MediaFormat.createVideoFormat("video/avc", 1920, 1080), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)).forEach {
            val video = it.containsKey(MediaFormat.KEY_WIDTH)
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("enc$video").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(it).setIsEncoder(true)
                    .apply { if (video) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)) }.build()).build())
        }
        // 1,000,000 blocks keeps the free space well above the 50 MB that RecordingShadow needs
        // before it records.
        freeSpaceBlocks(1_000_000)
        // The host's renderer, with which CameraX mirrors the front lens: Robolectric has no OpenGL.
        DefaultSurfaceProcessor.Factory.setSupplier { NoRenderer() }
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
            // The same four sizes that CameraProfilesShadow reports, so each profile quality has a
            // matching output size.
            listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720), Size(640, 480)).forEach { size ->
                listOf(34, 35, 33).forEach { format -> map.addOutputSize(format, size) }
            }
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            // Only the back camera has flash, zoom and exposure compensation.
            if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
                shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
                shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
                // A range of ±12 steps of 1/6 gives ±2 EV.
                shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
            }
            manager.addCamera(id, characteristics)
        }
    }

    /** Answers Dexter's permission prompt with [result] for all it asks, and returns what it asked. */
    fun answerPrompt(intent: Intent, result: Int): List<String> {
        val prompt = Robolectric.buildActivity(DexterActivity::class.java, intent).setup().get()
        val asked = shadowOf(prompt).lastRequestedPermission
        // Every permission asked gets the same result. For example, three permissions and
        // PERMISSION_DENIED give three denials.
        prompt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        // Lets Dexter's callbacks reach the app before the permissions are returned.
        idle(100)
        return asked.requestedPermissions.toList()
    }

    /** The free space of the data partition, in blocks of ShadowStatFs.BLOCK_SIZE. */
    fun freeSpaceBlocks(blocks: Int) = ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks)

    /**
     * The content providers that the host creates before the app runs: androidx.startup's, which
     * starts ProcessLifecycleOwner (App.isAppInBackground follows it).
     */
    fun startProviders() {
        // The authority has to match the one the manifest declares for androidx.startup's
        // provider.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /**
     * Singletons of a process that outlive one test in Robolectric's shared sandbox: FileProvider's
     * cached roots (an earlier test's app folders) and LocalBroadcastManager (with the receivers of
     * earlier tests' screens still registered).
     */
    fun resetSingletons() {
        // Clearing the map lets FileProvider read its roots again from the current app.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // With the instance set to null, the next getInstance creates a new manager with no
        // receivers.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper for the given time, as the app's handlers would see it pass. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper while background work goes on, until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        // 90 s of real time at most, after which the assertion fails the test.
        val end = System.currentTimeMillis() + 90_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle(100)
            // Gives background threads real time between rounds of the main looper.
            Thread.sleep(20)
        }
    }

    /**
     * A chunk as the camera writes it, made with ffmpeg: video, and audio unless [audio] is false,
     * of the given length. The device's media retriever and extractor then read it and
     * the videos made from it.
     */
    fun recordChunk(file: File, seconds: Double = 1.0, audio: Boolean = true) {
        // -shortest ends the output at the shorter input, so the audio does not outlast the video.
        val sound = if (audio) listOf("-f", "lavfi", "-i", "sine=d=$seconds", "-shortest") else emptyList()
        // waitFor blocks until ffmpeg has written the file, so the file is complete when this
        // returns.
        ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=d=$seconds:s=320x240") + sound +
            listOf("-pix_fmt", "yuv420p", "-f", "mp4", file.path)).start().waitFor()
        // Robolectric's retriever reads no files: a descriptor is known by the file it is open on,
        // and the file's length is read with ffprobe when the app opens it.
        DataSource.setFileDescriptorTransform { fd, _ ->
            fileOf(fd).also { path ->
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    (videoSeconds(File(path)) * 1000).toLong().toString())
            }
        }
        // The tracks a device's extractor finds (Robolectric's finds none, and Transcoder would then
        // skip the merge as not needed); as there are no codecs, Transcoder fails and FFmpeg merges.
        val source = DataSource.toDataSource(app, Uri.fromFile(file))
        // The sample bytes are placeholders. What matters is that the tracks exist.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(8))
        // With audio off, the extractor finds only the video track, as it would in the file ffmpeg
        // wrote.
        if (audio) ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), ByteArray(8))
    }

    private fun fileOf(fd: FileDescriptor): String {
        // Reads the descriptor's number and resolves it through /proc/self/fd, which needs a Linux
        // host.
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        return Files.readSymbolicLink(Paths.get("/proc/self/fd/$number")).toString()
    }

    /** A video's length as ffprobe reads it. */
    fun videoSeconds(video: File) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
        "-of", "csv=p=0", video.path).start().inputStream.bufferedReader().readText().trim().toDouble()

    /** A draft as the recording screen leaves it: two VID_ chunks listed in info.json, not merged. */
    fun recordedDraft(name: String, seconds: Int = 1, broken: Boolean = false): DraftDir {
        val dir = FileUtils.createNewDraftDir(app, name)
        val json = DraftJsonManager(dir)
        // Two chunks of [seconds] each. The length is stored in milliseconds, for example 30 s as
        // 30000.
        for (i in 1..2) {
            val chunk = File(dir, "VID_$name-$i.mp4")
            // With broken, the second chunk is 5000 bytes of counting values, which is not a
            // playable MP4.
            if (broken && i == 2) chunk.writeBytes(ByteArray(5000) { it.toByte() }) else recordChunk(chunk, seconds.toDouble())
            json.draftJsonData.camVideos.add(VideoJsonData(chunk, seconds * 1000L, 0, true))
        }
        json.write()
        return dir
    }

    /** Every text the screen shows, in view order. */
    fun texts(view: View): List<String> = when {
        // A view that is not visible hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are left out.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A PNG of what the activity's window shows (needs @GraphicsMode(NATIVE)). */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // At least 1×1, because createBitmap rejects a zero width or height before the window is
        // laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** A stand-in for the host's renderer: it takes the camera's frames on a surface of its own and draws nothing. */
private class NoRenderer : SurfaceProcessorInternal {
    override fun onInputSurface(request: SurfaceRequest) {
        // The texture is sized to the requested resolution, so the camera can deliver frames into
        // it.
        val texture = SurfaceTexture(0).apply { setDefaultBufferSize(request.resolution.width, request.resolution.height) }
        val surface = Surface(texture)
        // The surface and texture are released once the camera no longer uses them.
        request.provideSurface(surface, Runnable::run) { surface.release(); texture.release() }
    }

    override fun onOutputSurface(output: SurfaceOutput) {
        // The output is closed when CameraX asks for its surface back.
        output.getSurface(Runnable::run) { output.close() }
    }

    /**
     * Holds nothing beyond what the requests release themselves.
     */
    override fun release() {}
}
