package evtalor.nonstop.cam.ui.activities

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import evtalor.nonstop.cam.CameraProfilesShadow
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.utils.FileUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource

/**
 * The camera binds on Robolectric's stand-in, but its encoder cannot run there, so the recorder's
 * Start and Finalize events are handed to the screen's own listener, with an ffmpeg-made chunk as
 * the recorded file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraProfilesShadow::class])
class RecordingActivityCameraXTest {

    private val app get() = TestDevice.app
    private val drafts get() = FileUtils.getRootDraftsDir(app).listFiles()!!.map { DraftDir(it.parentFile!!, it.name) }

    @Before
    fun device() {
        TestDevice.grantPermissions()
        TestDevice.addCameras()
        listOf(MediaFormat.createVideoFormat("video/avc", 1920, 1080), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)).forEach {
            val video = it.containsKey(MediaFormat.KEY_WIDTH)
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("enc$video").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(it).setIsEncoder(true)
                    .apply { if (video) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)) }.build()).build())
        }
        // Robolectric reads no media files: every chunk reports the 1 s that ffmpeg wrote.
        DataSource.setFileDescriptorTransform { _, _ -> "chunk" }
        ShadowMediaMetadataRetriever.addMetadata("chunk", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        freeSpaceBlocks(1_000_000)
    }

    private fun freeSpaceBlocks(blocks: Int) = ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks)

    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(RecordingActivityCameraX::class.java, intent).setup().get().also { TestDevice.idle(500) }

    private fun Activity.tapRecord() = findViewById<View>(R.id.recordButtonContainer).performClick().also { settle() }

    /** Lets the recorder's threads report to the main looper. */
    private fun settle() = repeat(20) { Thread.sleep(20); TestDevice.idle(20) }

    private fun RecordingActivityCameraX.recorderSends(start: Boolean, file: File) {
        fun <T> call(type: Class<*>, name: String, vararg args: Any?) =
            type.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(null, *args) as T
        val options = FileOutputOptions.Builder(file).build()
        val stats = call<RecordingStats>(RecordingStats::class.java, "of", 0L, 0L,
            call<AudioStats>(AudioStats::class.java, "of", AudioStats.AUDIO_STATE_ACTIVE, null, 0.0, 0L))
        val event: VideoRecordEvent = if (start) call(VideoRecordEvent::class.java, "start", options, stats)
        else call(VideoRecordEvent::class.java, "finalize", options, stats, call<OutputResults>(OutputResults::class.java, "of", Uri.fromFile(file)))
        @Suppress("UNCHECKED_CAST")
        (RecordingActivityCameraX::class.java.getDeclaredField("captureListener").apply { isAccessible = true }
            .get(this) as Consumer<VideoRecordEvent>).accept(event)
        settle()
    }

    /** Record tap, the recorder's Start, [stop] (by default a pause tap), then the chunk's Finalize. */
    private fun RecordingActivityCameraX.recordChunk(stop: () -> Unit = { tapRecord() }) {
        tapRecord()
        val file = File(drafts.single(), "VID_${System.nanoTime()}.mp4").also { TestDevice.recordChunk(it) }
        recorderSends(true, file)
        stop()
        recorderSends(false, file)
    }

    @Test
    fun recordsTwoChunksIntoOneDraft() {
        val activity = open()
        activity.recordChunk()
        activity.recordChunk()
        val data = drafts.single().createDraftJsonManager().draftJsonData
        assertEquals("CAMERAX", data.recorderType)
        assertEquals(2, data.camVideos.size)
        assertTrue(data.camVideos.all { it.videoFile.parentFile == drafts.single() && it.duration == 1000L })
        assertEquals(2000L, data.duration)
        assertFalse(data.isMerged)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun refusesToRecordWithLessThan800MbFree() {
        freeSpaceBlocks(100)
        val activity = open()
        activity.tapRecord()
        val sheet = ShadowDialog.getLatestDialog() as ListBottomSheetDialog
        assertTrue(app.getString(R.string.insufficient_space) in TestDevice.texts(sheet.window!!.decorView))
        assertTrue(drafts.isEmpty())
    }

    @Test
    fun backWhileRecordingSavesTheChunkAndReturnsRecorded() {
        val activity = open()
        activity.recordChunk { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertTrue(result.getBooleanExtra(RecordingActivityCameraX.RET_IS_VIDEO_RECORDED, false))
        assertTrue(result.getBooleanExtra(RecordingActivityCameraX.RET_SHOW_AUTO_SAVED_MESSAGE, false))
        assertTrue(activity.isFinishing)
        assertEquals(1, drafts.single().createDraftJsonManager().draftJsonData.camVideos.size)
    }

    @Test
    fun resumedDraftShowsItsTimeAndTakesTheNewChunk() {
        val draft = FileUtils.createNewDraftDir(app, "Old")
        draft.createDraftJsonManager().apply {
            draftJsonData.recorderType = "CAMERAX"
            draftJsonData.initialOrientation = 1
            draftJsonData.duration = 65_000
            draftJsonData.camVideos.add(VideoJsonData(File(draft, "VID_old.mp4").also { TestDevice.recordChunk(it) }, 1000, 0, true))
            write()
        }
        val activity = open(Intent(app, RecordingActivityCameraX::class.java)
            .putExtra(RecordingActivityCameraX.DRAFT_DIRECTORY, draft as Parcelable)
            .putExtra(RecordingActivityCameraX.IS_RESUMED, true))
        assertEquals("00:01:05", activity.findViewById<TextView>(R.id.textTimer).text.toString())
        assertEquals(app.getString(R.string.landscape_orientation), activity.findViewById<TextView>(R.id.originalOrientationText).text.toString())
        activity.recordChunk()
        assertEquals(listOf(draft), drafts)
        val data = draft.createDraftJsonManager().draftJsonData
        assertEquals(2, data.camVideos.size)
        assertEquals(2000L, data.duration)
    }
}
