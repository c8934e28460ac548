/*
 * Base for merge drafts. It gives subclasses logging through NLog and a parser that turns an
 * FFmpeg status line into a Progress, and each subclass must implement cancelEverything.
 */
package evtalor.nonstop.cam.interfaces

import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder
import evtalor.nonstop.cam.pojos.Progress
import evtalor.nonstop.cam.utils.NLog

abstract class BaseMergeDraft {
    protected fun log(text: String){
        NLog.log(text)
    }

    // Reads the "time=" value of an FFmpeg progress line and relates it to the chunk duration
    protected fun getProgressFromFFmpegMessage(message: String, currentChunkDuration: Long): Progress? {
        val timeIndex = message.indexOf("time=")
        val bitrateIndex = message.indexOf("bitrate=")
        // Returns null unless the line contains both "time=" and "bitrate=".
        return if (timeIndex != -1 && bitrateIndex != -1) {
            // Takes the text between "time=" and the character before "bitrate="; for example
            // "time=00:01:05.50 bitrate=" gives "00:01:05.50".
            val timeString = message.substring(timeIndex + "time=".length, bitrateIndex - 1)
            val formatter: PeriodFormatter = PeriodFormatterBuilder()
                .appendHours()
                .appendSeparator(":")
                .appendMinutes()
                .appendSeparator(":")
                .appendSecondsWithMillis()
                .toFormatter()
            // Parses as hours:minutes:seconds.millis, so "00:01:05.50" becomes 65500 ms.
            val timeDuration = formatter.parsePeriod(timeString).toStandardDuration().millis
            // The ratio uses float division: 65500 ms of a 131000 ms chunk gives 0.5, and a chunk
            // duration of 0 yields Infinity or NaN rather than an exception.
            Progress(
                durationProcessed = timeDuration,
                totalDuration = currentChunkDuration,
                progress = timeDuration.toFloat() / currentChunkDuration,
            )
        }else{
            null
        }
    }



    abstract fun cancelEverything()
}
