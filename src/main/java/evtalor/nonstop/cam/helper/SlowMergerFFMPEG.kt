package evtalor.nonstop.cam.helper

import android.content.Context
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.Level
import java.io.File
import java.io.IOException
import org.joda.time.format.PeriodFormatterBuilder
import evtalor.nonstop.cam.utils.NLog

class SlowMergerFFMPEG(val context: Context) {

    private var session: FFmpegSession?= null
    private var hasFailed = false

    /**
     * Merges multiple videos into one stream
     */
    fun mergeVideos(
        videoPaths: List<String>,
        output: String,
        callback: MergeCallback,
        totalDuration: Long) {

        // Every input is checked before FFmpeg starts. The first missing or empty file reports a
        // failure, and no command runs.
        for (videoPath in videoPaths) {
            val file = File(videoPath)
            if (!file.exists()) {
                callback.onMergeFailure("Input missing: ${file.absolutePath}")
                return
            }
            if (file.length() <= 0L) {
                callback.onMergeFailure("Input empty: ${file.absolutePath}")
                return
            }
        }

        val inputArgs = mutableListOf<String>()
        for (videoPath in videoPaths) {
            inputArgs.addAll(listOf("-i", videoPath.toFfmpegArg()))
        }

        // With three inputs this builds "[0:v][0:a][1:v][1:a][2:v][2:a]concat=n=3:v=1:a=1[v][a]".
        // Each input must therefore have both a video and an audio stream.
        val inputsJoinedString = videoPaths.indices.joinToString("") { i -> "[$i:v][$i:a]" }
        val concatFilter = inputsJoinedString + "concat=n=${videoPaths.size}:v=1:a=1[v][a]"

        val mapArgs = listOf(
            "-filter_complex", concatFilter.toFfmpegArg(),
            "-map", "[v]",
            "-map", "[a]"
        )

        val outArgs = listOf(
            "-c:v", "mpeg4",
            "-q:v", "2",
            "-r", "30",
            "-y",
            withoutSpacesInFilename(output).toFfmpegArg()
        )

        // Arguments are joined with spaces. Paths and the filter are quoted, so spaces inside them
        // stay in one argument.
        val cmd = (inputArgs + mapArgs + outArgs).joinToString(" ")

        // This must match the path written in outArgs so the completion callback finds the output
        // file.
        val tempOutput = withoutSpacesInFilename(output)

        // The first fatal or panic line cancels the session and reports its message as the
        // failure. Every other line, errors FFmpeg goes on after included, is scanned for progress.
        FFmpegKitConfig.enableLogCallback { log ->
            when (log.getLevel()) {
                Level.AV_LOG_FATAL,
                Level.AV_LOG_PANIC -> if (!hasFailed) {
                    hasFailed = true
                    session?.cancel()
                    callback.onMergeFailure(log.message)
                }
                else -> {
                    // Progress is elapsed output time over totalDuration in milliseconds. For
                    // time=00:00:30.00 and 120000 it gives 0.25. Only values below zero are
                    // clamped.
                    val progress = getProgressFromFFMpegMessage(log.message, totalDuration)
                    progress?.let { callback.onMergeProgress(it.coerceAtLeast(0f)) }
                }
            }
        }

        session = FFmpegKit.executeAsync(cmd) { session ->
            this.session = null
            val tempFile = File(tempOutput)
            val desiredPath = File(tempFile.parent, "Nonstop Cam Video.${tempFile.extension}")

            // Only a finished merge replaces the video under the fixed name; the partial output of
            // a failed or cancelled run is deleted and an earlier merged video stays.
            val isSuccess = session.returnCode.isValueSuccess()
            val copied = isSuccess && safeRename(tempFile, desiredPath)
            if (!isSuccess) tempFile.delete()

            if (copied) {
                callback.onMergeSuccess(desiredPath.absolutePath)
            } else if (!hasFailed) {
                val detail = if (!isSuccess) {
                    "Merge failed (${session.returnCode}); partial output deleted"
                } else {
                    "Merge succeeded but rename to ${desiredPath.name} failed"
                }
                callback.onMergeFailure(detail)
            }
        }
    }

    /**
     * Cancels the running FFmpeg session
     */
    fun cancelProcess() {
        NLog.log("FFMpeg was cancelled")
        session?.cancel()
    }

    private fun getProgressFromFFMpegMessage(message: String, totalDuration: Long): Float? {
        // Find where we want to chop the line
        val chopStart = message.indexOf("time=")
        // The timestamp lies between "time=" and the space before "bitrate=". For
        // "time=00:00:05.00 bitrate=…" it is "00:00:05.00".
        var chopEnd = message.indexOf("bitrate=")

        // Don't parse until both time and bitrate are available in line
        if (chopStart == -1 || chopEnd == -1) { return null }

        // Extract the timestamp from the message
        val timestamp = message.substring(chopStart + "time=".length, chopEnd - 1)

        // Build the formatting in which the timestamp is
        val formatter = PeriodFormatterBuilder()
            .appendHours()
            .appendSeparator(":")
            .appendMinutes()
            .appendSeparator(":")
            .appendSecondsWithMillis()
            .toFormatter()

        return formatter.parsePeriod(timestamp).toStandardDuration().millis.toFloat() / totalDuration
    }

    // Removes spaces from the file name of the given path.
    fun withoutSpacesInFilename(srcPath: String): String {
        val file = File(srcPath)
        val fileName = file.name
        // Only the last path segment loses its spaces; directory names stay unchanged.
        val newFileName = fileName.replace(" ", "") // remove spaces
        return File(file.parent, newFileName).absolutePath
    }

    /**
     * Copies src to dest, replacing an existing dest, and then deletes src.
     *
     * @return Boolean indicating success or failure
     */
    private fun safeRename(src: File, dest: File) : Boolean {
        // Remove an existing destination file
        if (dest.exists() && !dest.delete()) {
            // If the old target cannot be removed, nothing is copied and src stays in place.
            NLog.log("safeRename: failed to delete existing target file: ${dest.absolutePath}")
            return false
        }

        try {
            // copyTo does not overwrite, which is why the target is deleted first. A missing src
            // or an existing target throws an IOException subtype and is reported as false.
            src.copyTo(dest)
            // A leftover temp file still counts as success, because dest was fully written.
            if (!src.delete()) {
                NLog.log("safeRename: failed to delete source temp file: ${src.absolutePath}")
            }
            return true
        } catch (e: IOException) {
            NLog.log("safeRename: IOException during copy: ${e.message}")
            return false
        }
    }

    /**
     * FFmpeg splits command strings on spaces.  Anything wrapped in double quotes is treated as
     * one argument, with escaped quotes inside it.
     */
    private fun String.toFfmpegArg(): String {
        // An empty value becomes "" so it still takes up one argument slot.
        if (isEmpty()) return "\"\""
        val buffer = StringBuilder(length + 2).append('"')
        for (char in this) {
            if (char == '"') {
                // An embedded quote is escaped: a"b becomes "a\"b".
                buffer.append("\\\"")
            } else {
                buffer.append(char)
            }
        }
        return buffer.append('"').toString()
    }
}
