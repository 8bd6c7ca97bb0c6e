// Stand-in for the ffmpeg library's FFmpeg entry point (the library and its bundled executables are
// not served): loadBinary finds the system's ffmpeg executable on the PATH (Debian's ffmpeg
// package), execute runs it with the given arguments on a worker thread and calls the handler back
// on the main thread, its onFinish call last.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;

    private String executable;
    private Thread running;

    /**
     * The context is ignored here; the library keeps its application context to install and find
     * its own executable.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Loads the executable: the first ffmpeg on the PATH. */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "" : path).split(File.pathSeparator)) {
            File candidate = new File(dir, "ffmpeg");
            if (candidate.canExecute()) {
                executable = candidate.getPath();
                break;
            }
        }
        // Here a missing executable throws; the library throws only for an unsupported CPU and
        // reports a failed install through onFailure, which this stub never calls.
        if (executable == null) {
            throw new FFmpegNotSupportedException("no ffmpeg executable on the PATH");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handler.onStart();
                handler.onSuccess();
                handler.onFinish();
            }
        });
    }

    /** Runs ffmpeg with the arguments cmd; one command at a time. */
    public synchronized void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running != null && running.isAlive()) {
            throw new FFmpegCommandAlreadyRunningException("an ffmpeg command is already running");
        }
        final List<String> command = new ArrayList<>();
        command.add(executable);
        command.addAll(Arrays.asList(cmd));
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                handler.onStart();
            }
        });
        running = new Thread(new Runnable() {
            public void run() {
                final StringBuilder output = new StringBuilder();
                boolean ok = false;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    ok = process.waitFor() == 0;
                } catch (IOException | InterruptedException ex) {
                    output.append(ex);
                }
                final boolean success = ok;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg");
        running.start();
    }
}
