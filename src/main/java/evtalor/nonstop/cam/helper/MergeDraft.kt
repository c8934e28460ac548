/*
 * Merges the recorded clips of one draft directory into a single video. Construction reads the
 * draft's JSON and deletes the draft if it is flagged for deletion. Otherwise it rebuilds an empty
 * clip list from the files on disk, sums the durations and fills a queue, then hands that queue to
 * a TranscoderMerger. The merger's listener callbacks report progress, failure and completion back
 * through MergeDraftListener, mostly posted to a Handler. When the clip count passes a constant,
 * group merging merges clips in batches: each finished batch is renamed to a "group_" file and
 * recorded in the JSON, and a final pass merges the group files. State is shared mostly through
 * the JSON file, because a fresh manager is created from draftDir at many points, so a write must
 * land before a later re-read can see it.
 */
package evtalor.nonstop.cam.helper

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.joda.time.DateTime
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.enums.MergingError
import evtalor.nonstop.cam.interfaces.BaseMergeDraft
import evtalor.nonstop.cam.interfaces.MergeDraftListener
import evtalor.nonstop.cam.interfaces.NTranscoderListener
import evtalor.nonstop.cam.services.MergingService
import evtalor.nonstop.cam.utils.Constants
import evtalor.nonstop.cam.utils.DateTimeUtils
import evtalor.nonstop.cam.utils.FileUtils
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.Utils
import evtalor.nonstop.cam.utils.withParentName

/**
 * Holds the merge state for a single draft directory; the init block does all the work, so
 * constructing an instance starts merging at once.
 */
class MergeDraft(private val draftDir: DraftDir, private val context: Context, val mergeQueueListener: MergeDraftListener) : BaseMergeDraft() {

    private val rotationFactor = 5
    /**
     * Set to true once a queue has been handed to mergeVideos.
     */
    private var isAnyItemProcessed = false
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * posted listener calls run on that thread.
     */
    private val uiThreadHandler = Handler()
    /**
     * The clips handed to TranscoderMerger; the progress callback and mergedCompleted also read
     * it, and a finished group batch clears it.
     */
    private val queue = mutableListOf<VideoJsonData>()
    private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Filled by initialize and written to the JSON as the draft's duration.
     */
    private var totalDuration: Long = 0
    private var shouldUseSlowMergingAlgo = false
    private var lastProgress = 0F
    /**
     * Assigned only in mergeVideos, so it stays unset when initialize returns early for a deleted
     * draft.
     */
    private lateinit var transcoderMerger: TranscoderMerger
    /**
     * Group-mode progress value; after a batch it is stored in the JSON as a string and read back
     * as the stored percentage in later progress updates.
     */
    private var percentage:Double = 0.0

    init {
        initialize()
    }

