/*
 * Gates every export action behind the merged video. runWhenMerged runs an action at once when the
 * merged file exists; otherwise it parks the action in actionAfterMerging and either shows the
 * service's progress or starts a foreground MergeDraft. Both merge paths end in onDraftMerged or
 * onMergingFailed, which run or drop the parked action. The service path reaches them through a
 * local broadcast, and the foreground path through the MergeDraft listener.
 * app.draftsStartedByUser marks a foreground merge: it is added when the merge starts and removed
 * when it ends or the screen is destroyed, and onDestroy cancels the merge only if the mark was
 * still there.
 */
package evtalor.nonstop.cam.ui.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import java.io.File

import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityExportBinding
import evtalor.nonstop.cam.enums.MergingError
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.MergeDraft
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.interfaces.MergeDraftListener
import evtalor.nonstop.cam.ui.dialogs.DeleteDraftSheetDialog
import evtalor.nonstop.cam.ui.dialogs.RenameSheetDialog
import evtalor.nonstop.cam.utils.FileUtils
import evtalor.nonstop.cam.utils.Utils

/**
 * Export screen of the draft in DRAFT_DIR_PATH: save to the gallery, share, rename and play.
 * A draft not merged yet is merged first, by MergingService when it is on this draft, else here in
 * the foreground; an action tapped before the merged video exists runs once it does.
 */
