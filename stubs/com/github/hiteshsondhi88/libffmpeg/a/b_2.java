// Stand-in for the ffmpeg library's "not supported" exception (obfuscated name as called), thrown
// by e.a(k) when no ffmpeg executable is found.
package com.github.hiteshsondhi88.libffmpeg.a;

public class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
