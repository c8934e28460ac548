package evtalor.nonstop.cam.services

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import evtalor.nonstop.cam.App
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.ui.activities.SettingsActivity
import evtalor.nonstop.cam.utils.FileUtils
import net.lingala.zip4j.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Collections

/** MergingService run as the app starts it: the merge really runs through ffmpeg (FFmpegKit stand-in). */
@RunWith(RobolectricTestRunner::class)
class MergingServiceTest {
    private val app get() = TestDevice.app as App
    private val progress = "ACTION_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE"
    private val progressKey = "DATA_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE"

    /** A draft as the recording screen leaves it: VID_ chunks listed in info.json. */
    private fun draft(name: String, seconds: Int = 1, broken: Boolean = false): DraftDir {
        val dir = FileUtils.createNewDraftDir(app, name)
        val json = DraftJsonManager(dir)
        for (i in 1..2) {
            val chunk = File(dir, "VID_$name-$i.mp4")
            if (broken && i == 2) chunk.writeBytes(ByteArray(5000) { it.toByte() })
            else {
                ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=d=$seconds:s=320x240", "-f", "lavfi",
                    "-i", "sine=d=$seconds", "-shortest", "-pix_fmt", "yuv420p", chunk.path).start().waitFor()
                // The tracks a device's extractor finds (Robolectric's finds none, and Transcoder then
                // skips the merge as not needed); as without codecs, Transcoder fails and FFmpeg merges.
                val source = DataSource.toDataSource(app, Uri.fromFile(chunk))
                ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(8))
                ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), ByteArray(8))
            }
            json.draftJsonData.camVideos.add(VideoJsonData(chunk, seconds * 1000L, 0, true))
        }
        json.write()
        return dir
    }

    private fun received(vararg actions: String): MutableList<Intent> {
        val got = Collections.synchronizedList(mutableListOf<Intent>())
        actions.forEach {
            LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { got.add(intent) }
            }, IntentFilter(it))
        }
        return got
    }

    private fun start(action: String? = null, controller: ServiceController<MergingService>? = null) =
        Intent(app, MergingService::class.java).setAction(action).let {
            controller?.withIntent(it) ?: Robolectric.buildService(MergingService::class.java, it).create()
        }.startCommand(0, 1)

    /** The service stopped itself; the system then destroys it. */
    private fun assertStopped(service: ServiceController<MergingService>) {
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    /** Runs the main looper while the merge's threads work, until the condition holds. */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            TestDevice.idle(100)
            Thread.sleep(20)
        }
    }

    private fun seconds(video: File) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
        "-of", "csv=p=0", video.path).start().inputStream.bufferedReader().readText().trim().toDouble()

    @Test
    fun mergesEachDraftIntoOnePlayableVideo() {
        val drafts = listOf(draft("a"), draft("b"))
        val got = received(progress, "ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE")
        val service = start()
        idleUntil { got.any { it.action == "ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE" } }
        drafts.forEach {
            assertTrue(it.createDraftJsonManager().draftJsonData.isMerged)
            assertEquals(2.0, seconds(it.getMergedVideoFile()), 0.2)
        }
        val percents = got.filter { it.action == progress }.map { it.extras!!.get(progressKey) }
        assertTrue(percents.isNotEmpty() && percents.all { it is Float })
        assertTrue(percents.any { (it as Float) > 50f })
        assertStopped(service)
    }

    @Test
    fun killActionStopsTheRunningMerge() {
        val draft = draft("k", seconds = 30)
        app.isAppInBackground = false
        val got = received(progress, "ACTION_MERGE_SERVICE_KILLED", "MERGE_THREE_TIMES_FAILED")
        val service = start()
        idleUntil { got.any { it.action == progress && it.getFloatExtra(progressKey, 0f) > 0f } }
        start("ACTION_KILL_MERGE_SERVICE", service)
        idleUntil { got.any { it.action == "ACTION_MERGE_SERVICE_KILLED" } }
        assertStopped(service)
        idleUntil { draft.getMergedVideoFile().exists() } // ffmpeg ended: its partial output is renamed
        Thread.sleep(500)
        TestDevice.idle(100)
        assertFalse(draft.createDraftJsonManager().draftJsonData.isMerged)
        assertEquals(0, Settings.numberOfFailures)
        assertFalse(got.any { it.action == "MERGE_THREE_TIMES_FAILED" })
    }

    @Test
    fun thirdFailedMergeOffersTheChunksAsZip() {
        val draft = draft("f", broken = true)
        Settings.numberOfFailures = 2
        val failures = Collections.synchronizedList(mutableListOf<Int>())
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { failures.add(Settings.numberOfFailures) }
        }, IntentFilter("MERGE_THREE_TIMES_FAILED"))
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val service = start()
        idleUntil { failures.isNotEmpty() }
        Thread.sleep(1000)
        TestDevice.idle(100)
        assertEquals(listOf(3), failures)
        assertStopped(service)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val zips = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Nonstop Drafts")
        idleUntil { !draft.exists() && zips.listFiles()?.size == 1 }
        val names = ZipFile(zips.listFiles()!!.single()).fileHeaders.map { it.fileName }.sorted()
        assertEquals(listOf("VID_f-1.mp4", "VID_f-2.mp4"), names)
        assertEquals(0, Settings.numberOfFailures)
    }
}