    private fun initialize() {
        // This manager's list is edited in place below (added to, pruned) and saved by the write
        // after the duration sum.
        val jsonManager = draftDir.createDraftJsonManager()
        shouldUseSlowMergingAlgo = jsonManager.draftJsonData.shouldUseSlowMergingAlgo
        val camVideos = jsonManager.draftJsonData.camVideos
        log("Before starting, checking if this draft (${draftDir.withParentName()}) was marked to be deleted by user")
        // The deletion check comes before any file work, so a draft the user discarded is removed
        // without being merged.
        if (isMarkedToBeDeleted(draftDir)) {
            log("This draft (${draftDir.withParentName()}) was marked to be deleted, so deleting it")
            FileUtils.deleteRecursive(draftDir)
            log("Draft (${draftDir.withParentName()}) deleted, ending process")
            mergeQueueListener.draftDeletedWhileMerging()
            return
        }
        log("This draft (${draftDir.withParentName()}) was not marked to be deleted, starting its processing")
        log("${camVideos.size} video(s) found from json manager. Iterating over them one by one and skipping if any video is already merged")

        // With no entries in the JSON, the list is rebuilt from files whose names start with VID_
        // or group_, in creation-time order, so the merge order follows recording order.
        if (camVideos.isEmpty()) {
            log("Cam videos are empty, This cannot be possible, so let's find video file in draft and manually add them")

            Utils.getSortedFilesByCreationTime(draftDir).forEach { file ->
                if (file.name.startsWith("VID_") || file.name.startsWith("group_")) {
                    val camVideo: VideoJsonData? =
                            camVideos.find { camVideo -> camVideo.videoFile.name == file.name }

                    if (camVideo == null) {
                        log("${file.name} was not present so I am adding it")
                        // A clip whose duration can't be read is still queued, with 1000 ms
                        // assumed so it counts toward the total.
                        val duration: Long =
                            try {
                                Utils.getVideoDuration(file)
                            } catch (e: Exception) {
                                log(
                                    "Failed to read duration for ${file.name}, defaulting to 1000ms. Error: ${e.message}"
                                )
                                1000L
                            }
                        camVideos.add(VideoJsonData(file, duration, 0, withBackCam = true))
                    }
                }
            }
        }

        draftDir.createDraftJsonManager().write()

        Log.e("CameraX", "***")

        // Passing the constant switches the draft to batch merging; the flag reaches disk with the
        // write that follows the duration sum.
        if (camVideos.size > Constants.MAX_NUMBER_OF_MERGING_FILES) {
            log("this draft requires group merging because number of videos exceed 50")
            log("Number of Files ${camVideos.size}")
            jsonManager.draftJsonData.isGroupMerging = true
        }

        val groupVideos = ArrayList<VideoJsonData>()

        for(video in camVideos){
            if(video.videoFile.name.startsWith("group_")){
                groupVideos.add(video)
            }
        }

        var groupVideosCount:Int = groupVideos.size


        camVideos.forEach { jsonData ->

            //Handles grouping for continuing merges

            if (draftDir.createDraftJsonManager().draftJsonData.isGroupMerging) {

                // Plain mode counts every clip. In group mode, once group files exist, only group
                // files and clips not yet grouped count, because grouped clips already live inside
                // a group file. Example: three 1000 ms clips grouped into a 3000 ms file plus one
                // new 500 ms clip give 3500, not 6500.
                when {
                    groupVideosCount == 0 -> {
                            totalDuration += jsonData.duration
                            log("${jsonData.videoFile.name} duration ${jsonData.duration} case 2")
                    }
                    jsonData.videoFile.name.startsWith("group_") || (jsonData.videoFile.name.startsWith("VID_") && !jsonData.isGroupingDone) -> {
                            totalDuration += jsonData.duration
                            log("${jsonData.videoFile.name} duration ${jsonData.duration} case 3")
                    }
                }

            } else {
                    totalDuration += jsonData.duration
                    log("${jsonData.videoFile.name} duration ${jsonData.duration} case 1")
            }



        }

        // Zero-length clips are removed only after the sum, so they never change the total, but
        // they are left out of every queue built below.
        camVideos.removeIf { camVideo: VideoJsonData ->

            camVideo.duration == 0L

        }



        Log.e("CameraX", "***")

        jsonManager.draftJsonData.duration = totalDuration
        jsonManager.write()
        Log.e("DurationX", jsonManager.draftJsonData.duration.toString())

        if (draftDir.createDraftJsonManager().draftJsonData.isGroupMerging) {


           // Clips that are not flagged isGroupingDone and are not group files themselves are the
           // candidates for the next batch.
           var ungroupedVideos = ArrayList<VideoJsonData>()
            for(camvideo in camVideos){
                if(!camvideo.isGroupingDone) {
                    if (!camvideo.videoFile.name.contains("group_")) {
                        ungroupedVideos.add(camvideo)
                    }
                }
            }

           // Takes the leading clips in list order; with 120 candidates and a limit of 50, this
           // run queues the first 50 and leaves 70 for later batches.
           var batch = ungroupedVideos.take(Constants.MAX_NUMBER_OF_MERGING_FILES).toCollection(ArrayList())

            // An empty batch means every clip already sits in a group file, so this final pass
            // queues the group files, which sends the progress callback and mergedCompleted down
            // their final-pass branches.
            if(batch.isEmpty()){
               for(camvideo in camVideos){
                   if(camvideo.videoFile.name.contains("group_")) {
                        batch.add(camvideo)
                   }
               }
           queue.addAll(batch)
           }else {
            queue.addAll(batch)
           }

        } else {

            camVideos.forEach{ camVideo->
                log("Draft has ${camVideo.videoFile.withParentName()}")
                // In plain mode a clip whose file is missing from disk is skipped rather than
                // failing the merge.
                if (!camVideo.videoFile.exists()) {
                    return@forEach
                }
                log("${camVideo.videoFile.withParentName()} video file not merged. Adding this video file in queue")
                // The entry is rebuilt from its file, duration, rotation and camera flag.
                addFileToQueue(VideoJsonData(camVideo.videoFile, camVideo.duration, camVideo.rotateAngle, camVideo.withBackCam))
            }

        }

        startMergingProcess()
    }

