// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.Level (library not served): the levels the app
// tells apart; ffmpeg's warning and lower lines are reported as AV_LOG_INFO.
package com.arthenica.ffmpegkit;

public enum Level {
    AV_LOG_PANIC,
    AV_LOG_FATAL,
    AV_LOG_ERROR,
    AV_LOG_INFO
}
