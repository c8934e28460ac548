package evtalor.nonstop.cam.ui.activities

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.android.material.slider.Slider
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.services.MergingService
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.utils.FileUtils
import java.io.File
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The camera binds on the device stand-in, whose recorder writes each chunk with ffmpeg. */
@RunWith(RobolectricTestRunner::class)
class RecordingActivityCameraXTest {

    private val app get() = TestDevice.app
    private val drafts get() = FileUtils.getRootDraftsDir(app).listFiles()!!.map { DraftDir(it.parentFile!!, it.name) }
    private val backCamera get() = ProcessCameraProvider.getInstance(app).get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)
    private val frontCamera get() = ProcessCameraProvider.getInstance(app).get().getCameraInfo(CameraSelector.DEFAULT_FRONT_CAMERA)

    @Before
    fun device() {
        TestDevice.grantPermissions()
        TestDevice.addCameras()
    }

    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(RecordingActivityCameraX::class.java, intent).setup().get().also { TestDevice.idle(500) }

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { settle() }

    /** Lets the recorder's threads report to the main looper. */
    private fun settle() = repeat(20) { Thread.sleep(20); TestDevice.idle(20) }

    /** Record tap, a second on the device's clock, then [stop] (by default a pause tap). */
    private fun Activity.recordChunk(stop: () -> Unit = { tap(R.id.recordButtonContainer) }) {
        tap(R.id.recordButtonContainer)
        TestDevice.idle(600)
        stop()
        settle()
    }

    private fun mergeStartedFor(draft: DraftDir) = generateSequence { shadowOf(app).nextStartedService }
        .any { it.component?.className == MergingService::class.java.name && it.getStringExtra("DRAFT_NAME") == draft.name }

    private fun Activity.touch(action: Int, x: Float, y: Float) =
        findViewById<View>(R.id.previewView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @After
    fun clock() = org.joda.time.DateTimeUtils.setCurrentMillisSystem()

    @Test
    fun recordsTwoChunksIntoOneDraftAndMergesItOnBack() {
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(DateTime.now().withTime(13, 0, 0, 0).millis - System.currentTimeMillis())
        val activity = open()
        assertEquals("ACTION_KILL_MERGE_SERVICE", shadowOf(app).nextStartedService.action)
        activity.recordChunk()
        // info.json left partly written
        File(drafts.single(), "info.json").apply { readText().let { writeText(it.substring(0, it.length / 2)) } }
        activity.recordChunk()
        val draft = drafts.single()
        assertTrue(draft.name, draft.name.startsWith(DateTime.now().toString("yyyyMMdd_1300")))
        val data = draft.createDraftJsonManager().draftJsonData
        assertEquals("CAMERAX", data.recorderType)
        assertEquals(2, data.camVideos.size)
        assertTrue(data.camVideos.all { it.videoFile.parentFile == draft && it.duration in 950L..1100L })
        assertEquals(data.camVideos.sumOf { it.duration }, data.duration)
        assertFalse(data.isMerged)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(mergeStartedFor(draft))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusesToRecordWithLessThan800MbFree() {
        TestDevice.freeSpaceBlocks(100)
        val activity = open()
        activity.tap(R.id.recordButtonContainer)
        val sheet = ShadowDialog.getLatestDialog() as ListBottomSheetDialog
        assertTrue(app.getString(R.string.insufficient_space) in TestDevice.texts(sheet.window!!.decorView))
        assertTrue(drafts.isEmpty())
    }

    @Test
    fun backWhileRecordingSavesTheChunkReturnsRecordedAndMerges() {
        val activity = open()
        activity.recordChunk { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertTrue(result.getBooleanExtra(RecordingActivityCameraX.RET_IS_VIDEO_RECORDED, false))
        assertTrue(result.getBooleanExtra(RecordingActivityCameraX.RET_SHOW_AUTO_SAVED_MESSAGE, false))
        assertTrue(activity.isFinishing)
        assertEquals(1, drafts.single().createDraftJsonManager().draftJsonData.camVideos.size)
        assertTrue(mergeStartedFor(drafts.single()))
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
        assertEquals(data.camVideos.sumOf { it.duration }, data.duration)
    }

    @Test
    fun flashMuteAndFlipActOnTheCamera() {
        val activity = open()
        activity.tap(R.id.ivFlash)
        assertTrue(Settings.shouldTurnFlashOn)
        assertEquals(TorchState.ON, backCamera.torchState.value)
        TestDevice.idle(1000)
        activity.tap(R.id.ivFlash)
        assertFalse(Settings.shouldTurnFlashOn)
        assertEquals(TorchState.OFF, backCamera.torchState.value)

        val audio = app.getSystemService(AudioManager::class.java)
        activity.tap(R.id.ivMute)
        assertTrue(Settings.shouldMuteRecording)
        assertTrue(audio.isMicrophoneMute)
        TestDevice.idle(1000)
        activity.tap(R.id.ivMute)
        assertFalse(Settings.shouldMuteRecording)
        assertFalse(audio.isMicrophoneMute)

        activity.recordChunk()
        TestDevice.idle(1000)
        activity.tap(R.id.ivFlipCamera)
        assertTrue(Settings.shouldUseFrontCamera)
        assertTrue(Settings.canFlipCamera)
        assertFalse(activity.isFinishing)
        assertEquals(CameraState.Type.OPEN, frontCamera.cameraState.value?.type)
        activity.recordChunk()
        assertEquals(listOf(true, false), drafts.single().createDraftJsonManager().draftJsonData.camVideos.map { it.withBackCam })
    }

    @Test
    fun dragZoomsAndTapFocusesWithItsExposureSlider() {
        val activity = open()
        activity.touch(MotionEvent.ACTION_DOWN, 200f, 600f)
        for (y in 580 downTo 400 step 20) activity.touch(MotionEvent.ACTION_MOVE, 200f, y.toFloat())
        val zoom = activity.findViewById<TextView>(R.id.zoomView)
        assertEquals(View.VISIBLE, zoom.visibility)
        settle()
        val linearZoom = backCamera.zoomState.value!!.linearZoom
        assertTrue(linearZoom > 0.05f)
        assertEquals(linearZoom * 100, zoom.text.toString().removeSuffix("%").toFloat(), 1f)
        activity.touch(MotionEvent.ACTION_UP, 200f, 400f)
        TestDevice.idle(200)

        activity.touch(MotionEvent.ACTION_DOWN, 120f, 300f)
        activity.touch(MotionEvent.ACTION_UP, 120f, 300f)
        settle()
        val focus = activity.findViewById<View>(R.id.focus_icon)
        assertEquals(View.VISIBLE, focus.visibility)
        assertEquals(120f, focus.x + focus.width / 2, 1f)
        assertEquals(300f, focus.y + focus.height / 2, 1f)
        val slider = activity.findViewById<Slider>(R.id.exposure_slider)
        assertEquals(View.VISIBLE, slider.visibility)
        slider.value = 6f
        settle()
        assertEquals(6, backCamera.exposureState.exposureCompensationIndex)
    }

    @Test
    fun exportNeedsADraftThenOpensTheExportScreen() {
        val activity = open()
        activity.tap(R.id.exportView)
        assertTrue(app.getString(R.string.please_record_video_first) in TestDevice.texts(activity.window.decorView))
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.recordChunk()
        activity.tap(R.id.exportView)
        val export = shadowOf(activity).nextStartedActivity
        assertEquals(ExportActivity::class.java.name, export.component?.className)
        assertTrue(export.getBooleanExtra("IS_FROM_RECORDING", false))
        assertEquals(drafts.single(), export.getParcelableExtra<DraftDir>("DRAFT_DIR_PATH"))
        assertTrue(activity.isFinishing)
    }
}
