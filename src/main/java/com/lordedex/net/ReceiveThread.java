package com.lordedex.net;

import com.lordedex.app.StoragePaths;
import com.google.firebase.crash.FirebaseCrash;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

/**
 * A simple thread to listen for incoming messages in the form of a fixed-length
 * header followed by a string.
 */
class ReceiveThread extends Thread {
    private StatusListener callback;
    private Socket socket;
    private InputStream input;

    /**
     * Instantiates a new instance of ReceiveThread.
     * @param cb the interface that sends events back to registrant
     * @param skt the socket to listen on
     */
    public ReceiveThread(StatusListener cb, Socket skt) {
        this.callback = cb;
        this.socket = skt;
    }

    //receives a file on the socket input stream and stores it to the local directory
    private boolean receiveFileAndSave(InputStream input, FileInfo fInfo,
                                       String host) {
        boolean result;
        try {
            // Rejects names with folder parts, '.' and '..', so the file always lands directly in
            // the cache folder.
            if (!isPlainFileName(fInfo.getName())) {
                throw new IOException("recvFileAndSave: file name is not a plain name");
            }
            // Plain string concatenation, so StoragePaths.cachePath has to end with a separator.
            File file = new File(StoragePaths.cachePath
                    + fInfo.getName());
            // An existing file with the same name is truncated by the FileOutputStream below.
            file.createNewFile();

            FileOutputStream fileOS = new FileOutputStream(file);
            int bufSize = 1024 * 64;
            // Example: size 150000 with 65536-byte chunks gives numChunk 2 and remSize 18928. The
            // loop reads two full chunks and then the remainder.
            int numChunk = (int) (fInfo.getSize() / bufSize);
            int remSize = (int) (fInfo.getSize() - ((long) numChunk * bufSize));
            byte[] data = new byte[bufSize];
            int readTotal = 0;
            // The last pass (index == numChunk) reads only remSize, which may be 0. It then writes
            // nothing but still reports progress.
            for (int index = 0; index <= numChunk; index++) {
                int readSize = (index == numChunk) ? remSize : bufSize;
                int readSizeCurrent = 0;
                // read may return fewer bytes than asked, so this loops until the chunk is full.
                // End of stream mid-file fails the whole transfer.
                while (readSizeCurrent < readSize) {
                    int retRead = input.read(data, readSizeCurrent,
                            readSize - readSizeCurrent);
                    if (retRead == -1) {
                        throw new IOException("recvFileAndSave: EOS encountered on socket InputStream");
                    }
                    readSizeCurrent += retRead;
                }
                fileOS.write(data, 0, readSize);
                readTotal += readSize;
                callback.onReceiveProgress(readTotal, host, fInfo.getName());
            }
            fileOS.close();
            result = true;
        } catch (IOException e) {
            FirebaseCrash.report(e);
            result = false;
        }
        return result;
    }

