// Stand-in for the ffmpeg library's FFmpegNotSupportedException, thrown by FFmpeg.loadBinary when
// no ffmpeg executable is found.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
