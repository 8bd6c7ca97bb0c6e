package com.lordedex.audio;

import com.lordedex.engine.NativeEngine;

import java.util.ArrayList;

/**
 * Detection results for two channels. Index 0 is read with the native flag true and index 1 with
 * false.
 */
public class MeasurementPair
{
	// frame values
	int [] frames;
	
	// lengths
	int [] lengths;

	// thresholds
	int [] thresholds;

	// start positions
	int [] positions;

	// end positions
	int [] endPositions;
	
	int polarity;
	
	long timestamp = -1;
	
	/**
	 * constructor from known values
	 */
	public MeasurementPair(int frames0, int frames1, int lengths0, 
			int lengths1, int thresholds0, int thresholds1, int positions0,
			int positions1, int endPositions0, int endPositions1, int polarity)
	{
		this.frames = new int[2];
		this.lengths = new int[2];
		this.thresholds = new int[2];
		this.positions = new int[2];
		this.endPositions = new int[2];
		
		frames[0] = frames0;
		frames[1] = frames1;
		
		lengths[0] = lengths0;
		lengths[1] = lengths1;
		
		thresholds[0] = thresholds0;
		thresholds[1] = thresholds1;
		
		positions[0] = positions0;
		positions[1] = positions1;
		
		endPositions[0] = endPositions0;
		endPositions[1] = endPositions1;
		
		this.polarity = polarity;
	}

	/**
	 * constructor, reads the values of the last detection from the native engine
	 */
	public MeasurementPair(long timestamp)
	{
		this.frames = new int[2];
		this.lengths = new int[2];
		this.thresholds = new int[2];
		this.positions = new int[2];
		this.endPositions = new int[2];
		
		// Every value comes from the native engine's last detection, so build this right after a
		// successful detectSignal.
		this.timestamp = timestamp;

		// get frame values
		frames[0] = NativeEngine.getInstance().getFrameValue(true, true);
		frames[1] = NativeEngine.getInstance().getFrameValue(false, true);

		// get lengths
		lengths[0] = NativeEngine.getInstance().getLength(true);
		lengths[1] = NativeEngine.getInstance().getLength(false);

		// get threshold values
		thresholds[0] = NativeEngine.getInstance().getFrameValue(true, false);
		thresholds[1] = NativeEngine.getInstance().getFrameValue(false, false);

		// get start positions
		positions[0] = NativeEngine.getInstance().getPosition(true, true);
		positions[1] = NativeEngine.getInstance().getPosition(false, true);
		
		endPositions[0] = NativeEngine.getInstance().getPosition(true, false);
		endPositions[1] = NativeEngine.getInstance().getPosition(false, false);
		
		polarity = NativeEngine.getInstance().getPolarity();
		// Integer.MAX_VALUE is kept as is and never negated. Otherwise 1 becomes -1 unless
		// AudioConfig is inverted.
		if(polarity != Integer.MAX_VALUE) {
			// negate the polarity unless the inverted flag is set
			polarity = polarity * (AudioConfig.isInverted() ? 1 : -1);
		}
	}
	
	/**
	 * get the data in a list of integer: frames, lengths, thresholds,
	 * start positions, end positions and polarity
	 * 
	 * @return
	 */
	public ArrayList<Integer> toList()
	{
		// Always 11 values in this fixed order. Readers rely on the index.
		ArrayList<Integer> vals = new ArrayList<Integer>();
		
		vals.add(frames[0]);
		vals.add(frames[1]);
		
		vals.add(lengths[0]);
		vals.add(lengths[1]);
		
		vals.add(thresholds[0]);
		vals.add(thresholds[1]);

		vals.add(positions[0]);
		vals.add(positions[1]);

		vals.add(endPositions[0]);
		vals.add(endPositions[1]);
		
		vals.add(polarity);
		
		return vals;
	}
	
	/**
	 * Returns the live array, so changes made through it show up in this pair.
	 */
	public int[] getPositions() {
		return this.positions;
	}
}