    //a file name that names an entry directly inside its folder
    private static boolean isPlainFileName(String name) {
        // new File(name).getName() drops any leading folders, so equality holds only for a bare
        // name. '.' and '..' pass that test, so they are excluded separately.
        return name != null && name.equals(new File(name).getName())
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * handle 'command' string obtained from service module.
     * a command string contains a arbitrary-length string whose length is
     * given by dataLen.
     * @param input the socket input stream to read from
     * @param dataLen length to read from socket
     * @param host sender's hostname
     */
    private void handleCommandStream(InputStream input, int dataLen,
                                     String host) {
        try {
            byte[] cmdData = new byte[dataLen];
            int numByteRead = 0;
            // A single read may return only part of the body, so this loops until dataLen bytes
            // are in.
            while (numByteRead < dataLen) {
                int retRead = input.read(cmdData, numByteRead, dataLen - numByteRead);
                if (retRead == -1) {
                    FirebaseCrash.report(new Exception("handleRecvCommand: EOS encountered on socket InputStream"));
                    break;
                }
                numByteRead += retRead;
            }
            // Decodes with the platform default charset, which must match the sender's
            // String.getBytes().
            String cmdStr = new String(cmdData, 0, dataLen);

            handleCommandString(cmdStr, host);

        } catch (IOException e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Parsing a command string, notify higher level with appropriate message
     * string
     * @param cmdStr command string obtained from service module
     */
    private void handleCommandString(String cmdStr, String host) {
        int indexTypeEnd;
        int indexCommandStart;
        cmdStr.indexOf("order:");
        // Layout is 'command:<text>', optionally followed by 'code:...'. The command runs up to
        // 'code:' or to the end of the string.
        indexTypeEnd = cmdStr.indexOf("code:");
        indexCommandStart = cmdStr.indexOf("command:");
        String cmd = null;
        if (indexCommandStart != -1) {
            if (indexTypeEnd != -1) {
                assert indexCommandStart < indexTypeEnd;
                // 8 is the length of 'command:'.
                indexCommandStart += 8; // into beginning of the command
                cmd = cmdStr.substring(indexCommandStart, indexTypeEnd);
            } else {
                indexCommandStart += 8; // into beginning of the command
                cmd = cmdStr.substring(indexCommandStart, cmdStr.length());
            }
            // A string without 'command:' produces no callback.
            callback.onCommandReceived(cmd, host);
        }
    }

    /**
     * handle incoming peer list
     * @param input the socket input stream to read from
     * @param dataLen length to read from socket
     * @param host sender's hostname
     */
    private boolean handlePeerList(InputStream input, int dataLen, String host) {
        boolean result;
        int size;
        ArrayList<String> peerList = new ArrayList<>();
        ArrayList<String> hostList = new ArrayList<>();
        ArrayList<Integer> portList = new ArrayList<>();
        try {
            //1st byte - size
            size = input.read();
            // The count is one unsigned byte, so there are at most 255 entries. A -1 from end of
            // stream makes size -1, the loop does not run, and an empty list is reported.
            for (int index = 0; index < size; index++) {
                //next byte - size of the service name
                int serviceSize = input.read();
                if (serviceSize == -1) {
                    throw new IOException("handleRecvServicePeerList: EOS encountered on socket InputStream");
                }
                byte[] serviceData = new byte[serviceSize];
                int numByteRead = 0;
                while (numByteRead < serviceSize) {
                    int retRead = input.read(serviceData, numByteRead,
                            serviceSize - numByteRead);
                    if (retRead == -1) {
                        throw new IOException("handleRecvServicePeerList: EOS encountered on socket InputStream");
                    }
                    numByteRead += retRead;
                }
                String serviceStr = new String(serviceData, 0, serviceSize);
                // parse the peer list string
                int indexPeerStart, indexPeerEnd;
                int indexHostStart, indexHostEnd;
                int indexPortStart, indexPortEnd;
                indexPeerStart = serviceStr.indexOf("peer:");
                indexHostStart = serviceStr.indexOf("host:");
                indexPortStart = serviceStr.indexOf("port:");
                // An entry missing any key is skipped, but its bytes are already consumed, so
                // later entries stay aligned.
                if (indexPeerStart != -1 && indexHostStart != -1 && indexPortStart != -1) {
                    assert indexPeerStart < indexHostStart;
                    assert indexHostStart < indexPortStart;
                    // Each field ends where the next key begins. 5 is the length of 'peer:',
                    // 'host:' and 'port:'.
                    indexPeerEnd = indexHostStart;
                    indexPeerStart += 5; // into beginning of the peer name
                    String peerServiceName = serviceStr.substring(indexPeerStart,
                            indexPeerEnd);
                    indexHostEnd = indexPortStart;
                    indexHostStart += 5;
                    String hostAddress = serviceStr.substring(indexHostStart,
                            indexHostEnd);
                    indexPortStart += 5;
                    indexPortEnd = serviceStr.length();
                    String portNum = serviceStr
                            .substring(indexPortStart, indexPortEnd);
                    int port = Integer.parseInt(portNum);
                    peerList.add(peerServiceName);
                    hostList.add(hostAddress);
                    portList.add(port);
                }
            }
            // The three lists are parallel: index i in each belongs to the same peer.
            callback.onPeerListReceived(peerList, hostList, portList, host);
            result = true;
        } catch (IOException e) {
            FirebaseCrash.report(e);
            result = false;
        }
        return result;
    }

    /**
     * Reads the next chunk of data to obtain the file name and size.
     */
    private FileInfo readFileInfo(InputStream input, int dataLen,
                                  String host) {
        FileInfo fInfo = null;
        try {
            byte[] data = new byte[dataLen];
            // readFully blocks until all dataLen header bytes arrive, and throws EOFException if
            // the stream ends first.
            new DataInputStream(input).readFully(data);
            String fileInfo = new String(data, 0, dataLen);
            int indexSizeStart, indexSizeEnd;
            int indexNameStart, indexNameEnd;
            // Header layout is 'size:<decimal>name:<name>', as FileInfo.toString builds it. The
            // name runs to the end of the header.
            indexSizeStart = fileInfo.indexOf("size:");
            indexNameStart = fileInfo.indexOf("name:");
            if (indexSizeStart != -1 && indexNameStart != -1) {
                assert indexSizeStart < indexNameStart;
                indexSizeEnd = indexNameStart;
                indexSizeStart += 5; // into beginning of the size
                String sizeString = fileInfo.substring(indexSizeStart,
                        indexSizeEnd);
                long fileSize = Long.parseLong(sizeString);
                indexNameEnd = fileInfo.length();
                indexNameStart += 5; // into beginning of the name
                String name = fileInfo.substring(indexNameStart, indexNameEnd);
                // Fires before any content is read, so the listener learns the name and size up
                // front.
                callback.onFileIncoming(name, fileSize, host);
                fInfo = new FileInfo(name, fileSize);
            }
        } catch (IOException e) {
            FirebaseCrash.report(e);
        }
        // null when the header lacks either key or could not be read.
        return fInfo;
    }
    /**
     * receive a file: a header of dataLen bytes with the file size and name,
     * followed by the file contents.
     * @param input the socket input stream to read from
     * @param dataLen length of the file header in byte
     * @param host sender's hostname
     */
    private void handleFileRecv(InputStream input, int dataLen, String host) {
        // Status passed to onFileReceived: 0 on success, -1 on any failure. The name is null when
        // the header could not be parsed.
        FileInfo fInfo = readFileInfo(input, dataLen, host);
        if (fInfo == null) {
            callback.onFileReceived(null, -1, host);
        } else if (receiveFileAndSave(input, fInfo, host)) {
            callback.onFileReceived(fInfo.getName(), 0, host);
        } else
            callback.onFileReceived(fInfo.getName(), -1, host);
    }

    /**
     * Closes the socket.
     */
    public void close() {
        // A socket that is already closed is skipped, and a close error is only printed.
        if (!socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * receive connect information, a string of dataLen bytes containing
     * 'peer:', 'host:' and 'port:' parts (port in decimal representation)
     * @param input the socket input stream to read from
     * @param dataLen length of the connect information string in byte
     * @param host sender's hostname
     */
    public void handleConnectionInfo(InputStream input, int dataLen,
                                     String host) {
        try {
            byte[] cmdData = new byte[dataLen];
            int numByteRead = 0;
            while (numByteRead < dataLen) {
                int retRead = input.read(cmdData, numByteRead, dataLen - numByteRead);
                if (retRead == -1) {
                    FirebaseCrash.report(new Exception("handleRecvConnectionInfo: EOS encountered on socket InputStream"));
                    break;
                }
                numByteRead += retRead;
            }

            // Same charset rule as handleCommandStream.
            String cmdStr = new String(cmdData, 0, dataLen);
            parseConnectionInfo(cmdStr, host);
        } catch (IOException e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Same 'peer:host:port:' layout as one peer-list entry. A string missing any key is dropped
     * with no callback.
     */
    public void parseConnectionInfo(String cmdStr, String host) {
        int indexPeerStart, indexPeerEnd;
        int indexHostStart, indexHostEnd;
        int indexPortStart, indexPortEnd;
        indexPeerStart = cmdStr.indexOf("peer:");
        indexHostStart = cmdStr.indexOf("host:");
        indexPortStart = cmdStr.indexOf("port:");
        if (indexPeerStart != -1 && indexHostStart != -1 && indexPortStart != -1) {
            assert indexPeerStart < indexHostStart;
            assert indexHostStart < indexPortStart;
            indexPeerEnd = indexHostStart;
            indexPeerStart += 5; // into beginning of the peer name
            String peerServiceName = cmdStr.substring(indexPeerStart,
                    indexPeerEnd);
            indexHostEnd = indexPortStart;
            indexHostStart += 5;
            String hostAddress = cmdStr.substring(indexHostStart,
                    indexHostEnd);
            indexPortStart += 5;
            indexPortEnd = cmdStr.length();
            String portNum = cmdStr.substring(indexPortStart, indexPortEnd);
            int port = Integer.parseInt(portNum);
            callback.onConnectionInfo(peerServiceName, hostAddress, port, host);
        }
    }

    public SocketAddress getRemoteAddress(){
        return socket.getRemoteSocketAddress();
    }
    public String getRemoteHost() {
        // getInetAddress is null while the socket is not connected.
        if (socket.getInetAddress() != null)
            return socket.getInetAddress().getHostAddress();
        else
            return null;
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }


    // ReceiveThread main
    public void run() {

        try {
            // Without an input stream the thread ends at once, with no callback.
            input = this.socket.getInputStream();
        } catch (IOException e) {
            return;
        }

        // Read once; every handler reports its events with this sender address.
        String host = this.socket.getInetAddress().getHostAddress();

        // Each message is 1 type byte, then a 4-byte little-endian body length, then the body.
        // Every handler must consume exactly its body, or the next header is read from the wrong
        // place.
        while (!Thread.currentThread().isInterrupted()) {
            // Parse socket stream: first byte type, following four bytes dataSize
            // in bytes, then follows data body
            try {
                // read() returns 0-255 for a byte, or -1 at end of stream.
                int dataTypeData = input.read();
                byte[] dataLenData = new byte[4];
                // readFully throws EOFException if the stream ends inside the length field. That
                // lands in the catch below, which closes the socket.
                new DataInputStream(input).readFully(dataLenData); // data length
                int dataLen = NetUtils.bytesToInt(dataLenData);

                if (dataTypeData == 100) // connection
                {
                    handleConnectionInfo(input, dataLen, host);
                } else if (dataTypeData == 106) // command
                {
                    handleCommandStream(input, dataLen, host);
                } else if (dataTypeData == 101) // file
                {
                    handleFileRecv(input, dataLen, host);
                } else if (dataTypeData == 104) // peer list
                {
                    handlePeerList(input, dataLen, host);
                } else if (dataTypeData == -1) //EOS encountered and nothing read
                {
                    // A clean end of stream between messages ends the loop. close() is not called
                    // on this path.
                    break;
                } else {
                    // After an unknown type the stream position is unknown, so reading stops.
                    FirebaseCrash.report(new Exception("run: unknown command " + dataTypeData + ", shutdown"));
                    break;
                }
            } catch (IOException e) {
                close();
                // Setting the interrupt flag makes the while condition end the loop after an I/O
                // failure.
                Thread.currentThread().interrupt();
            }
        }
    }
}