    /**
     * Names containing unique_ go to the front and everything else keeps arrival order; adding
     * unique_x to [VID_a] gives [unique_x, VID_a].
     */
    private fun addFileToQueue(item: VideoJsonData) {
        if (item.videoFile.name.contains("unique_")) {
            queue.add(0, item)
        } else {
            queue.add(item)
        }
        log("$item added to queue")
    }




    private fun startMergingProcess() {
        log("CameraX List of files in Queue")
        log("Start processing queue items")

        queue.forEach { videoJsonData ->
            log("Processing item: ${videoJsonData.videoFile.name}")
        }


        log("Finished processing queue items")
        isAnyItemProcessed = true
        log("Preparing files for merging")
        mergeVideos()
    }

    /**
     * The catch covers exceptions thrown while the TranscoderMerger is being created; failures
     * reported later arrive through the listener methods instead.
     */
    private fun mergeVideos(onCompleteCallback: (() -> Unit)? = null) {
        uiThreadHandler.post { mergeQueueListener.mergingStarted() }
        val outputFile = draftDir.getMergedVideoFile()
        try {
            log("Actual merging process started")

            transcoderMerger= TranscoderMerger(queue,context,outputFile,draftDir, object : NTranscoderListener {

                override fun onTranscodeProgress(progress: Double) {
                    // In plain mode the raw progress is scaled by 100, so 0.42 is posted as 42.
                    if(!draftDir.createDraftJsonManager().draftJsonData.isGroupMerging){   //If not group merging then progress is reported directly
                        uiThreadHandler.post { mergeQueueListener.mergingProgress(progress.toFloat() * 100) } //Updating percentage based on progress info
                        if(!draftDir.createDraftJsonManager().draftJsonData.shouldUseSlowMergingAlgo){
                            log("Group Merging ${draftDir.createDraftJsonManager().draftJsonData.isGroupMerging} ${progress.toFloat() * 100}")
                        }
                        return
                    }

                    // A group file in the queue marks the final pass. Because forEach is inline,
                    // the return after the first match leaves onTranscodeProgress, so only one
                    // update is posted.
                    queue.forEach { video ->

                        if(video.videoFile.name.contains("group_")){

                             uiThreadHandler.post {

                                 var storedPercentage:Float = 0.00F

                                 // An empty stored string counts as 0, which happens on a draft's
                                 // first group pass.
                                 if(draftDir.createDraftJsonManager().draftJsonData.percentage.length>0){
                                     storedPercentage=draftDir.createDraftJsonManager().draftJsonData.percentage.toFloat()
                                 }else{
                                     storedPercentage=0.00F
                                 }

                                 // Spreads the remaining share across this pass: with 60 stored
                                 // and progress 0.5 it posts 60 + 0.5 × 40 = 80.
                                 val sumPercentage = storedPercentage+progress.toFloat()*(100.00F-storedPercentage)  //Adding the old + new percentage

                                 mergeQueueListener.mergingProgress(sumPercentage) //updating merging progress
                                 log("Group Merging Percentage $sumPercentage")
                             }
                            return
                        }

                    }

                    //Calculating total duration of videos in queue
                    var durationOfVideosInQueue:Long = queue.filter { videoJsonData -> videoJsonData.videoFile.name.contains("VID_") }.sumOf { videoJsonData -> videoJsonData.duration }
                    // The JSON's list also holds the group files added after earlier batches, so
                    // this denominator includes them.
                    var durationOfOriginalVideos:Long = 0
                    draftDir.createDraftJsonManager().draftJsonData.camVideos.forEach { videoJsonData ->   //calculating the total duration of original videos

                        durationOfOriginalVideos += videoJsonData.duration

                    }

                    // Reassigned on each callback, so the field does not accumulate across
                    // updates; if the durations in the JSON sum to zero, the double division gives
                    // NaN or Infinity instead of throwing.
                    percentage = durationOfVideosInQueue.toDouble() / durationOfOriginalVideos

                    // With no stored value, a ratio of 0.5 and progress 0.4 give 0.5 + 0.5 × 0.4 ×
                    // 75 = 15.5. With 15.5 stored, the same ratio and progress 1 give 0.5 + 15.5 +
                    // 37.5 = 53.5.
                    if(draftDir.createDraftJsonManager().draftJsonData.percentage.length>0){
                        var storedPercentage = draftDir.createDraftJsonManager().draftJsonData.percentage.toFloat()
                        percentage += storedPercentage + ((durationOfVideosInQueue.toFloat() / durationOfOriginalVideos.toDouble() * progress.toFloat()) * 75)
                    }else {
                        percentage += ((percentage * progress.toFloat()) * 75)
                    }

                    Log.e("New Percentage",percentage.toString())

                    // Unlike the other progress paths, this one calls the listener directly
                    // instead of posting through the Handler.
                    mergeQueueListener.mergingProgress(percentage.toFloat()) //updating merging progress
                    log("Group Merging Percentage ${percentage.toFloat()}")
                }

                // Only the merging service is told, through a start command with this action; the
                // draft listener gets no call here.
                override fun onTranscoderError(exception: Throwable) {
                    log("onTranscoderError ${exception.message}")
                    val intent = Intent(context, MergingService::class.java)
                    intent.action = "TRANSCODER_ERROR_OCCUR_KILL_FOREGROUND"
                    context.startService(intent)
                }

                // Stops the merger first, then hands the listener the queue that was being merged.
                override fun onTranscoderFailed() {
                    Log.e("CameraX","Transcoder failed")
                    log("onTranscoderFailed()")

                    transcoderMerger.cancelEverything()

                    mergeQueueListener.onMergeFailed(queue)
                }

                // mergedCompleted runs before onReplenished is posted, so the JSON is already
                // updated when the listener hears of it; onReplenished is posted after a group
                // batch too.
                override fun onTranscoderCompleted() {
                    Settings.numberOfFailures = 0
                    log("onTranscoderCompleted")
                    log("The state of isGroupMerging is ${draftDir.createDraftJsonManager().draftJsonData.isGroupMerging}")

                    draftDir.createDraftJsonManager().draftJsonData.percentage = ""

                    Log.e("Final Percentage",percentage.toString())

                    draftDir.createDraftJsonManager().write()

                    mergedCompleted(outputFile, onCompleteCallback)
                    uiThreadHandler.post { mergeQueueListener.onReplenished() }
                }
            })

        } catch (e: Exception) {
            // Cleans up the output file and any stray files, then reports a cancellation as
            // onCancelled and anything else as an out-of-space or unknown error.
            log("Actual merging process failed")
            log("\n\n")
            NLog.log(text = e.message ?: "Merging failed with empty error message", exception = e)
            log("\n\n")
            onCompleteCallback?.invoke()

            log("Deleting unique output file (${outputFile.withParentName()})")
            outputFile.delete()
            log("Unique output file (${outputFile.withParentName()}) deleted")

            deleteAnyOtherExtraFile(draftDir)

            if (e is CancellationException) {
                uiThreadHandler.post { mergeQueueListener.onCancelled() }
            } else {
                val errorType = if(Utils.isOutOfSpaceError(e)) MergingError.INSUFFICIENT_SPACE else MergingError.UNKNOWN
                uiThreadHandler.post { mergeQueueListener.onError(errorType) }
            }
        }
    }

