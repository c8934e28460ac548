// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback (library not served).
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
