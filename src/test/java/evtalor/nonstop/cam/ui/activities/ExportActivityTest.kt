/*
 * Drives ExportActivity under Robolectric with a draft passed in its launch intent, either one
 * already merged or one with recorded chunks. Tests tap the save, share, rename and play views and
 * follow the outcome. The outcomes are the copy into the shared videos collection through a
 * shadowed content resolver, the delete sheet that follows, the share intents, merging before a
 * share, and waiting on a service merge. Every test starts after TestDevice.resetSingletons(), and
 * idleUntil keeps idling until background work has produced the state a test waits for.
 */
package evtalor.nonstop.cam.ui.activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import evtalor.nonstop.cam.App
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.ui.dialogs.DeleteDraftSheetDialog
import evtalor.nonstop.cam.utils.FileUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import evtalor.nonstop.cam.helper.FailureAlertHelper
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {
    /**
     * Cast to App to reach draftDirUnderProcessing and draftsStartedByUser.
     */
    private val app get() = TestDevice.app as App

    @Before
    fun resetSingletons() = TestDevice.resetSingletons()

    /** A draft whose chunks are already merged into its merged video. */
    private fun mergedDraft(): DraftDir = FileUtils.createNewDraftDir(app, "merged").also {
        // The merged file holds plain text; the export test compares bytes, not video data.
        it.getMergedVideoFile().writeText("merged video")
        // draftServiceWaitsForServiceMerge later flips isMerged to false to reuse this draft as
        // unmerged.
        DraftJsonManager(it).apply { draftJsonData.name = "Trip"; draftJsonData.isMerged = true; write() }
    }

    private fun recordedDraft(): DraftDir = TestDevice.recordedDraft("recorded")

    /**
     * The draft goes in as a Parcelable under DRAFT_DIR_PATH, the same key DraftListActivity uses
     * when it starts this screen.
     */
    private fun open(dir: DraftDir): ExportActivity = Robolectric.buildActivity(ExportActivity::class.java,
        Intent(app, ExportActivity::class.java).putExtra("IS_FROM_RECORDING", true)
            .putExtra("DRAFT_DIR_PATH", dir as Parcelable)).setup().get()

    private fun idleUntil(condition: () -> Boolean) = TestDevice.idleUntil(condition)

    private fun ExportActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Taps save, then waits until the latest dialog is the delete sheet, which comes after the
     * copy's progress dialog. Callers get the sheet to tap it or show it again.
     */
    private fun ExportActivity.saveToLibrary(): DeleteDraftSheetDialog {
        tap(R.id.textSaveToLibrary)
        idleUntil { ShadowDialog.getLatestDialog() is DeleteDraftSheetDialog }
        return ShadowDialog.getLatestDialog() as DeleteDraftSheetDialog
    }

    @Test
    fun exportSavesCopyInMoviesAndSharesContentUri() {
        val dir = mergedDraft()
        val activity = open(dir)
        val resolver = shadowOf(activity.contentResolver)
        val copy = ByteArrayOutputStream()
        // Robolectric answers the first insert with id 1.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), copy)
        activity.saveToLibrary()
        assertArrayEquals(dir.getMergedVideoFile().readBytes(), copy.toByteArray())
        // RELATIVE_PATH puts the copy under Movies, in a folder named after the app.
        assertEquals("Movies/" + activity.getString(R.string.non_stop_app_name),
            resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        // A targeted share names the app's package and passes a content URI from the app's
        // provider with read permission granted, not a file path.
        activity.tap(R.id.facebookShare)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.facebook.katana", share.`package`)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://evtalor.nonstop.cam.provider", "${uri.scheme}://${uri.authority}")
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // shareAll wraps the send in a chooser.
        activity.tap(R.id.shareAll)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun yesAfterExportDeletesDraft() {
        val dir = mergedDraft()
        val activity = open(dir)
        val sheet = activity.saveToLibrary()
        val rows = sheet.findViewById<RecyclerView>(R.id.recyclerView)!!
        TestDevice.idle()
        // Position 0 is the yes row. Tapping it deletes the draft folder and finishes the screen.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertFalse(dir.exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteSheetShownAgainListsYesAndNoOnce() {
        val sheet = open(mergedDraft()).saveToLibrary()
        // Dismissing and showing again must not add the yes and no rows twice, so the count stays
        // at 2.
        sheet.dismiss()
        sheet.show()
        assertEquals(2, sheet.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.itemCount)
    }

    @Test
    fun leavingWhileTheCopyRunsShowsNoDeleteSheet() {
        val activity = open(mergedDraft())
        activity.tap(R.id.textSaveToLibrary)
        // Right after the tap, the latest dialog is the copy's progress dialog. The screen is
        // finished while it shows, and the test then waits for it to close.
        val progress = ShadowDialog.getLatestDialog()
        activity.finish()
        idleUntil { !progress.isShowing }
        // getShownDialogs covers every dialog shown so far, so this proves no delete sheet ever
        // appeared.
        assertTrue(ShadowDialog.getShownDialogs().none { it is DeleteDraftSheetDialog })
    }

    @Test
    fun aFailedZipOfTheChunksIsToldAndKeepsTheDraft() {
        val activity = open(mergedDraft())
        // A second, recorded draft is the one that fails, separate from the draft on screen.
        val dir = recordedDraft()
        val chunks = dir.createDraftJsonManager().draftJsonData.camVideos
        // Removing chunk 1's video file makes zipping the chunks fail.
        chunks[1].videoFile.delete()
        // Set to 3 to go with the MERGE_THREE_TIMES_FAILED broadcast.
        Settings.numberOfFailures = 3
        activity.sendLocalBroadcast(Intent("MERGE_THREE_TIMES_FAILED").putExtra("FailureData", FailureAlertHelper(chunks, dir)))
        TestDevice.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestDevice.idle()
        // The positive button starts the zip under a single progress dialog. After it closes, a
        // toast reports the failure and the draft folder remains.
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single()
        idleUntil { !progress.isShowing }
        assertEquals(app.getString(R.string.process_failed_please_try_again), ShadowToast.getTextOfLatestToast())
        assertTrue(dir.exists())
    }

    @Test
    fun renameWritesInfoJson() {
        val dir = mergedDraft()
        val activity = open(dir)
        activity.tap(R.id.editNameView)
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.editVideoName).setText("Holiday")
        sheet.findViewById<View>(R.id.btnSaveName).performClick()
        // Waits until info.json on disk holds the new name, then checks that the view shows it
        // too.
        idleUntil { DraftJsonManager(dir).draftJsonData.name == "Holiday" }
        assertEquals("Holiday", activity.findViewById<TextView>(R.id.editNameView).text.toString())
    }

    @Test
    fun unmergedDraftIsMergedBeforeShare() {
        val dir = recordedDraft()
        val activity = open(dir)
        // The recorded draft is not merged, so sharing merges it first. The share starts only
        // afterwards, hence the wait for any started activity.
        activity.tap(R.id.youtubeShare)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("com.google.android.youtube", shadowOf(activity).nextStartedActivity.`package`)
        assertTrue(dir.isReadyForExporting())
        // The merged video must last 2 s, within 0.2 s.
        assertEquals(2.0, TestDevice.videoSeconds(dir.getMergedVideoFile()), 0.2)
        // draftsStartedByUser is empty again once the merge has finished.
        assertTrue(app.draftsStartedByUser.isEmpty())
    }

    @Test
    fun draftUnderServiceWaitsForServiceMerge() {
        // The merged file exists but isMerged is false, and draftDirUnderProcessing names this
        // draft, so the screen must wait for the service instead of merging.
        val dir = mergedDraft().apply { DraftJsonManager(this).apply { draftJsonData.isMerged = false; write() } }
        app.draftDirUnderProcessing = dir
        val activity = open(dir)
        activity.tap(R.id.playPauseView)
        // The play tap starts no merge of its own and no player.
        assertTrue(app.draftsStartedByUser.isEmpty())
        assertNull(shadowOf(activity).peekNextStartedActivity())
        DraftJsonManager(dir).apply { draftJsonData.isMerged = true; write() }
        // Only after this completion broadcast, sent with success true, does the player start with
        // the merged file's path.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE")
            .putExtra("DATA_SINGLE_DRAFT_MERGE_COMPLETED_DRAFT_IN_SERVICE", dir as Parcelable)
            .putExtra("DATA_SINGLE_DRAFT_MERGE_COMPLETED_WAS_SUCCESSFUL_IN_SERVICE", true))
        TestDevice.idle()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlayUsingVideoViewActivity::class.java.name, play.component!!.className)
        assertEquals(dir.getMergedVideoFile().absolutePath, play.getStringExtra("VIDEO_PATH"))
    }
}
