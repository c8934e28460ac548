/*
 * Tests of MergingService that drive it with Robolectric's ServiceController and watch it through
 * local broadcasts. Each test lays out drafts of real ffmpeg-made chunks with TestDevice and
 * registers receivers before starting the service. It then waits with TestDevice.idleUntil, which
 * runs the main looper for up to 90 s, for a broadcast or for the service to stop itself. Finally
 * it checks the draft's info.json, the merged video's length as ffprobe reads it,
 * Settings.numberOfFailures, and that the service stopped itself.
 */
package evtalor.nonstop.cam.services

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import evtalor.nonstop.cam.App
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.ui.activities.HelpActivity
import evtalor.nonstop.cam.ui.activities.SettingsActivity
import evtalor.nonstop.cam.utils.FileUtils
import net.lingala.zip4j.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.Collections

/** MergingService run as the app starts it: the merge really runs through ffmpeg (FFmpegKit stand-in). */
@RunWith(RobolectricTestRunner::class)
class MergingServiceTest {
    private val app get() = TestDevice.app as App
    private val progress = "ACTION_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE"
    private val progressKey = "DATA_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE"

    /**
     * Runs before every test, so that receivers registered by an earlier test in the shared
     * sandbox's LocalBroadcastManager receive nothing here and FileProvider has no stale roots.
     */
    @Before
    fun resetSingletons() = TestDevice.resetSingletons()

    private fun draft(name: String, seconds: Int = 1, broken: Boolean = false) = TestDevice.recordedDraft(name, seconds, broken)

