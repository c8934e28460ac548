/*
 * Runs a foreground Android service that works through the draft folders under the root drafts
 * directory one at a time. It hands each eligible draft to a MergeDraft and reports start,
 * progress, success, error and completion through local broadcasts. onStartCommand handles the
 * kill actions, blocks a second start with a static flag, then calls startMerging at index 0, with
 * an optional named draft moved to the front. Each startMerging step rebuilds the draft list from
 * disk and skips drafts through moveToNextDraft, or starts a merge whose listener callbacks decide
 * the next step. mergeProcess and App.draftDirUnderProcessing are shared state that the callbacks,
 * the kill paths and onDestroy clear.
 */
package evtalor.nonstop.cam.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import kotlin.jvm.JvmStatic
import evtalor.nonstop.cam.App
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.enums.MergingError
import evtalor.nonstop.cam.enums.NChannel
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.helper.MergeDraft
import evtalor.nonstop.cam.helper.NGenerator
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.interfaces.BaseMergeDraft
import evtalor.nonstop.cam.interfaces.MergeDraftListener
import evtalor.nonstop.cam.utils.FileUtils
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.withParentName

class MergingService : Service() {
    /**
     * Set to true when a draft finishes. moveToNextDraft checks and resets it at the end of a
     * pass. While it is true, another pass starts from index 0, so drafts that appear during the
     * pass are still picked up.
     */
    private var isAnyDraftMerged: Boolean = false
    /**
     * Every showNotification call passes this id to startForeground, so the one foreground
     * notification is replaced instead of stacked.
     */
    private val mergingNotificationId = 3871_43
    /**
     * Snapshot of the root drafts directory listing, re-read in onStartCommand and at the start of
     * every startMerging step.
     */
    private var draftsFolder: Array<File> = arrayOf()
    val draftDirList: MutableList<DraftDir> = mutableListOf()
    /**
     * The merge now running. The kill action and onDestroy cancel it. Callbacks that end a draft
     * or the service set it to null, so a later kill request with no merge running stops the
     * service at once.
     */
    private var mergeProcess: BaseMergeDraft? = null

    companion object {
        /**
         * Kept in the companion object, so it outlives any one instance. It is set in
         * onStartCommand and cleared only in onDestroy.
         */
        private var isRunning = false

        @JvmStatic
        fun isRunning() = isRunning
        /**
         * Id of the separate "processing is taking time" notification. onReplenished, onCancelled
         * and onError cancel it.
         */
        private const val CANNOT_PROCESS_VIDEO_FILE_IN_GPU = 38417
    }

    override fun onCreate() {
        super.onCreate()
        log("[MergingService] onCreate() called - Service instance created")
    }

