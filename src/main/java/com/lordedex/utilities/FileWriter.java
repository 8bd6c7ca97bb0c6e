package com.lordedex.utilities;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * helper class to write data blocks to file
 */
public class FileWriter {
	private final static String TAG = "FileWriter";
	private FileOutputStream fos = null;
	private HandlerThread writerThread;
	private Handler mHandler;

	public FileWriter(String name) throws IOException {
		try {
			fos = new FileOutputStream(name);
		} catch (IOException e) {
			e.printStackTrace();
			// no writer thread is started for a file that cannot be created
			throw e;
		}
		
		writerThread = new HandlerThread("FileWriterThread", Process.THREAD_PRIORITY_BACKGROUND);
		writerThread.start();
		
		mHandler = new Handler(writerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle params = msg.getData();
				// A missing "endOfFile" key reads as false, so the file stays open and the thread
				// keeps running.
				boolean eof = params.getBoolean("endOfFile");
				short[] pcms = params.getShortArray("data");
				
				try {
					byte[] buf = shortToByte(pcms);
					// A null "data" array makes shortToByte throw NullPointerException, which this
					// IOException catch does not handle.
					fos.write(buf, 0, buf.length);
					if(eof){
						// reaching the end of file, close it
						fos.close();
						// Quitting the looper after close means any message still queued is
						// dropped rather than written to a closed stream.
						writerThread.getLooper().quit();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * little-endian conversion
	 */
	private byte[] shortToByte(short[] shorts){
		byte[] bytes = new byte[shorts.length * 2];
		for(int i = 0; i < bytes.length / 2; i++){
			bytes[i*2] = (byte) (shorts[i] & 0xff);
			// The arithmetic shift keeps the sign, but the byte cast keeps only the high 8 bits;
			// -2 (0xFFFE) becomes bytes FE FF.
			bytes[i*2+1] = (byte) (shorts[i] >> 8);
		}
		return bytes;
	}
	
	/**
	 * get the message handler to send data to the file writer
	 */
	public Handler getHandler() {
		return mHandler;
	}
}