    /**
     * Registers one receiver per action and returns a live list that fills in arrival order as
     * broadcasts come in. Call it before start() so that no early broadcast is missed.
     */
    private fun received(vararg actions: String): MutableList<Intent> {
        val got = Collections.synchronizedList(mutableListOf<Intent>())
        actions.forEach {
            LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { got.add(intent) }
            }, IntentFilter(it))
        }
        return got
    }

    /**
     * With no controller it builds and creates a new service; with one it hands the intent to that
     * running instance, as a second startService would. The start id is always 1.
     */
    private fun start(action: String? = null, controller: ServiceController<MergingService>? = null) =
        Intent(app, MergingService::class.java).setAction(action).let {
            controller?.withIntent(it) ?: Robolectric.buildService(MergingService::class.java, it).create()
        }.startCommand(0, 1)

    /** The service stopped itself; the system then destroys it. */
    private fun assertStopped(service: ServiceController<MergingService>) {
        // stopSelf sets isStoppedBySelf; destroy() then stands in for the system and runs the
        // service's onDestroy.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    private fun idleUntil(condition: () -> Boolean) = TestDevice.idleUntil(condition)

    /** Flips bytes a third into the file, where the frames are: the decoder reports errors and goes on. */
    private fun damage(file: File) = file.writeBytes(file.readBytes().also { bytes ->
        for (i in bytes.size / 3 until bytes.size / 3 + 400) bytes[i] = (bytes[i].toInt() xor 0x5a).toByte()
    })

    /** Waits until no ffmpeg the merge started is running. */
    private fun idleUntilFfmpegEnded() = idleUntil { ProcessHandle.current().children().noneMatch { it.isAlive } }

    @Test
    fun mergesEachDraftIntoOnePlayableVideo() {
        val drafts = listOf(draft("a"), draft("b"))
        // Only the second chunk of draft b is damaged, and its merge is still expected to succeed.
        damage(File(drafts[1], "VID_b-2.mp4"))
        val got = received(progress, "ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE")
        val service = start()
        idleUntil { got.any { it.action == "ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE" } }
        drafts.forEach {
            assertTrue(it.createDraftJsonManager().draftJsonData.isMerged)
            // Each draft has two 1-second chunks, so the merged video should last 2 s, within 0.2
            // s.
            assertEquals(2.0, TestDevice.videoSeconds(it.getMergedVideoFile()), 0.2)
        }
        // Every progress extra must be a Float, and at least one must be past 50, so progress is
        // reported partway through the merge.
        val percents = got.filter { it.action == progress }.map { it.extras!!.get(progressKey) }
        assertTrue(percents.isNotEmpty() && percents.all { it is Float })
        assertTrue(percents.any { (it as Float) > 50f })
        assertStopped(service)
    }

    @Test
    fun killActionStopsTheRunningMerge() {
        // 30-second chunks keep the merge running long enough for the kill to land in the middle
        // of it.
        val draft = draft("k", seconds = 30)
        // This 1-second video must still last 1 s after the kill, so a killed merge must not
        // overwrite it.
        TestDevice.recordChunk(draft.getMergedVideoFile()) // an earlier merge's video
        // The app in the foreground, as the host's process lifecycle tells it.
        TestDevice.startProviders()
        Robolectric.buildActivity(HelpActivity::class.java).setup()
        val got = received(progress, "ACTION_MERGE_SERVICE_KILLED", "MERGE_THREE_TIMES_FAILED")
        val service = start()
        // Waiting for a progress above zero makes sure the merge has started before the kill is
        // sent.
        idleUntil { got.any { it.action == progress && it.getFloatExtra(progressKey, 0f) > 0f } }
        start("ACTION_KILL_MERGE_SERVICE", service)
        idleUntil { got.any { it.action == "ACTION_MERGE_SERVICE_KILLED" } }
        assertStopped(service)
        // Once the ffmpeg child processes are gone, the sleep and the idle let late callbacks run
        // before the checks.
        idleUntilFfmpegEnded()
        Thread.sleep(500)
        TestDevice.idle(100)
        assertEquals(1.0, TestDevice.videoSeconds(draft.getMergedVideoFile()), 0.2)
        // A kill leaves no output file, keeps the draft unmerged at "0" percent, and is not
        // counted as a failure.
        assertFalse(File(draft, "NonstopCamVideo.mp4").exists())
        assertFalse(draft.createDraftJsonManager().draftJsonData.isMerged)
        assertEquals("0", draft.createDraftJsonManager().draftJsonData.percentage)
        assertEquals(0, Settings.numberOfFailures)
        assertFalse(got.any { it.action == "MERGE_THREE_TIMES_FAILED" })
    }

    @Test
    fun killActionInTheBackgroundStopsTheService() {
        draft("k", seconds = 30)
        val got = received(progress)
        val service = start()
        idleUntil { got.any { it.getFloatExtra(progressKey, 0f) > 0f } }
        // When the app is in the background, the kill is only expected to stop the service, so the
        // test waits for the stop rather than for a broadcast.
        app.isAppInBackground = true // as the host's process lifecycle tells it with no screen shown
        start("ACTION_KILL_MERGE_SERVICE", service)
        idleUntil { shadowOf(service.get()).isStoppedBySelf }
        assertStopped(service)
        idleUntilFfmpegEnded()
    }

    @Test
    fun draftsDeletedByTheUserEndTheRunAndTheService() {
        val drafts = listOf(draft("x"), draft("y"))
        // Both drafts are marked for deletion, so a single 100 ms idle must be enough for exactly
        // one completion broadcast.
        drafts.forEach { it.createDraftJsonManager().apply { draftJsonData.shouldDeleteASAP = true }.write() }
        val got = received("ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE")
        val service = start()
        TestDevice.idle(100)
        assertEquals(1, got.size)
        assertStopped(service)
    }

    @Test
    fun draftWithUnreadableInfoIsMergedFromItsChunksAlone() {
        val draft = draft("r")
        TestDevice.recordChunk(draft.getMergedVideoFile()) // an earlier merge's video
        // The truncated JSON cannot be parsed. The chunk list is expected to be rebuilt from the
        // VID_ files in name order, and the old merged video replaced by a 2-second one.
        File(draft, "info.json").writeText("{\"name\": \"r")
        val got = received("ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE")
        val service = start()
        idleUntil { got.isNotEmpty() }
        assertEquals(listOf("VID_r-1.mp4", "VID_r-2.mp4"), draft.createDraftJsonManager().draftJsonData.camVideos.map { it.videoFile.name })
        assertEquals(2.0, TestDevice.videoSeconds(draft.getMergedVideoFile()), 0.2)
        assertStopped(service)
    }

    @Test
    fun thirdFailedMergeOffersTheChunksAsZip() {
        val draft = draft("f", broken = true)
        // Starting from two failures, the broken chunk's failed merge is the third. The receiver
        // records the count at broadcast time, and it must be 3.
        Settings.numberOfFailures = 2
        val failures = Collections.synchronizedList(mutableListOf<Int>())
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { failures.add(Settings.numberOfFailures) }
        }, IntentFilter("MERGE_THREE_TIMES_FAILED"))
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val service = start()
        idleUntil { failures.isNotEmpty() }
        // The sleep and the idle leave time for a second broadcast, so listOf(3) shows that only
        // one was sent.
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
