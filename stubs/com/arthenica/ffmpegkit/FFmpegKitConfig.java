// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegKitConfig (library not served): holds the
// callback that receives ffmpeg's output lines.
package com.arthenica.ffmpegkit;

public class FFmpegKitConfig {
    private static volatile LogCallback logCallback;

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    static void log(Level level, String message) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.apply(new Log(level, message));
        }
    }
}
