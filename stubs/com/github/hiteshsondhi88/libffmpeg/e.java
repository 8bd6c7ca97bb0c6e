// Stand-in for the ffmpeg library's FFmpeg entry point (obfuscated name as called; the library and
// its bundled executables are not served): a(k) finds the system's ffmpeg executable on the PATH
// (Debian's ffmpeg package), a(String[], d) runs it with the given arguments on a worker thread
// and calls the handler back on the main thread, its finish call last.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.a.a_2;
import com.github.hiteshsondhi88.libffmpeg.a.b_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class e {
    private static e instance;

    private String executable;
    private Thread running;

    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    /** Loads the executable: the first ffmpeg on the PATH. */
    public void a(final k handler) throws b_2 {
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "" : path).split(File.pathSeparator)) {
            File candidate = new File(dir, "ffmpeg");
            if (candidate.canExecute()) {
                executable = candidate.getPath();
                break;
            }
        }
        if (executable == null) {
            throw new b_2("no ffmpeg executable on the PATH");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handler.a();
                handler.b();
                handler.d();
            }
        });
    }

    /** Runs ffmpeg with the arguments cmd; one command at a time. */
    public synchronized void a(final String[] cmd, final d handler) throws a_2 {
        if (running != null && running.isAlive()) {
            throw new a_2("an ffmpeg command is already running");
        }
        final List<String> command = new ArrayList<>();
        command.add(executable);
        command.addAll(Arrays.asList(cmd));
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                handler.a();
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
                                handler.b(progress);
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
                            handler.a(output.toString());
                        } else {
                            handler.c(output.toString());
                        }
                        handler.d();
                    }
                });
            }
        }, "ffmpeg");
        running.start();
    }
}
