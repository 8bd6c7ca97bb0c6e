package com.lordedex.gallery.cardboard;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioPlayer {

	private MediaCodec codec;
	private MediaExtractor extractor;
	private volatile boolean stopRequested;
	private int sampleRate = 0;

	private MediaFormat buildAacFormat(int profile, int sampleRate, int channelCount) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

		// Index into this table is the AAC sampling-frequency index written into the codec config.
		// A rate not in the table yields null.
		int [] sampleRateExp = new int [] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
		int sampleRateIndex = -1;
		for (int i=0; i<sampleRateExp.length; i++) {
			if (sampleRateExp[i] == sampleRate) {
				sampleRateIndex = i;
			}
		}


		if (sampleRateIndex == -1) {
			return null;
		}
		ByteBuffer byteBuffer = ByteBuffer.allocate(2);
		// First config byte holds the 5-bit object type followed by the top 3 bits of the 4-bit
		// rate index. E.g. profile 2 and 44100 (index 4) give 0x12.
		byte firstByte = (byte) ((profile <<3) | (sampleRateIndex >>1));
		byteBuffer.put(firstByte);
		((Buffer) byteBuffer).position(1);
		// Second config byte holds the low rate-index bit followed by the 4-bit channel count.
		// E.g. index 4 and stereo give 0x10, so csd-0 is 12 10.
		byte secondByte = (byte) (((sampleRateIndex << 7) & 0x80) | (channelCount <<3));
		byteBuffer.put(secondByte);
		((Buffer) byteBuffer).flip();

		format.setByteBuffer("csd-0",  byteBuffer); // add csd-0

		for (int k = 0; k < byteBuffer.capacity(); ++k) {
		}

		return format;
	}

	public void playAudio() {
		ByteBuffer[] decoderInputBuffers = codec.getInputBuffers();
		ByteBuffer[] decoderOutputBuffers = codec.getOutputBuffers();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// The track is always stereo 16-bit PCM, whatever channelCount the source reports.
		int minSize = AudioTrack.getMinBufferSize(sampleRate,  
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT); 

		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM); 
		track.play();
		while (!stopRequested) {
			// Input and output are polled with 1 ms timeouts. Output is drained on every pass, so
			// the frames left after the last input, and the end of stream, are still seen.
			int inIndex = codec.dequeueInputBuffer(1000);
			if (inIndex >= 0) {
				ByteBuffer buffer = decoderInputBuffers[inIndex];
				int sampleSize = extractor.readSampleData(buffer, 0);
				if (sampleSize < 0) {
					// We shouldn't stop the playback at this point, just pass the EOS
					// flag to decoder, we will get it again from the
					// dequeueOutputBuffer
					codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else {
					codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
					extractor.advance();
				}
			}

			int outIndex = codec.dequeueOutputBuffer(info, 1000);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				decoderOutputBuffers = codec.getOutputBuffers();
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				int newRate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
				// Adjusts the running track's playback rate to the decoder-reported rate
				// rather than rebuilding the track.
				track.setPlaybackRate(newRate);
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			default:
				ByteBuffer outBuffer = decoderOutputBuffers[outIndex];
				byte[] chunk = new byte[info.size];
				outBuffer.get(chunk); // Read the buffer all at once
				((Buffer) outBuffer).clear(); // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN
				track.write(chunk, info.offset, info.offset + info.size); // AudioTrack write data
				codec.releaseOutputBuffer(outIndex, false);
				break;
			}
			// All decoded frames have been rendered, we can stop playing now
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				break;
			}
		}
		// The codec and extractor are released and nulled here, so startPlayback must run again
		// before another playback.
		codec.stop();
		codec.release();
		codec = null;

		extractor.release();
		extractor = null;

		track.stop();
		track.release();
	}

	Runnable playbackTask = new Runnable() {
		@Override
		public void run() {
			playAudio();
		}
	};

	public void startPlayback(String videoPath) {

		stopRequested = false;
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(videoPath);
		} catch (IOException e) {
			e.printStackTrace();
		}	

		int channelCount = 0;
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/")) {
				extractor.selectTrack(i);
				// null for a track without codec-specific data, such as MP3
				ByteBuffer byteBuffer = format.getByteBuffer("csd-0");
				for (int k = 0; byteBuffer != null && k < byteBuffer.capacity(); ++k) {
				}
				sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				break;
			}	
		}

		// Profile 2 is AAC-LC. If the source rate isn't in the table, playback silently does not
		// start.
		MediaFormat compatibleFormat = buildAacFormat(2, sampleRate, channelCount);
		if (compatibleFormat == null) {
			return;
		}


		try {   
			codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
		} catch (IOException e) {   
			e.printStackTrace();   
		}   

		// configure runs before the null check, so a failed createDecoderByType throws here.
		codec.configure(compatibleFormat, null, null, 0);

		if (codec != null) { // Extract AAC and play it
			codec.start();
			new Thread(playbackTask).start();
		}
	}

	public void stop() {
		stopRequested = true;
	}
}
