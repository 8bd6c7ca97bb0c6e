package com.lordedex.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A simple task that send a string message in the form of a fixed-length
 * header followed by the actual message to a listening receiver.
 */
class SendDataTask implements Runnable {
    private StatusListener callback;
    private String text = null;
    private InputStream stream = null;
    private int type;
    private OutputStream output;
    private String taskId;

    /**
     * Instantiates a new instance of SendDataTask.
     * @param cb the interface that sends events back to registrant
     * @param taskId task's unique id
     * @param out the output stream to the remote host
     * @param typeData type of message (connection, command, etc).
     * @param msg the message to send.
     */
    SendDataTask(StatusListener cb, String taskId, OutputStream out,
                 int typeData, String msg) {
        this.callback = cb;
        this.type = typeData;
        this.text = msg;
        this.output = out;
        this.taskId = taskId;
    }

    private boolean sendPayload() {
        boolean result = true;

        // text takes priority over stream. With both null, nothing is written and the result is
        // still true.
        if (this.text != null) {
            try {
                // Header matches ReceiveThread.run: one type byte, then the body length as 4
                // little-endian bytes.
                output.write((byte) type);
                // data type = string
                byte[] data = this.text.getBytes();
                // The length is the encoded byte count, not the character count, so non-ASCII text
                // still frames correctly. getBytes() uses the platform default charset.
                byte dataLen[] = NetUtils.intToBytes(data.length);
                output.write(dataLen); // data len
                output.write(data); // data
            } catch (IOException e) {
                result = false;
            }
        } else if (this.stream != null) {
            try {
                output.write((byte) type);
                // data type = stream
                int streamSize = stream.available();

                byte dataLen[] = NetUtils.intToBytes(streamSize);
                output.write(dataLen); // data len

                byte[] data = new byte[streamSize];
                stream.read(data, 0, streamSize);
                output.write(data, 0, data.length); // data
                stream.close();
            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void run() {
        boolean result = sendPayload();
        // The sent text is passed back with the result so the caller can match it to its request.
        this.callback.onRequestResult(result, taskId, text);
    }
}
