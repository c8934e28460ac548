// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.LogCallback (library not served).
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
