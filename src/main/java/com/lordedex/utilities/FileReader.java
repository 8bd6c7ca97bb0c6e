package com.lordedex.utilities;

import com.lordedex.audio.AudioEngine;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * helper class to read data blocks from file.
 */
public class FileReader implements AudioEngine.BlockSource{
	private final static String TAG = "FileReader";

	private String fileName;
	private BufferedInputStream bis = null;
	private int playbackBlockSize;

	
	public FileReader(String name, int playbackBlockSize){
		fileName = name;

		try {
			// If opening fails, the file reads as empty, as getEndPos counts it.
			bis = new BufferedInputStream(new FileInputStream(fileName));
		} catch (IOException e) {
			e.printStackTrace();
			bis = new BufferedInputStream(new ByteArrayInputStream(new byte[0]));
		}

		this.playbackBlockSize = playbackBlockSize;
	}

	/**
	 * little-endian conversion
	 */
	private static short[] byteToShort(byte[] bytes){
		// An odd byte count drops the last byte; 5 bytes give 2 shorts.
		short[] shorts = new short[bytes.length/2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
		return shorts;
	}

	/**
	 * deinitialize the buffered reader
	 */
	public void deinit(){
		try {
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * feed new blocks of data to the queue, for files, this is not needed as the
	 * reader can remember where it has read from last time.
	 */
	@Override
	public void fetch() {
		// do nothing
	}

	/**
	 * return the number of 16-bit samples in the file.
	 */
	@Override
	public int getEndPos(){
		File f = new File(fileName);
		// A byte count halved to samples and cast to int; a file of 10 bytes gives 5, and an odd
		// trailing byte is dropped.
		return (int)(f.length()/2L);
	}

	/**
	 * get next block of data
	 */
	@Override
	public short[] getNextBlock(int from, int blockSize) {
		byte[] bytes = new byte[playbackBlockSize*2];
		try {
			// Only the tail of the block is read, starting at sample index blockSize; the first
			// blockSize samples stay zero. With playbackBlockSize 1024 and blockSize 256, 1536
			// bytes land at byte offset 512.
			int nbytes = (playbackBlockSize - blockSize)*2;
			// A short read, including -1 at end of stream, closes the stream, so later calls throw
			// IOException, which is caught and logged, and the block comes back all zero.
			if( nbytes != bis.read(bytes, blockSize * 2, nbytes)){
				// reaching the end, close the file
				bis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteToShort(bytes);
	}
}
