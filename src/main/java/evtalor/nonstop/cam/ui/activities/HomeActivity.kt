/*
 * Drives the app's home screen. onCreate inflates the layout, fits the top and draft areas to the
 * system-bar insets, wires the buttons, warns about low storage and, on a pool thread, moves
 * drafts from an old root directory to the new one. The get-started button asks for camera and
 * microphone access, then shows a configuration dialog, and closing that dialog opens the
 * recording screen. A one-shot layout listener offers the autostart dialog and then raises the
 * launch count kept in Settings. That same count, together with Settings.shouldShowReviewDialogue,
 * later decides whether the in-app review prompt is requested.
 */
package evtalor.nonstop.cam.ui.activities

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Outline
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import com.judemanutd.autostarter.AutoStartPermissionHelper
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.single.PermissionListener
import com.evtalor.supportsystem.SLog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityHomeBinding
import evtalor.nonstop.cam.helper.DataCalculator
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.ui.dialogs.ConfigurationDialog
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog
import evtalor.nonstop.cam.utils.Constants
import evtalor.nonstop.cam.utils.FileUtils
import evtalor.nonstop.cam.utils.Utils

class HomeActivity : BaseActivity() {
    companion object {
        private const val IS_FROM_HOME = "IS_FROM_HOME"
    }

    /**
     * Filled in onCreate right after super. Every later access uses safe calls, so any code
     * reached before inflation simply does nothing.
     */
    private var binding: ActivityHomeBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkSubscribeStatus()
        binding = ActivityHomeBinding.inflate(layoutInflater)
        binding?.root?.let { setContentView(it) }
        // Registered here on every launch; the autostart dialog calls it again, and registering a
        // second time just replaces the earlier listener.
        applyPaddingToTopLayout()

        binding?.draftLayout?.let { draftLayout ->
            ViewCompat.setOnApplyWindowInsetsListener(draftLayout) { _, insets ->
                // Get system insets
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Apply bottom margin snugly against the bottom inset
                val layoutParams = draftLayout.layoutParams as LinearLayout.LayoutParams
                // The margin is overwritten, not added to, so repeated inset dispatches keep it
                // equal to the bottom bar height instead of growing it. Returning the insets
                // unconsumed lets other views still receive them.
                layoutParams.bottomMargin = systemBars.bottom
                insets
            }
        }

