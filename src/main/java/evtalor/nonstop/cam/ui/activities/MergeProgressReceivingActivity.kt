/*
 * Base activity for screens that follow a background merge service through local broadcasts, with
 * two receivers registered in onCreate and unregistered in onDestroy. The progress receiver passes
 * each draft's progress to the onDraftProgress hook and, if a progress dialog is open, updates its
 * bar and message. The completion receiver closes any open merge dialogs and shows an all-done
 * sheet. showMergeProgress opens a service-running dialog whose callback builds the progress
 * dialog; each dialog clears its own field on dismissal, and the completion receiver checks those
 * fields.
 */
package evtalor.nonstop.cam.ui.activities

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.ui.dialogs.MergingServiceRunningDialog

abstract class MergeProgressReceivingActivity : BaseToolbarActivity() {
    /**
     * Each field is non-null only while its dialog is showing, because the dismiss listeners reset
     * it.
     */
    private var mergingServiceRunningDialog: MergingServiceRunningDialog? = null
    private var mergingProgressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both receivers are property initializers, which run at construction, so they already
        // exist here even though they are declared below.
        registerLocalReceiver(
            singleDraftMergeProgressReceiver,
            IntentFilter("ACTION_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE")
        )
        registerLocalReceiver(
            allDraftsCompletedReceiver,
            IntentFilter("ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE")
        )
    }

    override fun onDestroy() {
        // Pairing onDestroy with onCreate keeps the receivers active for the whole activity
        // lifetime, including while it is in the background.
        unregisterLocalReceiver(allDraftsCompletedReceiver)
        unregisterLocalReceiver(singleDraftMergeProgressReceiver)
        super.onDestroy()
    }

    private val singleDraftMergeProgressReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            // Caches the last draft and its name, so the draft JSON is read only when a different
            // DraftDir is reported.
            private var lastDraftReceived: DraftDir? = null
            private var lastDraftName: String? = null
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                val rawDraftDir =
                    intent.getSerializableExtra("DATA_SINGLE_DRAFT_MERGE_DRAFT_IN_PROGRESS_IN_SERVICE")
                if (rawDraftDir != null) {
                    val draftDir =
                        rawDraftDir as DraftDir
                    val progress =
                        intent.getFloatExtra("DATA_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE", -1f)
                    // -1 is the default for a missing extra, so a broadcast that carries a draft
                    // but no progress throws instead of being shown.
                    if (progress == -1f) {
                        throw IllegalArgumentException("Progress was not sent while broadcasting " + intent.action)
                    }
                    // The hook runs for every progress broadcast, even when no progress dialog is
                    // open.
                    onDraftProgress(draftDir, progress)
                    mergingProgressDialog?.apply {
                        // Progress is truncated onto the 0 to 100 bar; for example, 42.9 shows as
                        // 42.
                        setProgress(progress.toInt())
                        // Reading the draft name only when a different draft is reported
                        if (lastDraftReceived != draftDir) {
                            lastDraftReceived = draftDir
                            lastDraftName =
                                draftDir.createDraftJsonManager().draftJsonData.name
                        }
                        setMessage(
                            getString(
                                R.string.processing_name,
                                lastDraftName ?: ""
                            )
                        )
                    }
                }
            }
        }

    private val allDraftsCompletedReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // With neither dialog open the broadcast is ignored, so the all-done sheet appears
                // only while a dialog from showMergeProgress is still showing.
                if (mergingServiceRunningDialog == null && mergingProgressDialog == null) return
                mergingServiceRunningDialog?.dismiss()
                mergingProgressDialog?.dismiss()
                ListBottomSheetDialog(activity).apply {
                    setMessage(getString(R.string.all_done_watch_videos_now))
                    addOption(ListBottomSheetDialog.Companion.Data(null, getString(R.string.ok)))
                    show()
                }
            }
        }

    /**
     * Empty by default; subclasses override it to react to per-draft progress whether or not a
     * dialog is showing.
     */
    protected open fun onDraftProgress(draftDir: DraftDir, progress: Float) {}

    protected fun showMergeProgress() {
        // The trailing lambda builds the horizontal progress dialog that the progress receiver
        // fills in; the service-running dialog is stored only after show(), through let.
        MergingServiceRunningDialog(
            this
        ) {
            mergingProgressDialog = ProgressDialog(activity).apply {
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                setMessage(getString(R.string.preparing_your_video))
                max = 100
                progress = 0
                // Clearing the field on dismissal stops the progress receiver from updating a
                // closed dialog.
                setOnDismissListener {
                    mergingProgressDialog = null
                }
                show()
            }
        }.apply {
            setOnDismissListener {
                mergingServiceRunningDialog = null
            }
            show()
        }.let {
            mergingServiceRunningDialog = it
        }
    }
}
