/*
 * Runs HomeActivity and ConfigurationActivity under Robolectric, with TestDevice controlling
 * permissions, cameras, free space and idling. The tests check what one start of Home does: tile
 * navigation, permission prompts, the camera test behind get started, moving drafts out of the old
 * drafts folder, the low storage sheet, the autostart offer, dropping a lapsed subscription and
 * counting launches. Several tests open Home twice to compare the first start with a later one.
 * Values such as Settings.numberOfLaunches are read back after open, so each assertion depends on
 * open having finished its start work.
 */
package evtalor.nonstop.cam.ui.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.camera.video.Quality
import evtalor.nonstop.cam.CameraProfilesShadow
import evtalor.nonstop.cam.PendingRecordingShadow
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.enums.CameraSelectorEnum
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.utils.FileUtils
import java.io.File
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app get() = TestDevice.app

    /** One start of Home; its first layout pass runs the autostart check and counts the launch. */
    private fun open() = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { TestDevice.idle(100) }

    /**
     * Each tap idles 100 so work posted by the click runs before next() is read.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { TestDevice.idle(100) }

    /**
     * Pops one entry each call, so repeated calls walk the started activities in order; null when
     * none is left.
     */
    private fun Activity.next(): String? = shadowOf(this).nextStartedActivity?.component?.className

    private fun waitUntil(done: () -> Boolean) = TestDevice.idleUntil(done)

    @Test
    fun tilesAndIconsOpenTheirScreens() {
        TestDevice.grantPermissions()
        val home = open()
        home.tap(R.id.draftLayout)
        assertEquals(DraftListActivity::class.java.name, home.next())
        home.tap(R.id.settingsView)
        assertEquals(SettingsActivity::class.java.name, home.next())
        home.tap(R.id.helpView)
        assertEquals(HelpActivity::class.java.name, home.next())
        home.tap(R.id.reportBugView)
        // The bug report dialog comes from the support system library's layout and is recognised
        // by its send view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(com.evtalor.supportsystem.R.id.send))
    }

    @Test
    fun notificationsAreAskedForOnSdk33AndLater() {
        // Camera and audio are granted but notifications are not, so the only prompt on start
        // lists notifications.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val home = open()
        val prompt = shadowOf(home).nextStartedActivity
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), TestDevice.answerPrompt(prompt, PackageManager.PERMISSION_GRANTED))
    }

    @Test
    fun getStartedRunsTheCameraTestThenOpensRecording() {
        TestDevice.grantPermissions()
        TestDevice.addCameras()
        val home = open()
        // Get started opens the camera test dialog, recognised by its cam view; the test waits
        // until it closes.
        home.tap(R.id.getStartedLayout)
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog.findViewById<View>(R.id.cam))
        waitUntil { !dialog.isShowing }
        // A clip from each lens, named by the time it started.
        assertEquals(2, app.cacheDir.listFiles()!!.count { it.name.matches(Regex("""\d{4}(-\d+){6}""")) && it.length() > 0 })
        // A finished camera test marks the app configured, allows flipping because both lenses
        // recorded, and opens recording.
        assertTrue(Settings.isConfigured)
        assertTrue(Settings.canFlipCamera)
        assertEquals(RecordingActivityCameraX::class.java.name, home.next())
    }

    @Test
    fun getStartedOnAFullDeviceEndsTheCameraTestAtTheFailedBackClip() {
        TestDevice.grantPermissions()
        TestDevice.addCameras()
        // Records the count before the test, so the difference counts only recordings from this
        // camera test.
        val recordings = PendingRecordingShadow.started
        val home = open()
        // Below the 50 MB that a recording needs, the back clip ends at once with an error.
        TestDevice.freeSpaceBlocks(100)
        home.tap(R.id.getStartedLayout)
        val dialog = ShadowDialog.getLatestDialog()
        waitUntil { !dialog.isShowing }
        // Extra idling gives a second recording time to start. Exactly 1 means only the back lens
        // was tried.
        TestDevice.idle(5000)
        assertEquals(1, PendingRecordingShadow.started - recordings)
        // With no front clip, flipping stays off, yet recording still opens.
        assertFalse(Settings.canFlipCamera)
        assertEquals(RecordingActivityCameraX::class.java.name, home.next())
    }

    @Test
    fun getStartedWithLensesOfNoKnownQualityEndsTheCameraTest() {
        TestDevice.grantPermissions()
        // maxHeight 0 leaves the lenses with no known quality. finally restores 2160 so later
        // tests see the usual profiles.
        CameraProfilesShadow.maxHeight = 0
        try {
            TestDevice.addCameras()
            val home = open()
            home.tap(R.id.getStartedLayout)
            val dialog = ShadowDialog.getLatestDialog()
            waitUntil { !dialog.isShowing }
        } finally {
            CameraProfilesShadow.maxHeight = 2160
        }
        // The camera test still ends configured, but without flipping.
        assertTrue(Settings.isConfigured)
        assertFalse(Settings.canFlipCamera)
    }

    @Test
    fun getStartedDeniedOpensNothing() {
        // Audio is not granted, so get started prompts for it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        TestDevice.addCameras()
        val home = open()
        home.tap(R.id.getStartedLayout)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), TestDevice.answerPrompt(shadowOf(home).nextStartedActivity, PackageManager.PERMISSION_DENIED))
        // A long idle lets any delayed start show up before asserting that none happened.
        TestDevice.idle(3000)
        assertNull(home.next())
        assertFalse(Settings.isConfigured)
    }

    /**
     * Builds a draft in the old drafts folder with one chunk, VID_1.mp4, whose text is the draft
     * name and whose File is stored in the metadata.
     */
    private fun oldDraft(name: String): File {
        val dir = File(FileUtils.getOldRootDraftsDir(app), name).apply { mkdirs() }
        DraftDir(dir).createDraftJsonManager().apply {
            draftJsonData.camVideos.add(VideoJsonData(File(dir, "VID_1.mp4").apply { writeText(name) }, 1000, 0, true))
            write()
        }
        return dir
    }

    @Test
    fun oldDraftsMoveWithTheirPathsAndAFailedOneStaysForTheNextStart() {
        TestDevice.grantPermissions()
        val moved = oldDraft("A")
        val stuck = oldDraft("B")
        // A file already at B's new place makes B's copy fail.
        File(FileUtils.getRootDraftsDir(app), "B").mkdirs()
        File(FileUtils.getRootDraftsDir(app), "B/VID_1.mp4").writeText("taken")
        open()
        // Waits for a progress dialog that was shown and has closed again, which marks the end of
        // the move.
        waitUntil { ShadowDialog.getShownDialogs().any { it is ProgressDialog && !it.isShowing } }
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single()
        assertEquals(app.getString(R.string.optimizing_storage), shadowOf(progress).message.toString())
        val newA = DraftDir(FileUtils.getRootDraftsDir(app), "A")
        // A's metadata now points at the chunk in its new folder, not at the old path.
        assertEquals(listOf(File(newA, "VID_1.mp4")), newA.createDraftJsonManager().draftJsonData.camVideos.map { it.videoFile })
        assertFalse(moved.exists())
        assertTrue(stuck.exists())

        // Removing the blocking folder lets the next start retry B. The wait ends when the old
        // drafts folder is gone, and B's chunk keeps its text.
        File(FileUtils.getRootDraftsDir(app), "B").deleteRecursively()
        open()
        waitUntil { !FileUtils.getOldRootDraftsDir(app).exists() }
        assertEquals("B", File(FileUtils.getRootDraftsDir(app), "B/VID_1.mp4").readText())
    }

    /**
     * Sets free space in blocks and clears earlier dialogs so only this start's dialogs count.
     * Returns whether a bottom sheet with the low disk space text was shown.
     */
    private fun lowStorageSheetShown(availableBlocks: Int): Boolean {
        TestDevice.freeSpaceBlocks(availableBlocks)
        ShadowDialog.reset()
        open()
        return ShadowDialog.getShownDialogs().any {
            it is ListBottomSheetDialog && it.findViewById<TextView>(R.id.messageView)?.text == app.getString(R.string.low_disk_space_warning)
        }
    }

    @Test
    fun lowStorageSheetBelowTwoGigabytes() {
        TestDevice.grantPermissions()
        // 2L shl 30 is 2 GiB in bytes. Dividing by the shadow's block size gives the threshold in
        // blocks, so one block less shows the sheet and exactly the threshold does not.
        val twoGigabytes = ((2L shl 30) / ShadowStatFs.BLOCK_SIZE).toInt()
        assertTrue(lowStorageSheetShown(twoGigabytes - 1))
        assertFalse(lowStorageSheetShown(twoGigabytes))
    }

    @Test
    fun autostartIsOfferedOnTheFirstLaunchOnly() {
        TestDevice.grantPermissions()
        // A manufacturer's autostart screen is registered so Home can find it. The offer comes on
        // the first launch, and its positive button opens that screen.
        val screen = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app.packageManager).addActivityIfNotPresent(screen)
        val home = open()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.auto_start), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestDevice.idle()
        assertEquals(screen.className, home.next())
        // numberOfLaunches counts each start: 1 after the first start, 2 after the second.
        assertEquals(1, Settings.numberOfLaunches)

        // Reset so that only a dialog from the second start would be found.
        ShadowAlertDialog.reset()
        open()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(2, Settings.numberOfLaunches)
    }

    @Test
    fun huaweiIsNeverOfferedAutostart() {
        TestDevice.grantPermissions()
        // Even with this manufacturer's startup screen present, no offer is made; the launch is
        // still counted.
        ShadowBuild.setManufacturer("HUAWEI")
        shadowOf(app.packageManager).addActivityIfNotPresent(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
        open()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, Settings.numberOfLaunches)
    }

    @Test
    fun aLapsedSubscriptionIsDroppedWithItsPremiumQualityAtStart() {
        TestDevice.grantPermissions()
        // Settings claim a subscription with UHD chosen; after one start both the subscription and
        // that quality are gone.
        Settings.isSubscribed = true
        Settings.savedResolution = Quality.UHD
        open()
        assertFalse(Settings.isSubscribed)
        assertNotEquals(Quality.UHD, Settings.savedResolution)
    }

    @Test
    fun reviewRunsOnlyAfterMoreThanTenLaunches() {
        TestDevice.grantPermissions()
        // Starting from 10, the first start makes 11, which is more than ten, so review is
        // flagged. After the second start the flag reads false.
        Settings.numberOfLaunches = 10
        open()
        assertTrue(Settings.shouldShowReviewDialogue)
        assertEquals(11, Settings.numberOfLaunches)
        open()
        assertFalse(Settings.shouldShowReviewDialogue)
    }

    @Test
    fun configurationActivityIsDeclaredAndRunsItsCameraTest() {
        TestDevice.grantPermissions()
        TestDevice.addCameras()
        // getActivityInfo throws NameNotFoundException for an undeclared activity, so this line
        // alone checks the manifest entry.
        app.packageManager.getActivityInfo(ComponentName(app, ConfigurationActivity::class.java), 0)
        val intent = Intent(app, ConfigurationActivity::class.java).putExtra("ITERATION", 1).putExtra("IS_FROM_HOME", true)
        val activity = Robolectric.buildActivity(ConfigurationActivity::class.java, intent).setup().get()
        waitUntil { activity.isFinishing }
        assertTrue(Settings.isConfigured)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A failed transcode starts the screen again one quality further down.
        ProcessVideoTranscoderListener(Ref.ObjectRef(), activity, "test").onTranscodeFailed(Exception())
        val retry = shadowOf(activity).nextStartedActivity
        // ITERATION goes from 1 to 2, and IS_FROM_HOME is carried over.
        assertEquals(2, retry.getIntExtra("ITERATION", 0))
        assertTrue(retry.getBooleanExtra("IS_FROM_HOME", false))
    }

    /**
     * Starts the configuration screen at a given iteration and returns once it is finishing.
     */
    private fun configure(iteration: Int): ConfigurationActivity {
        val intent = Intent(app, ConfigurationActivity::class.java).putExtra("ITERATION", iteration).putExtra("IS_FROM_HOME", true)
        return Robolectric.buildActivity(ConfigurationActivity::class.java, intent).setup().get().also { waitUntil { it.isFinishing } }
    }

    @Test
    fun configurationKeepsOneQualityForBothLensesAndFinishesWhenNoneIsLeft() {
        TestDevice.grantPermissions()
        TestDevice.addCameras()
        // Iteration 1 skips 4K, the first quality both lenses share: both record in 1080p.
        ProcessVideoTranscoderListener(Ref.ObjectRef(), configure(1), "test").onTranscodeProgress(0.0)
        // cameraQuality holds the FHD value, and flipping stays on because both lenses share it.
        assertEquals(CameraSelectorEnum.FHD.value, Settings.cameraQuality)
        assertTrue(Settings.canFlipCamera)
        // Iteration 4 skips all four.
        assertEquals(Activity.RESULT_OK, shadowOf(configure(4)).resultCode)
        // With no quality left, the screen still returns OK and marks the app configured, but
        // flipping is off.
        assertTrue(Settings.isConfigured)
        assertFalse(Settings.canFlipCamera)
    }
}
