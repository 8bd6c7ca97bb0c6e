// Stand-in for the ffmpeg library's ExecuteBinaryResponseHandler (the library is not served): the
// handler FFmpeg.execute calls back, with empty methods to override: onStart(), onProgress(line),
// onSuccess(output) or onFailure(output), onFinish() last.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onSuccess(String message) {
    }

    public void onProgress(String message) {
    }

    public void onStart() {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