    private fun mergedCompleted(mergedFile: File, onCompleteCallback: (() -> Unit)?) {

        // A fresh manager re-reads the JSON, so the clips of the batch just merged are still
        // unflagged here and count as ungrouped.
        val jsonManager = draftDir.createDraftJsonManager()

        if(!jsonManager.draftJsonData.isGroupMerging){  // handling normal conditions where group merging isn't needed and after merge is done handled by markMerged()

            markMerged(jsonManager, onCompleteCallback)
            //if jsonManager is not grouping then it performs the mark merged

        }else{    //if group merging stuff then iterate through the json file to read and update the values

            try{

                val camVideos  = jsonManager.draftJsonData.camVideos
                var ungroupedVideos = ArrayList<VideoJsonData>()
                for(camvideo in camVideos){
                    if(!camvideo.isGroupingDone) {
                        if (!camvideo.videoFile.name.contains("group_")) {
                            ungroupedVideos.add(camvideo)
                        }
                    }
                }

                var batch = ungroupedVideos.take(Constants.MAX_NUMBER_OF_MERGING_FILES).toCollection(ArrayList())

                    // No ungrouped clips left means the pass that just ended merged the group
                    // files, so the draft is finished.
                    if(batch.isEmpty()){
                        markMerged(jsonManager, onCompleteCallback)
                        return
                    }

                // The timestamp name begins with group_, so later runs treat the file as a group
                // file; the name has second resolution.
                val groupOutputFile = File(mergedFile.parentFile, "group_${getFormattedTime()}.mp4")


                // If the merged file is absent, the method returns before the JSON is touched, so
                // the batch stays unflagged.
                if(mergedFile.exists()){ //only renaming the merged file if it exists
                    mergedFile.renameTo(groupOutputFile)  //group file gets created here
                }else{
                    return
                }



                val groupOutputFileDuration = Utils.getVideoDuration(groupOutputFile) //fetching group file duration

                val queuedFileNames = queue.map { videoJsonData -> videoJsonData.videoFile.name }.toSet()

                // Each entry whose file name was in the queue is flagged as merged and grouped,
                // which excludes it from the next batch and lets deleteAnyOtherExtraFile remove
                // its clip.
                for (index in 0 until jsonManager.draftJsonData.camVideos.size){ //checks if queue list contains the latest iteration of draft json list file and sets it as grouping done
                    if( queuedFileNames.contains(jsonManager.draftJsonData.camVideos[index].videoFile.name)){
                        jsonManager.draftJsonData.camVideos[index] = jsonManager.draftJsonData.camVideos[index].copy(isMerged = true, isGroupingDone = true)
                    }
                }

                // Appends an entry for the group file, so the final pass and the duration sum can
                // find it.
                jsonManager.draftJsonData.camVideos.add(VideoJsonData(groupOutputFile,groupOutputFileDuration,0,false,true,true)) //updating the new group file to camVideos list

                jsonManager.draftJsonData.percentage = percentage.toString()

                jsonManager.write()

                // The write comes before the re-read so the manager picks up the saved flags; the
                // cleared queue leaves room for the next batch.
                jsonManager.readAndUpdateSelf()

                queue.clear()

            }catch (e:Exception){
                 // Any failure in the batch bookkeeping is only logged; no listener method is
                 // called.
                 log("Exception Recorded $e")
            }
        }
    }