    /**
     * The kill actions are checked before the duplicate-start guard, so they still work while a
     * merge runs. Every branch returns the result of super.onStartCommand. A null intent gives a
     * null action and an empty priority name.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // When the extra is absent the name is empty, and startMerging then skips the reordering.
        val draftNameTobeProcessedFirst = if (intent?.hasExtra("DRAFT_NAME") == true) {
            intent.getStringExtra("DRAFT_NAME").toString()
        } else {
            ""
        }
        // mergeProcess is cleared before stopSelf, so the cancelEverything call in onDestroy finds
        // nothing to cancel.
        if (action == "TRANSCODER_ERROR_OCCUR_KILL_FOREGROUND") {
            log("service is killed TRANSCODER_ERROR_OCCUR_KILL_FOREGROUND")
            mergeProcess = null
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }
        // With no merge running, the service stops and broadcasts ACTION_MERGE_SERVICE_KILLED at
        // once. Otherwise the merge is only asked to cancel, and its onCancelled callback stops
        // the service.
        if (action == "ACTION_KILL_MERGE_SERVICE") {
            log("Service was requested to be killed")
            if (mergeProcess == null){
                Log.e("RecordActivityCameraX","MergeProcess is Null")
                killServiceAndSendBroadcast()
            }else {
                Log.e("RecordActivityCameraX","MergeProcess is Not Null")
                log("Cancelling processes and releasing resources")
                mergeProcess!!.cancelEverything()
            }
            return super.onStartCommand(intent, flags, startId)
        }
        if (isRunning) {
            log("[MergingService] onStartCommand() - Service was requested to start but is ALREADY RUNNING. Ignoring duplicate start request.")
            return super.onStartCommand(intent, flags, startId)
        }
        // The flag is set before any work, so start commands that arrive while drafts are scanned
        // are ignored until onDestroy resets it.
        isRunning = true
        log("[MergingService] onStartCommand() - isRunning set to TRUE. Service is now active and will begin processing drafts.")
        val notificationTitleText = getString(R.string.processing_drafts)
        val notificationText = getString(R.string.looking_for_drafts)
        // Goes foreground with a generic text before the folder is scanned. The text is replaced
        // by the draft name once a draft is chosen.
        this.showNotification(notificationTitleText, notificationText)
        log("Service in foreground")

        log("Getting draft root folder")
        draftsFolder = FileUtils.getRootDraftsDir(this).listFiles()

        // An empty root folder stops the service without sending
        // ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE. onDestroy still resets isRunning.
        if (draftsFolder.size == 0) {
            log("Nothing found in draft root folder, killing service and returning")
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }
        log("${draftsFolder.size} draft(s) found in draft root folder")
        Log.e("TheBug","I am started to Merge Stuff okay?")
        startMerging(0,draftNameTobeProcessedFirst)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Removes the first DraftDir whose name equals the given name and reinserts it at index 0.
     * Example: [a, b, c] with "c" becomes [c, a, b]. If no name matches, the list is unchanged.
     * Because of the break, only one entry is moved.
     */
    private fun moveDraftToFirst(draftDirList: MutableList<DraftDir>, draftTobeProcessedFirst: String){
        var draftDirItem: DraftDir? = null
        val iterator = draftDirList.iterator()
        while (iterator.hasNext()) {
            val draftDir = iterator.next()
            if (draftDir.name == draftTobeProcessedFirst) {
                draftDirItem = draftDir
                iterator.remove()
                break
            }
        }
        draftDirItem?.let {
            draftDirList.add(0, it)
        }
    }

    /* Show Notification */
    private fun showNotification(title: String, text: String, percent: Float? = null) {
        try {
            val notification = NGenerator.createNotification(
                this,
                NChannel.PROCESSING_IN_BACKGROUND, title, text, percent
            )
            startForeground(mergingNotificationId, notification)
        } catch (e: Exception) {
            log("I am inside showNotification method and I got this exception " + e.toString())
        }
    }

    /**
     * Cancels any running merge. If a draft was mid-merge, it writes "0" as the draft's stored
     * percentage and broadcasts progress 0 for it, so listeners can reset that draft's progress.
     * The shared field is cleared last.
     */
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        log("[MergingService] onDestroy() - isRunning set to FALSE. Service destroyed and no longer active.")

        mergeProcess?.cancelEverything()

        log("Service destroyed")

        if (app().draftDirUnderProcessing != null) {
            app().draftDirUnderProcessing?.createDraftJsonManager()?.also {
                it.draftJsonData.percentage = "0"
                it.write()
            }

            var intent =
                Intent("ACTION_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE")
            intent.putExtra(
                "DATA_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE",
                0f
            )
            intent.putExtra(
                "DATA_SINGLE_DRAFT_MERGE_DRAFT_IN_PROGRESS_IN_SERVICE",
                app().draftDirUnderProcessing!! as Parcelable
            )
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        }
        app().draftDirUnderProcessing = null

