package evtalor.nonstop.cam.helper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import evtalor.nonstop.cam.interfaces.NTranscoderListener
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.Utils
import evtalor.nonstop.cam.utils.VideoResolutionStrategy
import evtalor.nonstop.cam.utils.getHumanReadable

private const val TAG = "Transcoder"

class TranscoderMerger(
    queue: List<VideoJsonData>,
    private val context: Context,
    private val outputFile: File,
    private val draftDir: DraftDir,
    private val transcoderListener: NTranscoderListener,
) {
    // The transcoder writes beside the merged video, and its file replaces that video only on
    // completion, so a failed or cancelled merge leaves an earlier merged video in place.
    private val transcodedFile = File(outputFile.parentFile, "transcoding.tmp")
    private val builder = Transcoder.into(transcodedFile.absolutePath)
    private var mTranscodeFuture: Future<Void>? = null
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var slowMergerFFMPEG: SlowMergerFFMPEG? = null
    private var isCancelled = false

    init {
        NLog.log("Initializing TranscoderMerger with queue size: ${queue.size}")
        val videoPaths = ArrayList<String>()
        var expectedTotalDuration = 0L
        queue.forEach { data ->
            NLog.log("Adding data source: ${data.videoFile.absolutePath} with duration: ${data.duration}")
            // Sources are added in queue order, which sets the clip order in the merged file;
            // videoPaths keeps the same order for the FFmpeg fallback.
            builder.addDataSource(context, Uri.fromFile(File(data.videoFile.absolutePath)))
            videoPaths.add(data.videoFile.absolutePath)
            // The sum of the queued durations is the baseline for the ratio logged on completion
            // and is passed to the FFmpeg merger.
            expectedTotalDuration += data.duration
        }

        // Generate a thumbnail from the first video in the queue before transcoding starts,
        // unless the draft already has one cached.
        try {
            if (draftDir.getCachedThumbnail() == null) {
                val firstVideo = queue.firstOrNull()?.videoFile
                if (firstVideo != null && firstVideo.exists()) {
                    generateAndCacheThumbnail(firstVideo, draftDir)
                }
            }
        } catch (e: Exception) {
            NLog.log("Thumbnail generation skipped due to error: ${e.message}")
            // Non-fatal: transcoding continues even if thumbnail fails.
        }

        // getFirstVideoFile() may return null; the strategy is created either way.
        val firstVideoFile = VideoResolutionStrategy.getFirstVideoFile(draftDir)
        NLog.log("First video file for strategy: ${firstVideoFile?.absolutePath ?: "null"}")

        val trackStrategy = VideoResolutionStrategy.createVideoStrategy(draftDir, firstVideoFile)
        NLog.log("Video strategy created: $trackStrategy")
        VideoResolutionStrategy.logVideoStrategyInfo(draftDir, trackStrategy)

        builder.setVideoTrackStrategy(trackStrategy)
        NLog.log("Transcoder queue length is ${queue.size}")

        startTime = System.currentTimeMillis()
        NLog.log("Transcoding started at ${startTime.getHumanReadable()}")

        // Both the transcoder callbacks and the catch block below can trigger the FFmpeg
        // fallback; this flag makes sure it is started only once.
        var hasFallbackStarted = false

        // Guards against double fallback when onTranscodeProgress, onTranscodeFailed and the setup
        // catch block all report one failure; only the first call reaches startFfmpegFallback,
        // later calls only log.
        fun triggerFallback(e: Throwable) {
            if (hasFallbackStarted) {
                NLog.log("FFmpeg fallback already started, ignoring duplicate trigger")
                return
            }
            hasFallbackStarted = true

            NLog.log("Exception occurred: $e")
            e.printStackTrace()
            startFfmpegFallback(videoPaths, expectedTotalDuration, queue)
        }

        // Exceptions thrown while setting up or starting the transcoder also fall back to FFmpeg.
        try {
            mTranscodeFuture = builder.setListener(object : TranscoderListener {
            override fun onTranscodeProgress(progress: Double) {
                try {
                    val percentage = String.format("%.2f", progress * 100)
                    NLog.log("Transcode progress: $percentage%")
                    transcoderListener.onTranscodeProgress(progress)
                } catch (e: Exception) {
                    NLog.log("Exception in onTranscodeProgress: $e")
                    // Cancelling the future before falling back keeps the transcoder from writing
                    // while FFmpeg makes the merged video.
                    mTranscodeFuture?.cancel(true)
                    triggerFallback(e)
                }
            }

            override fun onTranscodeCompleted(successCode: Int) {
                transcodedFile.renameTo(outputFile)
                var finalDuration = 0L
                // A failed duration read leaves finalDuration at 0, so the ratio logs 0.0 and
                // completion is still reported to the listener.
                try { finalDuration = Utils.getVideoDuration(outputFile) } catch (e: Exception) { NLog.log("Error getting video duration: $e") }
                endTime = System.currentTimeMillis()
                NLog.log("onTranscodeCompleted with successCode: $successCode")
                NLog.log("Transcoding completed at ${endTime.getHumanReadable()}")
                NLog.log("Transcoding duration: ${getDurationString(startTime, endTime)}")
                Log.e(TAG,"Transcoding duration: ${getDurationString(startTime, endTime)}")
                NLog.log("Final video duration: $finalDuration, Total expected duration: $expectedTotalDuration")
                // The guard avoids dividing by zero when the queue is empty or every entry has
                // duration 0.
                NLog.log("Duration ratio: ${if (expectedTotalDuration > 0) finalDuration.toDouble() / expectedTotalDuration else 0.0}")
                transcoderListener.onTranscoderCompleted()
            }

            override fun onTranscodeCanceled() {
                NLog.log("Transcoding canceled")
                mTranscodeFuture?.cancel(true)
                slowMergerFFMPEG?.cancelProcess()
            }

            override fun onTranscodeFailed(exception: Throwable) {
                NLog.log("Exception occurred; onTranscodeFailed: $exception")
                triggerFallback(exception)
            }
        })
            .transcode()
        } catch (e: Exception) {
            NLog.log("Exception occurred during Transcoder setup: $e")
            triggerFallback(e)
        }
    }

    private fun startFfmpegFallback(
        videoPaths: ArrayList<String>,
        expectedTotalDuration: Long,
        queue: List<VideoJsonData>
    ) {
        NLog.log("Starting fallback merging with FFMPEG")
        // startTime is overwritten so the logged FFmpeg duration covers only the fallback, not the
        // failed transcoder attempt.
        startTime = System.currentTimeMillis()
        NLog.log("FFMPEG merging started at ${startTime.getHumanReadable()}")
        // The future is cancelled again here because onTranscodeFailed and the setup catch reach
        // the fallback without having cancelled it.
        mTranscodeFuture?.cancel(true)
        // The FFmpeg merger is created one second later on the main looper; a cancel arriving in
        // that window keeps it from starting.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isCancelled) return@postDelayed
            slowMergerFFMPEG = SlowMergerFFMPEG(context)
            slowMergerFFMPEG!!.mergeVideos(
                videoPaths,
                outputFile.absolutePath,
                object : MergeCallback {
                    override fun onMergeProgress(progress: Float) {
                        val progressPercentage = String.format("%.2f", progress * 100)
                        NLog.log("Merging with FFMPEG progress: $progressPercentage%")
                        transcoderListener.onTranscodeProgress(progress.toDouble())
                    }

                    override fun onMergeSuccess(outputFilePath: String) {
                        NLog.log("Merging with FFMPEG completed successfully")
                        endTime = System.currentTimeMillis()
                        NLog.log("FFMPEG merging completed at ${endTime.getHumanReadable()}")
                        NLog.log("FFMPEG merging duration: ${getDurationString(startTime, endTime)}")
                        transcoderListener.onTranscoderCompleted()
                    }

                    override fun onMergeFailure(errorMessage: String) {
                        // Reset progress back to 0 on any merge failure, including cancellation.
                        transcoderListener.onTranscodeProgress(0.0)

                        // Error code 255 means the merge was cancelled by the user;
                        // it is not reported as a failure.
                        if (errorMessage.startsWith("Merge failed (255)")) {
                            NLog.log("Merge cancelled by user (error code 255), not a fatal error")
                            return
                        }

                        NLog.log("Merging with FFMPEG failed: $errorMessage")
                        transcoderListener.onTranscoderFailed()
                        // The broadcast carries a copy of the queue and the draft so a receiver
                        // can offer the failed merge again.
                        val failureIntent = Intent("MERGE_THREE_TIMES_FAILED")
                        failureIntent.putExtra(
                            "FailureData",
                            FailureAlertHelper(ArrayList(queue), draftDir)
                        )
                        LocalBroadcastManager.getInstance(context).sendBroadcast(failureIntent)
                    }
                },
                expectedTotalDuration
            )
        }, 1000)
    }

    // Extracts the first frame of the given video, scales it down and saves it as a JPEG
    // in the draft's thumbnail directory. Runs on the calling thread.
    private fun generateAndCacheThumbnail(videoFile: File, draftDir: DraftDir) {
        try {
            val retriever = MediaMetadataRetriever()
            val bitmap = try {
                retriever.setDataSource(videoFile.absolutePath)
                // The frame is taken at time 0 with OPTION_CLOSEST_SYNC, so it comes from the sync
                // frame nearest the start.
                retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } finally {
                // Released before the null check, also when no frame is returned or reading fails.
                retriever.release()
            }

            if (bitmap == null) return

            // Scale down so the thumbnail fits within 320x320, preserving aspect ratio.
            val (w, h) = scaleToFit(bitmap.width, bitmap.height, 320, 320)
            val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)

            // The millisecond timestamp in the name keeps each generated thumbnail distinct from
            // earlier ones in the same directory.
            val thumbnailFile = File(draftDir.getThumbnailDir(), "thumb_${System.currentTimeMillis()}.jpg")
            FileOutputStream(thumbnailFile).use { scaled.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            // Old thumbnails are cleared only after the new JPEG has been written.
            draftDir.clearOldThumbnails(true)
            NLog.log("Generated thumbnail: ${thumbnailFile.absolutePath}")

        } catch (e: Exception) {
            NLog.log("Failed to generate thumbnail: ${e.message}")
        }
    }

    /**
     * Returns the source size unchanged when it already fits; otherwise it applies the smaller of
     * the two ratios so both sides fit. Example: 1920x1080 into 320x320 gives ratio 320/1920 ≈
     * 0.1667, which yields 320x180.
     */
    private fun scaleToFit(srcW: Int, srcH: Int, maxW: Int, maxH: Int): Pair<Int, Int> {
        if (srcW <= maxW && srcH <= maxH) return srcW to srcH
        val ratio = minOf(maxW / srcW.toFloat(), maxH / srcH.toFloat())
        // coerceAtLeast(1) keeps a very thin image from rounding down to a zero-pixel side, which
        // createScaledBitmap rejects.
        return (srcW * ratio).toInt().coerceAtLeast(1) to (srcH * ratio).toInt().coerceAtLeast(1)
    }

    /**
     * Safe to call at any stage; each target is null-checked, so calling it before the transcoder
     * starts or before the fallback starts does nothing for that target.
     */
    fun cancelEverything() {
        NLog.log("cancelEverything called in TranscoderMerger")
        isCancelled = true
        mTranscodeFuture?.cancel(true)
        // slowMergerFFMPEG is null if the FFmpeg fallback hasn't started yet.
        slowMergerFFMPEG?.cancelProcess()
    }

    private fun getFormattedTime(timeInMillis: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timeInMillis))
    }

    /**
     * Hours are not wrapped at 24, and a negative span gives negative fields. Example: 3,725,000
     * ms formats as 01:02:05.
     */
    fun getDurationString(startTimeMillis: Long, endTimeMillis: Long): String {
        val durationInMillis = endTimeMillis - startTimeMillis
        val hours = TimeUnit.MILLISECONDS.toHours(durationInMillis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(durationInMillis) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis) % 60
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }
}