    private fun markMerged(jsonManager: DraftJsonManager, onCompleteCallback: (() -> Unit)?) {
        // The callback runs before the deletion check, so it fires even when the draft is then
        // removed.
        jsonManager.draftJsonData.isMerged = true
        onCompleteCallback?.invoke()



        log("Checking if this draft (${draftDir.withParentName()}) was marked to be deleted by user")
        // The flag is read again from disk, so a deletion requested while merging is honoured here
        // and the whole directory goes.
        if (isMarkedToBeDeleted(draftDir)) {
            log("This draft (${draftDir.withParentName()}) was marked to be deleted, so deleting it")
            FileUtils.deleteRecursive(draftDir)
            log("Draft (${draftDir.withParentName()}) deleted, ending process")
            uiThreadHandler.post { mergeQueueListener.draftDeletedWhileMerging() }
            return
        }
        log("This draft (${draftDir.withParentName()}) was not marked to be deleted")


        log("Actual merging successful")

        log("Setting json manager to set its isMerged to true")

        val camVideos = jsonManager.draftJsonData.camVideos
        // Each entry is rebuilt from its file, duration, rotation and camera flag, with isMerged
        // set.
        for (i in camVideos.indices) {
            val camVideo = camVideos[i]
            camVideos[i] = VideoJsonData(camVideo.videoFile, camVideo.duration, camVideo.rotateAngle, camVideo.withBackCam, isMerged = true)
        }

        jsonManager.write()
        log("Getting the duration of Actual Merged File and Setting the duration of Draft to actual Merged File Duration")

        // The draft's duration is replaced by the merged file's measured length, falling back to
        // 1000 ms if it cannot be read.
        if(draftDir.getMergedVideoFile().exists()){

            val duration: Long = try {
                Utils.getVideoDuration(draftDir.getMergedVideoFile())
            } catch (e: Exception) {
                1000L // default minimum duration
            }

            jsonManager.draftJsonData.duration = duration
            jsonManager.write()
        }



        log("Writing it back in json file")


        // Runs last, after the JSON reflects the merge, so the pruning sees the final entries.
        deleteAnyOtherExtraFile(draftDir)

    }

