// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.Log (library not served): one line of ffmpeg's
// output with its level.
package com.arthenica.ffmpegkit;

public class Log {
    private final Level level;
    private final String message;

    public Log(Level level, String message) {
        this.level = level;
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
