// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegSession (library not served): one run of
// /usr/bin/ffmpeg. Output lines (split on \r and \n) go to FFmpegKitConfig's log callback with the
// level ffmpeg marks them with ("-loglevel +level" is put before the command's own arguments);
// cancel() ends the process; the return code is its exit status.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegSession {
    private static final Pattern LEVEL_TAG =
            Pattern.compile("^((?:\\[[^\\]]* @ 0x[0-9a-fA-F]+\\] )*)\\[(panic|fatal|error|warning|info|verbose|debug|trace)\\] ");

    private final List<String> arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private Process process;
    private volatile boolean cancelled;
    private volatile ReturnCode returnCode;

    FFmpegSession(List<String> arguments, FFmpegSessionCompleteCallback completeCallback) {
        this.arguments = arguments;
        this.completeCallback = completeCallback;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    void run() {
        List<String> command = new ArrayList<>();
        command.add("/usr/bin/ffmpeg");
        command.add("-loglevel");
        command.add("+level");
        command.addAll(arguments);
        int exitCode = 255;
        try {
            synchronized (this) {
                if (!cancelled) {
                    process = new ProcessBuilder(command)
                            .redirectErrorStream(true)
                            .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                            .start();
                }
            }
            if (process != null) {
                try {
                    readLines(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    // cancel() closes the output stream while it is read; anything else is a failure.
                    if (!cancelled) throw e;
                }
                exitCode = process.waitFor();
            }
        } catch (Exception e) {
            FFmpegKitConfig.log(Level.AV_LOG_ERROR, String.valueOf(e.getMessage()));
            exitCode = 255;
        }
        returnCode = new ReturnCode(exitCode);
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    private void readLines(Reader reader) throws java.io.IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\r' || c == '\n') {
                emit(line);
            } else {
                line.append((char) c);
            }
        }
        emit(line);
    }

    private static void emit(StringBuilder line) {
        if (line.length() == 0) return;
        String text = line.toString();
        line.setLength(0);
        Level level = Level.AV_LOG_INFO;
        Matcher matcher = LEVEL_TAG.matcher(text);
        if (matcher.find()) {
            switch (matcher.group(2)) {
                case "panic": level = Level.AV_LOG_PANIC; break;
                case "fatal": level = Level.AV_LOG_FATAL; break;
                case "error": level = Level.AV_LOG_ERROR; break;
                default: break;
            }
            text = matcher.group(1) + text.substring(matcher.end());
        }
        FFmpegKitConfig.log(level, text);
    }
}