        // Posted to the main looper, so this broadcast is sent one second after the service has
        // already been destroyed.
        Handler(Looper.getMainLooper()).postDelayed({
            val intent =
                Intent("ACTION_SINGLE_DRAFT_HIGH_PRIORITY")

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }, 1000)

    }

    /**
     * One step of the pass. index points into a list rebuilt from disk on every call. A non-empty
     * draftTobeProcessedFirst comes only from onStartCommand or from the group-draft restart in
     * onReplenished. Every exit either calls moveToNextDraft or hands control to the listener of a
     * new MergeDraft.
     */
    private fun startMerging(index: Int, draftTobeProcessedFirst: String) {
        draftsFolder = FileUtils.getRootDraftsDir(this).listFiles()

        //Note that this is refreshed after every loop so that changes may be detected
        var draftDirList: MutableList<DraftDir> = mutableListOf()
        draftsFolder.forEach {
            draftDirList.add(DraftDir(it))
        }

        if (draftTobeProcessedFirst.isNotEmpty()){
            moveDraftToFirst(draftDirList ,draftTobeProcessedFirst)
        }

        // The draft folder can shrink between steps, for example when the user deletes a draft. An
        // index past the end then ends this pass as the last draft would.
        val draftDir: DraftDir? = draftDirList.getOrNull(index)
        if (draftDir == null) {
            log("This index was empty, Maybe user deleted some stuff while item was processing")
            moveToNextDraft(draftDirList, index)
            return
        }

        //This ensures that draft isn't deleted by user
        log("Checking if ${draftDir.withParentName()} exists")
        if (!draftDir.exists()) {
            log("${draftDir.withParentName()} doesn't exist, moving to next directory")
            moveToNextDraft(draftDirList, index)
            return
        }
        log("${draftDir.withParentName()} exists")
        //This ensures that draft isn't already started by user
        log("Checking if merging of ${draftDir.withParentName()} is already started by user")
        // Skips drafts listed in App.draftsStartedByUser, matched with contains on that list, so
        // the service does not merge a draft that is already being merged outside it.
        if (app().draftsStartedByUser.contains(draftDir)) {
            log("Merging of ${draftDir.withParentName()} is already started by user, move to next directory")
            moveToNextDraft(draftDirList, index)
            return
        }
        log("Merging of ${draftDir.withParentName()} is not started by user")


        // The file listing is only logged. A null listing just skips the logging.
        val draftFiles = draftDir.listFiles()
        if (draftFiles != null) {
            log("Files in this draft")
            for (draftFile in draftFiles) {
                log("${draftFile.name}\n")
            }
        }

        //This ensures that draft json may be read
        val draftJsonManager: DraftJsonManager
        // Any exception while reading the draft's json skips this draft instead of stopping the
        // service.
        try {
            draftJsonManager = draftDir.createDraftJsonManager(true)
        } catch (ex: Exception) {
            NLog.logException(
                text = "Exception occurred while trying to read json file of draft ${draftDir.withParentName()} to process it, so skipping it",
                exception = ex
            )
            moveToNextDraft(draftDirList, index)
            return
        }
        log("Json manager of ${draftDir.withParentName()} retrieved")
        //Moving on to next draft if it is already merged and its merged video file is there
        if (draftJsonManager.draftJsonData.isMerged && draftDir.getMergedVideoFile().exists()) {
            val mergedDraftFiles = draftDir.listFiles()

            // Single User Mode: "VID_"
            // Group Mode: "group_"
            if (!draftJsonManager.draftJsonData.isGroupMerging) {
                val videoStartsWithCount = mergedDraftFiles?.count {
                    it.name.startsWith("VID_")
                }
                if (videoStartsWithCount != null && videoStartsWithCount > 0) {
                    log("According to json manager, this draft is already merged. Moving to next draft")
                    moveToNextDraft(draftDirList, index)
                    return
                }
            } else {
                val videoStartsWithCount = mergedDraftFiles?.count {
                    it.name.startsWith("group_")
                }
                if (videoStartsWithCount != null && videoStartsWithCount > 0) {
                    log("mergeFilesCount > 0")
                    moveToNextDraft(draftDirList, index)
                    return
                }
            }
        }
        val notificationTitleText = draftJsonManager.draftJsonData.name
        val notificationText = getString(R.string.under_processing)
        this.showNotification(notificationTitleText, notificationText)

        //Starting merging now
        log("This draft was not merged, starting its merging")

        // Set before the merge starts so onDestroy can reset this draft's progress. Each terminal
        // callback clears it again.
        app().draftDirUnderProcessing = draftDir
        Log.e("draftDir",app().draftDirUnderProcessing?.name.toString())
        //Flag to avoid showing the video processing notification again after it is once showed for a video
        var isTakingTimeNotificationShowedForCurrentDraft = false
        // From here the pass continues only through these callbacks. Each terminal one calls
        // moveToNextDraft, afterWorkProcess or startMerging, or stops the service.
        this.mergeProcess = MergeDraft(draftDir, this, object : MergeDraftListener {
            override fun mergingStarted() {

            }

            // Updates the notification and broadcasts the draft with its progress. The percentage
            // is changed only on the in-memory json data; this method calls no write().
            override fun mergingProgress(progress: Float) {
                showNotification(
                    draftJsonManager.draftJsonData.name,
                    text = "", percent = progress
                )
                draftJsonManager.draftJsonData.percentage = progress.toString()

                val intent =
                    Intent("ACTION_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE")
                intent.putExtra(
                    "DATA_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE",
                    progress
                )
                intent.putExtra(
                    "DATA_SINGLE_DRAFT_MERGE_DRAFT_IN_PROGRESS_IN_SERVICE",
                    draftDir as Parcelable
                )
                LocalBroadcastManager.getInstance(this@MergingService).sendBroadcast(intent)
            }

            // Continues with the next index of the list captured by this step.
            override fun draftDeletedWhileMerging() {
                this@MergingService.mergeProcess = null

                log("Draft ${draftDir.withParentName()} deleted by user while merging was in progress")
                app().draftDirUnderProcessing = null
                log("Moving on to next draft item")
                moveToNextDraft(draftDirList, index)

            }

            // Single-mode drafts finish through afterWorkProcess. Group drafts re-read their json
            // and collect cam videos that are not merged and whose file name contains group_ or
            // VID_. The draft finishes only when that list is empty and the json marks it merged.
            // Otherwise startMerging runs again at the same index and priority name, so the same
            // draft is checked and merged again. Example: one unmerged VID_ video gives a list of
            // size 1, so the draft is restarted.
            override fun onReplenished() {
                NGenerator.cancelNotification(this@MergingService, CANNOT_PROCESS_VIDEO_FILE_IN_GPU)

                // The mode is read through a fresh json manager. The group branch refreshes the
                // manager captured by this step.
                val isGroupDraft: Boolean = draftDir.createDraftJsonManager().draftJsonData.isGroupMerging
                if (!isGroupDraft) {
                    this@MergingService.afterWorkProcess(draftDir)
                } else {
                    draftJsonManager.readAndUpdateSelf()
                    val currentCamVideo = draftJsonManager.draftJsonData.camVideos
                    //This list contains the unMerged videos.
                    val unMergedVideoJsonList: MutableList<VideoJsonData> = mutableListOf()

                    currentCamVideo.forEach {
                        if (!it.isMerged && (it.videoFile.name.contains("group_") || it.videoFile.name.contains(
                                "VID_"
                            ))
                        ) {
                            unMergedVideoJsonList.add(it)
                        }
                    }
                    if (unMergedVideoJsonList.size == 0 && draftJsonManager.draftJsonData.isMerged) {
                        this@MergingService.afterWorkProcess(draftDir)
                    } else {
                        this@MergingService.startMerging(index, draftTobeProcessedFirst)
                    }
                    log("I am now Printing all Files in directory")
                    log(currentCamVideo.toString())
                }
            }

            // When the app is in the background the service stops silently. Otherwise it stops and
            // broadcasts ACTION_MERGE_SERVICE_KILLED.
            override fun onCancelled() {
                NGenerator.cancelNotification(this@MergingService, CANNOT_PROCESS_VIDEO_FILE_IN_GPU)
                log("All processes cancelled, killing service")
                // When the app is in the background, the service stops without the kill broadcast.
                if (app().isAppInBackground) {
                    mergeProcess = null
                    stopSelf()
                } else {
                    killServiceAndSendBroadcast()
                }
            }

            // Counts the failure in Settings.numberOfFailures and stops the whole service, so
            // drafts later in the list are not attempted in this run.
            override fun onMergeFailed(queue: List<VideoJsonData>) {
                app().draftDirUnderProcessing = null
                Settings.numberOfFailures = Settings.numberOfFailures + 1

                killServiceAndSendBroadcast()
            }

            // Sends an error broadcast, then a completed broadcast with success false. It shows a
            // result notification whose text depends on the error. Insufficient space stops the
            // service; any other error moves on to the next draft.
            override fun onError(mergingError: MergingError) {
                mergeProcess = null
                NGenerator.cancelNotification(this@MergingService, CANNOT_PROCESS_VIDEO_FILE_IN_GPU)
                log("Error ($mergingError) occurred in merging ${draftDir.withParentName()}")

                log("Broadcasting ACTION_SINGLE_DRAFT_MERGE_ERROR_IN_SERVICE")
                LocalBroadcastManager.getInstance(this@MergingService).sendBroadcast(
                    Intent("ACTION_SINGLE_DRAFT_MERGE_ERROR_IN_SERVICE").apply {
                        putExtra(
                            "DATA_SINGLE_DRAFT_MERGE_ERROR_DRAFT_IN_SERVICE",
                            draftDir as Parcelable
                        )
                        putExtra(
                            "DATA_SINGLE_DRAFT_MERGE_ERROR_TYPE_IN_SERVICE",
                            mergingError
                        )
                    }
                )
                log("Broadcasting ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE")
                LocalBroadcastManager.getInstance(this@MergingService).sendBroadcast(
                    Intent("ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE").apply {
                        putExtra(
                            "DATA_SINGLE_DRAFT_MERGE_COMPLETED_DRAFT_IN_SERVICE",
                            draftDir as Parcelable
                        )
                        putExtra(
                            "DATA_SINGLE_DRAFT_MERGE_COMPLETED_WAS_SUCCESSFUL_IN_SERVICE",
                            false
                        )
                    }
                )

                app().draftDirUnderProcessing = null

                log("Sending notification about error")
                NGenerator.showNotification(
                    this@MergingService,
                    notification = NGenerator.createNotification(
                        this@MergingService,
                        NChannel.RESULT_AFTER_PROCESSING,
                        title = getString(R.string.error),
                        text = when (mergingError) {
                            // Only the UNKNOWN text needs the draft name, which it reads from a
                            // fresh json manager.
                            MergingError.UNKNOWN -> getString(
                                R.string.unknown_error_while_processing_name,
                                draftDir.createDraftJsonManager().draftJsonData.name
                            )
                            MergingError.INSUFFICIENT_SPACE -> getString(R.string.insufficient_space)
                            MergingError.FFMPEG_NOT_SUPPORTED -> getString(R.string.ffmpeg_not_supported_error)
                        }
                    )
                )

                //Checking if error was insufficient space, so that we kill the service as nothing can be done at this point in insufficient space
                log("Check if error was insufficient space")
                // Returns without calling moveToNextDraft, so remaining drafts are left for a
                // later start of the service.
                if (mergingError == MergingError.INSUFFICIENT_SPACE) {
                    log("Error was insufficient space, killing service as nothing can be done in insufficient space")
                    this@MergingService.stopSelf()
                    return
                }
                log("Error was not insufficient space")

                log("Moving on to next draft item")
                moveToNextDraft(draftDirList, index)
            }

            // A file the GPU cannot process is reported the same way as a switch to the slow
            // algorithm.
            override fun cannotProcessVideoFileInGPU(videoFile: File) {
                usingSlowMergingAlgo()
            }

            // Shown at most once per startMerging step, because the flag is local to that call. A
            // new step for the same draft, such as the group restart, can show it again.
            override fun usingSlowMergingAlgo() {

                if (isTakingTimeNotificationShowedForCurrentDraft)
                    return

                NGenerator.showNotification(
                    this@MergingService, CANNOT_PROCESS_VIDEO_FILE_IN_GPU,
                    NGenerator.createNotification(
                        this@MergingService, NChannel.PROCESSING_IN_BACKGROUND,
                        title = getString(R.string.video_processing),
                        text = getString(
                            R.string.video_processing_taking_time_message,
                            draftJsonManager.draftJsonData.name
                        )
                    )
                )

                isTakingTimeNotificationShowedForCurrentDraft =
                    true
            }

        })

        // The start broadcast is sent after the MergeDraft has been constructed with its listener.
        LocalBroadcastManager.getInstance(this@MergingService)
            .sendBroadcast(
                Intent(
                    "ACTION_SINGLE_DRAFT_MERGE_START_IN_SERVICE"
                ).apply {
                    putExtra(
                        "DATA_SINGLE_DRAFT_MERGE_START_IN_SERVICE",
                        draftDir as Parcelable
                    )
                }
            )
    }

    /**
     * Marks the pass as productive, broadcasts success and then completion with success true, and
     * clears the shared draft. It then restarts at index 0 with no priority name. Drafts that are
     * already merged are skipped by the check in startMerging. mergeProcess is not cleared here;
     * the next startMerging call replaces it.
     */
    private fun afterWorkProcess(draftDir: DraftDir) {
        isAnyDraftMerged = true
        log("All video files in ${draftDir.withParentName()} are merged")

        log("Broadcasting ACTION_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE")
        LocalBroadcastManager.getInstance(this@MergingService).sendBroadcast(
            Intent("ACTION_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE").apply {
                putExtra(
                    "DATA_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE",
                    draftDir as Parcelable
                )
            }
        )
        log("Broadcasting ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE")
        LocalBroadcastManager.getInstance(this@MergingService).sendBroadcast(
            Intent("ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE").apply {
                putExtra(
                    "DATA_SINGLE_DRAFT_MERGE_COMPLETED_DRAFT_IN_SERVICE",
                    draftDir as Parcelable
                )
                putExtra(
                    "DATA_SINGLE_DRAFT_MERGE_COMPLETED_WAS_SUCCESSFUL_IN_SERVICE",
                    true
                )
            }
        )
        app().draftDirUnderProcessing = null
        log("Moving on to next draft item")
        this.startMerging(0, "")

    }


    /**
     * Sends the same broadcasts as afterWorkProcess, and also clears mergeProcess and cancels the
     * taking-time notification. It continues through moveToNextDraft with index 0, which goes on
     * to index 1 instead of restarting the list.
     */
    private fun executerAfterMergingIsCompleted(
        draftDir: DraftDir,
        draftDirList: List<DraftDir>,
        index: Int
    ) {
        mergeProcess = null
        NGenerator.cancelNotification(this@MergingService, CANNOT_PROCESS_VIDEO_FILE_IN_GPU)

        isAnyDraftMerged = true
        log("All video files in ${draftDir.withParentName()} are merged")

        log("Broadcasting ACTION_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE")
        LocalBroadcastManager.getInstance(this@MergingService).sendBroadcast(
            Intent("ACTION_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE").apply {
                putExtra(
                    "DATA_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE",
                    draftDir as Parcelable
                )
            }
        )
        log("Broadcasting ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE")
        LocalBroadcastManager.getInstance(this@MergingService).sendBroadcast(
            Intent("ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE").apply {
                putExtra(
                    "DATA_SINGLE_DRAFT_MERGE_COMPLETED_DRAFT_IN_SERVICE",
                    draftDir as Parcelable
                )
                putExtra(
                    "DATA_SINGLE_DRAFT_MERGE_COMPLETED_WAS_SUCCESSFUL_IN_SERVICE",
                    true
                )
            }
        )
        app().draftDirUnderProcessing = null
        log("Moving on to next draft item")
        moveToNextDraft(draftDirList, 0)
    }


    /**
     * App.isServiceCancelled takes precedence. When it is set, the service stops and the flag is
     * reset to false for the next run. Otherwise the pass goes to the next index. Example: 3
     * drafts and currentIndex 1 gives startMerging(2). At currentIndex 2 the pass ends. An empty
     * list has lastIndex -1, so index 0 also ends the pass.
     */
    private fun moveToNextDraft(
        draftDirList: List<DraftDir>,
        currentIndex: Int
    ) {
        Log.e("TAG", "moveToNextDraft: isServiceCancel " + app().isServiceCancelled)
        if(app().isServiceCancelled){
            mergeProcess = null
            stopSelf()
            app().isServiceCancelled = false

        }else {

            log("///////////////////////////////////////////////////////////////////////////////////////////////////")
            // currentIndex + 2 is the 1-based position of the next item: index 1 logs "item no.
            // 3", which is index 2.
            log("${draftDirList.size} item(s) in root draft folder. Starting process on item no. ${currentIndex + 2}")

            if (currentIndex < draftDirList.lastIndex) {
                startMerging(currentIndex + 1, "")
                return
            }

            log("All items in root draft folder are processed")

            //If a draft was merged this round, we check it again
            if (isAnyDraftMerged) {
                log("As there may have been more additions, starting merging process again from beginning")
                // The flag is reset before the new pass, so a pass that merges nothing ends the
                // service. The notification goes back to the "looking for drafts" text.
                isAnyDraftMerged = false

                val notificationTitleText = getString(R.string.processing_drafts)
                val notificationText = getString(R.string.looking_for_drafts)
                this.showNotification(notificationTitleText, notificationText)

                startMerging(0, "")
                return
            }

            log("No more changes found, broadcasting ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE and killing service")
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                Intent("ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE")
            )
            // Stopping leads to onDestroy, which clears isRunning so a later start command can
            // begin a new run.
            stopSelf()
        }
    }

    /**
     * stopSelf only requests the stop, so the broadcast after it is still sent from this call.
     */
    private fun killServiceAndSendBroadcast() {
        mergeProcess = null
        stopSelf()
        log("Broadcasting ACTION_MERGE_SERVICE_KILLED")
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("ACTION_MERGE_SERVICE_KILLED"))
    }

    /**
     * Casts the Application to App, which holds the shared draft state and flags used by this
     * service.
     */
    private fun app(): App {
        return application as App
    }

    private fun log(message: String) = NLog.log(message)


    /**
     * Returns null, so clients cannot bind; the service is driven only by start commands and
     * answers through broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