    /**
     * Deletes draft files the merge no longer needs and drops their JSON entries; if listFiles
     * returns null, nothing is done.
     */
    private fun deleteAnyOtherExtraFile(draftDir: DraftDir) {
        val jsonManager = draftDir.createDraftJsonManager()
        val files = draftDir.listFiles()
        val isGroupMerging = jsonManager.draftJsonData.isGroupMerging
        if (files != null) {
            var notifyJsonAboutDeletion = true
            for (file in files) {
                // In group mode a VID_ clip is deleted once the JSON has an entry of that name
                // flagged isGroupingDone, since its footage lives on in a group file; in plain
                // mode VID_ clips are kept.
                val ignoreFile: Boolean =
                    if(isGroupMerging) {
                        file.name.startsWith("group_") || (file.name.startsWith("VID_") &&
                            jsonManager.draftJsonData.camVideos.none { it.videoFile.name == file.name && it.isGroupingDone })
                    }else{
                        file.name.startsWith("VID_")
                    } ||
                        file.name.startsWith("Nonstop Cam Video") ||
                        file.name.startsWith("info.json") ||
                        file.name.startsWith("unique_")


                if (!ignoreFile) {
                    if (notifyJsonAboutDeletion) {
                        notifyJsonAboutDeletion = false
                    }
                    file.delete()
                    // Each deletion is mirrored in the JSON and saved at once, so disk and JSON
                    // stay in step even if the loop stops part way.
                    jsonManager.draftJsonData.camVideos.removeIf { videoJsonData -> videoJsonData.videoFile.name==file.name }
                    jsonManager.overwrite()
                    log("${file.withParentName()} deleted")
                }
            }
        }
    }

    private fun isMarkedToBeDeleted(draftDir: DraftDir): Boolean {
        // Reads a fresh manager each time, so the latest flag on disk is what counts.
        return draftDir.createDraftJsonManager().draftJsonData.shouldDeleteASAP
    }

    /**
     * A 24-hour clock, so names follow the time of day.
     */
    private fun getFormattedTime(): String {
        // The fields run from year down to second, so the names sort by time.
        val now = DateTime.now()
        return DateTimeUtils.getFormattedDate(now, "yyyyMMdd_HHmmss")
    }

    @Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
    private fun writeFilePathsToFile(fileToWriteIn: File, vararg pathsToBeWritten: File) {
        val filePaths = PrintWriter(fileToWriteIn.absolutePath, "UTF-8")

        for (pathToBeWritten in pathsToBeWritten) {
            filePaths.println("file \'" + pathToBeWritten.absolutePath + "\'")
        }
        filePaths.close()
    }

    private fun finalizeDraft() {
        log("Finalizing draft")
        log("Checking if we should execute whole process from beginning for this draft")
        if (isAnyItemProcessed) {
            log("Yes, we should execute whole process from beginning for this draft")
            isAnyItemProcessed = false  //just making to false back so that initialize doesn't counter as yes
            log("Starting from beginning")
            initialize()

        } else {
            log("No, we shouldn't execute whole process from beginning for this draft")
            log("Queue is deplenished")
            log("Getting new json manager to set this draft's isMerged = true")
            val draftJsonManager = draftDir.createDraftJsonManager()
            log("Setting isMerged = true in json")
            draftJsonManager.draftJsonData.isMerged = true
            log("Writing it back in json file")
            draftJsonManager.write()  //marks the drafts merged
            mergeQueueListener.onReplenished()
        }
    }


    override fun cancelEverything() {
        // The listener is told of the cancellation before the merger is stopped.
        uiThreadHandler.post { mergeQueueListener.onCancelled() }

        log("cancelEverything() in MergeDraft was called")

        // transcoderMerger is unset when the draft was deleted at initialization or the merger
        // could not be created; there is nothing to stop then.
        if (::transcoderMerger.isInitialized) transcoderMerger.cancelEverything()
    }
}
