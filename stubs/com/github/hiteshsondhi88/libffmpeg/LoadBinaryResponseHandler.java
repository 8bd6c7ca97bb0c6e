// Stand-in for the ffmpeg library's LoadBinaryResponseHandler (the library is not served): the
// handler FFmpeg.loadBinary calls back, with empty methods to override: onStart(), onSuccess() or
// onFailure(), onFinish() last.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
