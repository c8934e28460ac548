// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.ReturnCode (library not served): the exit status
// of the ffmpeg process.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public boolean isValueSuccess() {
        return value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
