package com.lordedex.net;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple task that send a file in the form of a filePath and a fixed-length
 * header to a listening receiver.
 */
class SendFileTask implements Runnable {
    private StatusListener callback;
    private String taskId;
    private String filePath;
    private String header;
    private OutputStream output;

    /**
     * Instantiates a new instance of SendFileTask.
     * @param cb the interface that sends events back to registrant
     * @param taskId task's unique id
     * @param out the output stream to the remote host
     * @param filePath the actual file to be sent.
     */
    SendFileTask(StatusListener cb, String taskId, OutputStream out,
                 String filePath, String header) {
        this.callback = cb;
        this.filePath = filePath;
        this.header = header;
        this.output = out;
        this.taskId = taskId;
    }

    private boolean sendFile() {
        boolean result = true;

        // The file is opened before anything is written, so a missing file puts no bytes on the
        // stream. try-with-resources closes the file on every path; output is not closed here.
        try (FileInputStream inputFilestream = new FileInputStream(this.filePath)) {
            // 101 matches the file branch in ReceiveThread.run. The length covers only the header;
            // the receiver takes the content length from the header's 'size:' field.
            output.write(101); // data type: file
            byte[] headerBytes = this.header.getBytes();
            byte[] dataLen = NetUtils.intToBytes(headerBytes.length);
            output.write(dataLen); // data len
            output.write(headerBytes); // data

            // write file
            byte[] data = new byte[1024 * 64];
            int numRead;
            int numTotal = 0;
            // Sends in reads of up to 64 KiB. Progress is the cumulative number of bytes sent.
            while ((numRead = inputFilestream.read(data)) != -1) {
                output.write(data, 0, numRead);
                numTotal += numRead;
                callback.onSendProgress(numTotal);
            }
        } catch (FileNotFoundException e) {
            // Any failure, including a missing file, returns false.
            result = false;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    @Override
    public void run() {
        boolean result = sendFile();
        this.callback.onSendResult(result, taskId, header);
    }
}