@Suppress("DEPRECATION")
class ExportActivity : MergeProgressReceivingActivity() {
    private lateinit var binding: ActivityExportBinding
    private lateinit var draftDir: DraftDir
    /**
     * Set only by mergeInForeground; onDestroy cancels it when its merge has not ended yet.
     */
    private var mergeDraft: MergeDraft? = null
    private var foregroundMergeDialog: ProgressDialog? = null
    /**
     * At most one action waits, and a later tap replaces an earlier one: Save then Play leaves
     * only Play to run.
     */
    private var actionAfterMerging: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExportBinding.inflate(layoutInflater)
        setContent(binding.root)
        setTitle(R.string.export)
        addButtonToStart(createImageButtonForToolbar(R.drawable.ic_back, true) {
            onBackPressedDispatcher.onBackPressed()
        })
        // A missing extra throws here, so every caller must pass the draft as a Parcelable under
        // this key.
        draftDir = intent.getParcelableExtra("DRAFT_DIR_PATH")!!
        binding.editNameView.text = draftDir.createDraftJsonManager().draftJsonData.name
        showThumbnail()
        // Only single-draft completions are heard; the receiver then narrows them down to this
        // draft.
        registerLocalReceiver(
            draftMergedInServiceReceiver,
            IntentFilter("ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE")
        )
        binding.editNameView.setOnClickListener { showRenameDialog() }
        binding.textSaveToLibrary.setOnClickListener { runWhenMerged(::saveToLibrary) }
        // Each share button names one app's package; share falls back to the chooser when that app
        // cannot take the video.
        binding.facebookShare.setOnClickListener { share("com.facebook.katana") }
        binding.instagramShare.setOnClickListener { share("com.instagram.android") }
        binding.youtubeShare.setOnClickListener { share("com.google.android.youtube") }
        binding.shareAll.setOnClickListener { share(null) }
        binding.playPauseView.setOnClickListener { runWhenMerged(::play) }
        // When the service is already on this draft, its progress and completion broadcasts serve
        // this screen, so no second merge is started.
        if (!isMerged() && app.draftDirUnderProcessing != draftDir) {
            mergeInForeground()
        }
    }

    override fun onDestroy() {
        unregisterLocalReceiver(draftMergedInServiceReceiver)
        actionAfterMerging = null
        foregroundMergeDialog?.dismiss()
        foregroundMergeDialog = null
        // A foreground merge ends with its screen, and the service may take the draft again.
        if (app.draftsStartedByUser.remove(draftDir)) {
            // remove returns true only while the foreground merge is still running, because
            // mergingEnded removes the draft as soon as the merge ends.
            mergeDraft?.cancelEverything()
        }
        super.onDestroy()
    }

    /**
     * Both checks must pass; either one alone counts as not merged.
     */
    private fun isMerged() =
        draftDir.isReadyForExporting() && draftDir.getMergedVideoFile().exists()

    private fun showThumbnail() {
        draftDir.getCachedThumbnail()?.let { binding.videoPreviewView.load(it.absolutePath) }
    }

    private fun runWhenMerged(action: () -> Unit) {
        if (isMerged()) {
            action()
            return
        }
        actionAfterMerging = action
        // If a foreground merge is already running, neither branch applies and the action only
        // waits; that merge's onReplenished will run it.
        if (app.draftDirUnderProcessing == draftDir) {
            showMergeProgress()
        } else if (draftDir !in app.draftsStartedByUser) {
            mergeInForeground()
        }
    }

    private fun onDraftMerged() {
        if (isActivityFinishingOrDestroyed()) return
        showThumbnail()
        // Taken and cleared before invoking, so the action runs exactly once even if onDraftMerged
        // is reached again.
        val action = actionAfterMerging
        actionAfterMerging = null
        action?.invoke()
    }

    private fun onMergingFailed() {
        actionAfterMerging = null
        showToast(R.string.process_failed_please_try_again)
    }

    private val draftMergedInServiceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val mergedDraftDir =
                intent?.getParcelableExtra<DraftDir>("DATA_SINGLE_DRAFT_MERGE_COMPLETED_DRAFT_IN_SERVICE")
            // Completions for other drafts are ignored; a missing success extra counts as a
            // failure.
            if (mergedDraftDir != draftDir) return
            if (intent.getBooleanExtra("DATA_SINGLE_DRAFT_MERGE_COMPLETED_WAS_SUCCESSFUL_IN_SERVICE", false)) {
                onDraftMerged()
            } else {
                onMergingFailed()
            }
        }
    }

    /**
     * The draft is kept in app.draftsStartedByUser while it merges here, so the service skips it.
     */
    private fun mergeInForeground() {
        // This mark makes the service skip the draft and makes runWhenMerged wait instead of
        // starting another merge.
        app.draftsStartedByUser.add(draftDir)
        foregroundMergeDialog = ProgressDialog(activity).apply {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setMessage(getString(R.string.preparing_your_video))
            max = 100
            // Back cannot dismiss the dialog, so it stays up until one of the listener's ending
            // callbacks dismisses it.
            setCancelable(false)
            show()
        }
        mergeDraft = MergeDraft(draftDir, this, object : MergeDraftListener {
            // Every ending callback calls this first, so onDestroy later finds no mark and does
            // not cancel a finished merge.
            private fun mergingEnded() {
                app.draftsStartedByUser.remove(draftDir)
                foregroundMergeDialog?.dismiss()
                foregroundMergeDialog = null
            }

            override fun onReplenished() {
                mergingEnded()
                onDraftMerged()
            }

            override fun onError(mergingError: MergingError) {
                mergingEnded()
                onMergingFailed()
            }

            override fun draftDeletedWhileMerging() {
                mergingEnded()
                finish()
            }

            // A cancel clears only the mark and the dialog; no failure message is shown.
            override fun onCancelled() {
                mergingEnded()
            }

            override fun cannotProcessVideoFileInGPU(videoFile: File) {}

            override fun mergingStarted() {}

            override fun mergingProgress(progress: Float) {
                // The dialog's max is 100 and toInt truncates, so 42.7 shows as 42.
                foregroundMergeDialog?.progress = progress.toInt()
            }

            // Counted as in MergingService; BaseActivity's MERGE_THREE_TIMES_FAILED receiver tells
            // the user.
            override fun onMergeFailed(queue: List<VideoJsonData>) {
                Settings.numberOfFailures = Settings.numberOfFailures + 1
                // Mark and dialog are cleared on the main thread, and the pending action is
                // dropped without the failure toast.
                runOnUiThread {
                    mergingEnded()
                    actionAfterMerging = null
                }
            }

            override fun usingSlowMergingAlgo() {}
        })
    }

    /**
     * Before Q the copy goes to shared storage, which needs the storage permission.
     */
    private fun saveToLibrary() {
        // From Q on, no permission is asked for at all.
        if (Utils.hasQ() || hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            copyToLibrary()
            return
        }
        Dexter.withContext(this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    copyToLibrary()
                }

                // A denial leaves the draft where it is, with no message.
                override fun onPermissionDenied(response: PermissionDeniedResponse) {}

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) {
                    // The rationale step simply continues, so the system prompt appears again with
                    // no explanation of its own.
                    token.continuePermissionRequest()
                }
            }).check()
    }

    private fun copyToLibrary() {
        val progressDialog =
            ProgressDialog.show(activity, null, getString(R.string.exporting_video))
        // The move runs off the main thread; the dialog and the sheet are handled back on it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            draftDir.moveToExternalStorage(activity)
            runOnUiThread {
                progressDialog.dismiss()
                // After the copy, the user may delete the draft folder; deleting also finishes the
                // screen, since its draft is gone.
                DeleteDraftSheetDialog(activity, { shouldDelete ->
                    if (shouldDelete) {
                        FileUtils.deleteRecursive(draftDir)
                        finish()
                    }
                }, {}).show()
            }
        }
    }

    /**
     * A null packageName shares through the system chooser, as does an app that is not installed.
     */
    private fun share(packageName: String?) {
        runWhenMerged {
            // The video goes out as a content Uri, with read access granted to whichever app
            // receives it.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "video/*"
                putExtra(
                    Intent.EXTRA_STREAM,
                    FileUtils.getUriFromFile(activity, draftDir.getMergedVideoFile())
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (packageName == null) {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)))
                return@runWhenMerged
            }
            try {
                // setPackage sends the intent to one app only; when no activity there handles it,
                // the exception leads to share(null).
                startActivity(shareIntent.setPackage(packageName))
            } catch (e: ActivityNotFoundException) {
                share(null)
            }
        }
    }

    private fun play() {
        startActivity(
            Intent(activity, PlayUsingVideoViewActivity::class.java)
                .putExtra("VIDEO_PATH", draftDir.getMergedVideoFile().absolutePath)
        )
    }

    private fun showRenameDialog() {
        // The sheet opens with the name as shown, and on confirm writes the new name to info.json
        // before updating the view.
        RenameSheetDialog(activity, binding.editNameView.text.toString()).apply {
            updateNameListener = { newName ->
                draftDir.createDraftJsonManager().apply {
                    draftJsonData.name = newName
                    write()
                }
                binding.editNameView.text = newName
            }
        }.show()
    }
}
