// Stand-in for the ffmpeg library's "command already running" exception (obfuscated name as
// called), thrown by e.a(String[], d) while a command runs.
package com.github.hiteshsondhi88.libffmpeg.a;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
