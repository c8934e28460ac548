/*
 * Drives DraftListActivity under Robolectric. Each test writes draft directories with their
 * metadata into the app's root drafts folder, opens the screen, and checks the list order, the
 * empty state, the row text, and what the row buttons and local broadcasts lead to. The draft
 * helper writes metadata before the screen opens, so the activity finds it when it loads. The
 * names and row helpers read the adapter and its laid-out rows, so they depend on open having
 * returned with the adapter set.
 */
package evtalor.nonstop.cam.ui.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.utils.FileUtils
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DraftListActivityTest {

    /**
     * Creates a draft folder under the root drafts directory and writes its metadata. lastModified
     * decides the list order. The fixed 65_000 duration is what a row shows as 01:05: 65 s is 1
     * minute and 5 seconds.
     */
    private fun draft(name: String, lastModified: Long): DraftDir {
        val dir = DraftDir(FileUtils.getRootDraftsDir(TestDevice.app), name).apply { mkdirs() }
        dir.createDraftJsonManager().apply {
            draftJsonData.name = name
            draftJsonData.lastModified = lastModified
            draftJsonData.duration = 65_000
            // The fields reach disk only through write, so this call has to follow the
            // assignments.
            write()
        }
        return dir
    }

    /** Opens the screen and waits for the drafts, which load on a pool thread. */
    private fun open(): DraftListActivity {
        val activity = Robolectric.buildActivity(DraftListActivity::class.java).setup().get()
        // Polls at most 500 rounds, each calling TestDevice.idle(10) and then sleeping 10 ms, so
        // the wait is bounded. If no adapter ever appears, the activity is still returned, and a
        // later cast in names or row fails.
        repeat(500) {
            TestDevice.idle(10)
            // A non-null adapter is taken as the sign that loading finished. The extra idle lets
            // queued main-thread work, such as laying out rows, run before the caller looks at
            // them.
            if (activity.binding!!.recyclerView.adapter != null) return activity.also { TestDevice.idle(100) }
            Thread.sleep(10)
        }
        return activity
    }

    /**
     * Reads names from the adapter's list rather than from views, so it reports the order even for
     * rows that are not laid out.
     */
    private fun DraftListActivity.names() =
        (binding!!.recyclerView.adapter as DraftListActivity.DraftsAdapter).drafts.map { it.draftJsonData.name }

    /**
     * The !! throws if the position has no view holder, for example when the row is not laid out.
     */
    private fun DraftListActivity.row(position: Int) =
        binding!!.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun listsDraftsNewestFirst() {
        // The drafts are created oldest first, the reverse of the expected order, so the assertion
        // checks sorting by lastModified rather than by creation order.
        draft("Older", 1_000)
        draft("Newer", 2_000)
        val activity = open()
        assertEquals(listOf("Newer", "Older"), activity.names())
        assertEquals(View.GONE, activity.binding!!.emptyView.visibility)
        assertEquals("01:05", activity.row(0).findViewById<TextView>(R.id.draftDuration).text.toString())
    }

    @Test
    fun draftsWithoutANameAreListedUnderTheDefaultName() {
        // These drafts get only a bare info.json with a duration and no name, so the screen must
        // supply a name. The expected list holds the same text twice, so unnamed drafts are not
        // numbered one by one.
        listOf("a", "b").forEach {
            File(DraftDir(FileUtils.getRootDraftsDir(TestDevice.app), it).apply { mkdirs() }, "info.json").writeText("{\"duration\": 1000}")
        }
        assertEquals(listOf("Nonstop Cam Video (1)", "Nonstop Cam Video (1)"), open().names())
    }

    @Test
    fun showsEmptyViewWithoutDrafts() {
        // No drafts are written, so once loading ends the empty view shows and the progress bar is
        // hidden.
        val activity = open()
        assertEquals(View.VISIBLE, activity.binding!!.emptyView.visibility)
        assertEquals(View.GONE, activity.binding!!.progressBar.visibility)
    }

    @Test
    fun resumeOpensRecordingOnDraftAndMovesItToTopOnReturn() {
        // Permissions are granted first, so tapping resume goes straight to recording instead of
        // prompting.
        TestDevice.grantPermissions()
        val older = draft("Older", 1_000)
        draft("Newer", 2_000)
        val activity = open()
        // Row 1 is Older, because the list is newest first.
        activity.row(1).findViewById<View>(R.id.draftResume).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecordingActivityCameraX::class.java.name, started.intent.component!!.className)
        assertEquals(older, started.intent.getParcelableExtra<Parcelable>("DRAFT_DIRECTORY"))
        assertTrue(started.intent.getBooleanExtra("IS_RESUMED", false))
        // With RET_IS_VIDEO_RECORDED true, the expected order afterwards puts Older first, so a
        // resumed recording counts as the newest change.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("RET_IS_VIDEO_RECORDED", true))
        assertEquals(listOf("Older", "Newer"), activity.names())
    }

    @Test
    fun resumeWithPermissionsDeniedForGoodOffersTheAppSettings() {
        // Only notifications are granted, so the camera and audio are still missing when resume is
        // tapped.
        shadowOf(TestDevice.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        draft("Old", 1_000)
        val activity = open()
        activity.row(0).findViewById<View>(R.id.draftResume).performClick()
        // Denying the prompt leads to the dialog that offers the app's settings.
        TestDevice.answerPrompt(shadowOf(activity).nextStartedActivity, PackageManager.PERMISSION_DENIED)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(TestDevice.app.getString(R.string.permanent_denied_dialog_text) in TestDevice.texts(alert.window!!.decorView))
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestDevice.idle()
        // generateSequence drains started activities until the shadow returns null, so the
        // settings intent is found wherever it sits among them.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS && it.dataString == "package:evtalor.nonstop.cam" })
        assertTrue(started.none { it.component?.className == RecordingActivityCameraX::class.java.name })
    }

    @Test
    fun mergeProgressUpdatesRowUntilTheDraftIsMerged() {
        draft("Older", 1_000)
        val newer = draft("Newer", 2_000)
        val activity = open()
        // The progress broadcast names the newer draft, which is row 0, and carries 42.5, shown as
        // 42.50% with two decimals.
        activity.sendLocalBroadcast(Intent("ACTION_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE")
            .putExtra("DATA_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE", 42.5f)
            .putExtra("DATA_SINGLE_DRAFT_MERGE_DRAFT_IN_PROGRESS_IN_SERVICE", newer as Parcelable))
        TestDevice.idle(100)
        assertEquals("42.50%", activity.row(0).findViewById<TextView>(R.id.draftState).text.toString())
        // The rows not named by the broadcast show the generic processing text while that merge
        // runs.
        assertEquals("Processing…", activity.row(1).findViewById<TextView>(R.id.draftState).text.toString())
        // isMerged is written before the completion broadcast, so the disk state and the broadcast
        // agree when the row is refreshed.
        newer.createDraftJsonManager().apply { draftJsonData.isMerged = true; write() }
        activity.sendLocalBroadcast(Intent("ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE")
            .putExtra("DATA_SINGLE_DRAFT_MERGE_COMPLETED_DRAFT_IN_SERVICE", newer as Parcelable))
        TestDevice.idle(100)
        assertEquals(View.GONE, activity.row(0).findViewById<TextView>(R.id.draftState).visibility)
    }

    @Test
    fun exportShowsLoadedInterstitialFirstThenOpensExport() {
        // Fill is switched on only around open, where the activity gets its interstitial. finally
        // switches it off even if open throws, so later tests get no filled ad.
        InterstitialAd.setFillForTest(true)
        val newer = draft("Newer", 2_000)
        val activity = try { open() } finally { InterstitialAd.setFillForTest(false) }
        assertNotNull(activity.interstitialAd)
        activity.row(0).findViewById<View>(R.id.draftExport).performClick()
        // Tapping export uses up the ad and clears the field before the export screen starts.
        assertNull(activity.interstitialAd)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ExportActivity::class.java.name, started.intent.component!!.className)
        assertEquals(newer, started.intent.getParcelableExtra<Parcelable>("DRAFT_DIR_PATH"))
        // Returning a result from export clears the remembered draft.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertNull(activity.draftDirSelectedForExporting)
    }
}