        // Add a global layout listener to the root view
        binding?.root?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Removing itself first makes this body run once per onCreate, even though layout
            // passes repeat.
            override fun onGlobalLayout() {
                // Remove listener once it's triggered
                binding?.root?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                // Order matters here. setUpAutoStartPermission shows its dialog only while the
                // launch count is 0, so it must read the count before increaseLaunchCount raises
                // it to 1. On later launches the dialog no longer appears.
                setUpAutoStartPermission()
                // Increment the launch count
                increaseLaunchCount()
                // Log a message indicating that the global layout has completed
                log("Global layout completed, called setUpAutoStartPermission")
            }
        })

        binding?.topImage?.outlineProvider = (object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                val curveRadius = Utils.toPixel(activity, 50f)
                if (view != null) {
                    // The rectangle starts curveRadius pixels above the view, so its rounded top
                    // corners fall outside the view and only the bottom corners are clipped round.
                    // For example, a radius of 150 px gives a rect from y = -150 down to the view
                    // height.
                    outline?.setRoundRect(
                            0,
                            -curveRadius.toInt(),
                            view.width,
                            view.height,
                        curveRadius
                    )
                }
            }
        })
        binding?.topImage?.clipToOutline = true

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request. The result is only logged and nothing else reads it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Dexter.withContext(this).withPermission(Manifest.permission.POST_NOTIFICATIONS)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        log("Notification permission was allowed")
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        log("Notification permission was not allowed")
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest,
                        token: PermissionToken
                    ) {
                        // Continuing the request lets the system permission dialog appear, with no
                        // custom rationale shown first.
                        token.continuePermissionRequest()
                    }

                }).check()
        }

        binding?.getStartedLayout?.setOnClickListener(View.OnClickListener { view ->
            log("getStartedLayout was clicked")
            // The button is disabled for 500 ms so that a double tap cannot start two permission
            // checks and two recording flows.
            view.setEnabled(false)
            Dexter.withContext(activity)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // The flow continues only when both camera and audio are granted. Any
                        // denial leaves the user on this screen with no message.
                        if (report.areAllPermissionsGranted()) {
                            setUpRecordingResolution()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: List<PermissionRequest>,
                        token: PermissionToken
                    ) {
                        // Same as the single-permission case: the request goes on straight to the
                        // system dialog.
                        token.continuePermissionRequest()
                    }
                })
                .withErrorListener { activity.showSnackbar(it.name) }
                .check()

            Handler().postDelayed(Runnable { view.setEnabled(true) }, 500)
        })

        binding?.draftLayout?.setOnClickListener(View.OnClickListener { view: View ->
            view.setEnabled(false)
            activity.startActivity(Intent(activity, DraftListActivity::class.java))
            // The same 500 ms disable keeps a double tap from opening the draft list twice.
            Handler().postDelayed(Runnable { view.setEnabled(true) }, 500)
        })

        binding?.settingsView?.setOnClickListener(View.OnClickListener { view: View? ->
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        })

        binding?.helpView?.setOnClickListener(View.OnClickListener { view: View? ->
            activity.startActivity(Intent(activity, HelpActivity::class.java))
        })

        // A long press shows a short label as a snackbar. Returning true marks the press as
        // handled.
        binding?.helpView?.setOnLongClickListener(View.OnLongClickListener { view: View? ->
            activity.showSnackbar("Show Help")
            true
        })

        binding?.reportBugView?.setOnClickListener(View.OnClickListener { view: View? ->
            SLog.sendReport(activity)
        })

        binding?.reportBugView?.setOnLongClickListener(View.OnLongClickListener { view: View? ->
            activity.showSnackbar("Report a bug")
            true
        })

        // Warn the user when less than 2 GB of storage is left
        val freeInternalMemory = Utils.getFreeInternalMemory()
        val dataCalculator = DataCalculator(freeInternalMemory)
        log("Space remaining " + dataCalculator.toGB())
        // toGB is compared as a number, so 1.5 GB free shows the sheet while exactly 2 does not.
        // The sheet offers a single OK option.
        if (dataCalculator.toGB() < 2) {
            val listBottomSheetDialog = ListBottomSheetDialog(this)
            log(
                "I am showing Device Storage alert because Device has on " + dataCalculator.toGB() + " GB storage left"
            )
            listBottomSheetDialog.setMessage(getString(R.string.low_disk_space_warning), false)
            listBottomSheetDialog.addOption(ListBottomSheetDialog.Companion.Data(null, getString(R.string.ok)))
            listBottomSheetDialog.show()
        }

        /**
         * Copy drafts from old path to new path
         */
        // Migrates drafts from the old root directory to the new one on a pool thread so file
        // copying never blocks onCreate. Returns early with no dialog when the old directory is
        // missing or holds no entries (listFiles returns null on I/O error or when it is not a
        // directory).
        AsyncTask.THREAD_POOL_EXECUTOR.execute(Runnable {
            val rootDraftsDir = FileUtils.getOldRootDraftsDir(
                activity
            )
            if (!rootDraftsDir.exists()) {
                return@Runnable
            }
            val files: Array<File?>? = rootDraftsDir.listFiles()
            if (files == null || files.size == 0) {
                return@Runnable
            }
            // Show progress dialog
            val optimizingDraftsProgress = arrayOf<ProgressDialog?>(null)
            // The dialog reference sits in a one-element array because the lambda cannot reassign
            // a local val. Both UI runnables are posted from this thread in order, so show runs
            // before the later dismiss reads the slot.
            runOnUiThread(Runnable {
                optimizingDraftsProgress[0] = ProgressDialog.show(
                    activity, null, activity.getString(R.string.optimizing_storage)
                )
            })
            // Start copying all the drafts to the new directory
            var success = true
            for (file in files) {
                // Each draft is handled in its own try block. A failing draft only clears success,
                // and the remaining drafts still migrate. A failed draft's source stays in place,
                // because deleteRecursive is its last step.
                try {
                    val copyDir = File(
                        FileUtils.getRootDraftsDir(
                            activity
                        ), file!!.getName()
                    )
                    FileUtils.copyDirectoryRecursively(file, copyDir)
                    // Point all videos to the copied draft directory
                    val draftDir = DraftDir(copyDir)
                    val draftJsonManager = draftDir.createDraftJsonManager()
                    val data: MutableList<VideoJsonData> = draftJsonManager.draftJsonData.camVideos
                    var i = 0
                    // Each entry is rebuilt with the same file name but with the copied directory
                    // as its parent, keeping duration, rotation, back-camera and merged values.
                    // For example, a.mp4 from the old draft becomes a.mp4 inside draftDir. Index i
                    // tracks the position so that set can replace elements in place, without
                    // changing the list size during iteration.
                    for (datum in data) {
                        val videoFile = File(draftDir, datum.videoFile.getName())
                        val videoJsonData: VideoJsonData = VideoJsonData(
                            videoFile, datum.duration, datum.rotateAngle, datum.withBackCam,
                            datum.isMerged
                        )

                        data.set(i, videoJsonData)
                        i++
                    }
                    // overwrite writes the re-pointed list back. Only after this is the old draft
                    // deleted, so a failure earlier leaves the source intact.
                    draftJsonManager.overwrite()
                    FileUtils.deleteRecursive(
                        file
                    )
                } catch (ignored: Exception) {
                    success = false
                }
            }
            // The old root is removed only if every draft succeeded. Otherwise it stays, and the
            // next onCreate retries whatever drafts are still in it.
            if (success) {
                FileUtils.deleteRecursive(rootDraftsDir)
            }
            runOnUiThread(Runnable {
                if (optimizingDraftsProgress[0] != null) {
                    optimizingDraftsProgress[0]!!.dismiss()
                }
            })
        })
        // Runs on every onCreate; reviewConditionsAreMet decides whether anything is requested.
        checkForInAppReviewDialogue()
    }

    fun gotoRecordingScreen() {
        val recordingIntent = Intent(activity, RecordingActivityCameraX::class.java)
        // The result is used only when RESULT_OK arrives with data whose
        // RET_SHOW_AUTO_SAVED_MESSAGE extra is true. Any other outcome is ignored.
        startActivityForResult(recordingIntent, 47133) { _, resultCode, data ->
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getBooleanExtra("RET_SHOW_AUTO_SAVED_MESSAGE", false)) {
                        activity.showSnackbar(R.string.video_auto_saved, true)
                    }
                }
            }
        }
    }

    fun setUpRecordingResolution() {
        val dialog = ConfigurationDialog()
        // Every dismissal opens the recording screen, whichever way the dialog closes.
        dialog.showDialog(this, object : ConfigurationDialog.DismissListener {
            override fun onDialogDismiss() {
                gotoRecordingScreen()
            }
        })
    }

    /**
     * Handle showing auto start permission dialog on devices that support it, except Huawei
     */
    private fun setUpAutoStartPermission() {
        // Returns at once, with no dialog, when the manufacturer string equals the checked value,
        // ignoring case.
        if (Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)) return
        // numberOfLaunches is still 0 only on the first launch, because increaseLaunchCount runs
        // after this call.
        if (Settings.numberOfLaunches == 0 && AutoStartPermissionHelper.getInstance()
                .isAutoStartPermissionAvailable(this)
        ) {
            applyPaddingToTopLayout()
            // Show dialog to enable autostart
            val builder = AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
            builder.setTitle("Autostart")
            builder.setMessage(R.string.auto_start)
            // Not cancelable, so the user must pick a button. OK hands off to the helper's
            // autostart settings screen.
            builder.setCancelable(false)
            builder.setPositiveButton("OK") { dialog: DialogInterface, which: Int ->
                AutoStartPermissionHelper.getInstance().getAutoStartPermission(activity)
                dialog.dismiss()
            }
            builder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
            // getButton returns the buttons only once the dialog has been shown, so the colors are
            // set after show.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResColor(R.color.black))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResColor(R.color.colorAccent))
        }
    }

    private fun applyPaddingToTopLayout() {
        binding?.topLayout?.let { topLayout ->
            ViewCompat.setOnApplyWindowInsetsListener(topLayout) { view, insets ->
                // Get system insets
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Apply top margin snugly against the top inset
                val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
                // As with the draft area, the margin is replaced on each dispatch rather than
                // added, so calling this function again does not stack margins.
                layoutParams.topMargin = systemBars.top
                insets
            }
        }
    }

    /**
     * Reads the stored count and writes it back one higher. It is called once per onCreate,
     * through the layout listener.
     */
    private fun increaseLaunchCount() {
        // Increase number of launches, used in in-app review
        val currentLaunchCount = Settings.numberOfLaunches
        // Store updated count
        Settings.numberOfLaunches = currentLaunchCount + 1
    }

    private fun checkForInAppReviewDialogue() {
        if (reviewConditionsAreMet()) {
            try {
                val manager = ReviewManagerFactory.create(this)
                val request = manager.requestReviewFlow()
                // requestReviewFlow is asynchronous, and this listener runs when it completes. A
                // successful task supplies the ReviewInfo that launchReviewFlow needs.
                request.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val reviewInfo = task.result
                        try {
                            val flow = manager.launchReviewFlow(this, reviewInfo)
                            flow.addOnCompleteListener {
                                // The flag is cleared whenever the flow completes, whatever the
                                // user chose. From then on reviewConditionsAreMet stays false, so
                                // the prompt is not requested again.
                                Settings.shouldShowReviewDialogue = false
                            }
                        } catch (e: Exception) {
                            log(e.toString())
                        }
                    } else {
                        val exception = task.exception
                        // A ReviewException gives its numeric error code, a
                        // RuntimeExecutionException its text, and anything else the fixed value
                        // 9999. The result is used only for the log.
                        val reviewErrorCode: Any =
                            if (exception is ReviewException) exception.errorCode else (if (exception is RuntimeExecutionException) exception.toString() else 9999)
                        log("The error code I got an exception while running In App Review method $reviewErrorCode")
                    }
                }
            } catch (exceptionReceived: Exception) {
                log("The exception on checkForInAppReviewDialogue is $exceptionReceived")
            }
        }
    }

    private fun reviewConditionsAreMet(): Boolean {
        val numberOfLaunches = Settings.numberOfLaunches
        val shouldShowReviewDialogue = Settings.shouldShowReviewDialogue
        // Both conditions must hold. The launch count must be strictly greater than the constant,
        // so a count equal to it is not enough, and the flag must still be true.
        return numberOfLaunches > Constants.MAX_LAUNCHES_FOR_IN_APP_REVIEW && shouldShowReviewDialogue
    }

    private fun readVideoFilesFromRawFolder(resources: Resources, rawFileIds: Array<Int>): List<File> {
        val videoFiles = mutableListOf<File>()
        for (resourceId in rawFileIds) {
            val inputStream = resources.openRawResource(resourceId)
            // A null suffix makes createTempFile use .tmp, so the name holds .mp4, then a random
            // number, then .tmp. The prefix is always at least four characters, meeting
            // createTempFile's three-character minimum.
            val outputFile = File.createTempFile(resources.getResourceEntryName(resourceId) + ".mp4", null, cacheDir)
            val outputStream = FileOutputStream(outputFile)
            try {
                val buffer = ByteArray(4096)
                var bytesRead: Int
                // Copies in 4096-byte chunks until read returns -1 at end of stream. A partial
                // last chunk writes only bytesRead bytes.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                outputStream.flush()
                // A file is added only after a full copy. An IOException skips it and leaves the
                // partial file in the cache directory.
                videoFiles.add(outputFile)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream.close()
                    outputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // The list can be shorter than rawFileIds when copies fail, and it is empty for an empty
        // array.
        return videoFiles
    }

    private fun createTemporaryFileInAppDirectory(): File? {
        try {
            val fileName = UUID.randomUUID().toString()
            // The random UUID prefix keeps names distinct, and deleteOnExit asks for removal when
            // the VM exits. The function returns null when creation throws an IOException.
            val tempFile = File.createTempFile(fileName, null, this.cacheDir)
            tempFile.deleteOnExit()
            return tempFile
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
}
