package com.lordedex.engine;

/**
 * singleton class interfacing with the native "aimfirec" library
 */
public class NativeEngine {	
	// load our native engine
	static {
		// The static block runs before the instance is built, so no native method can be called
		// before the library has loaded; if loading fails, the class fails to initialise.
		System.loadLibrary("aimfirec");
	}	
	
    /**
     * Built eagerly when the class initialises, so getInstance never returns null and needs no
     * locking.
     */
    private static NativeEngine instance = new NativeEngine();
    
    /**
     * Private so the single instance above is the only one.
     */
    private NativeEngine() 
    {    	
    }		
    
    public static NativeEngine getInstance() { 
        return instance; 
    }
    
    public native void a(int fftSize, int hops, int frmSize, boolean transpose);
    
    public native void b(
       int sampleRate, int sbgStart, int sbgCutoff, 
       int qbgStart, int qbgCutoff, int maskerRatio, 
       int mixerDepth, int msgDuration, double depthBias);
    
    public native void c1();
    
    public native short[] d(int index);
    
    public native boolean g(int seqNum, double f0, boolean isDat, short[] enc, int srcLen);
    
    public native int h(int index, short[] arr, int numChannels, int numFrames);
    
    public native int i(int index);
    
    public native short[] j(boolean exact);
    
    public native short[] k(boolean exact);
  
    public native short[] m();
    
    public native short[] n(boolean exact);
    
    public native int t(boolean isTone, boolean isSnd);
    
    public native int u(boolean spawnTone, boolean spawnSnd);
    
    public native int v(boolean exists);
    
    public native int w();    

    // The callers use these names; each hands on to the native of the same signature.
    public void configure(int fftSize, int hops, int frmSize, boolean transpose) {
        a(fftSize, hops, frmSize, transpose);
    }
    
    public void setParams(
       int sampleRate, int sbgStart, int sbgCutoff,
       int qbgStart, int qbgCutoff, int maskerRatio,
       int mixerDepth, int msgDuration, double depthBias) {
        b(sampleRate, sbgStart, sbgCutoff, qbgStart, qbgCutoff, maskerRatio, mixerDepth,
                msgDuration, depthBias);
    }
    
    public void release() {
        c1();
    }
    
    public short[] getSignal(int index) {
        return d(index);
    }
    
    public boolean detectSignal(int seqNum, double f0, boolean isDat, short[] enc, int srcLen) {
        return g(seqNum, f0, isDat, enc, srcLen);
    }
    
    public int findChunk(int index, short[] arr, int numChannels, int numFrames) {
        return h(index, arr, numChannels, numFrames);
    }
    
    public int getLatency(int index) {
        return i(index);
    }
    
    public short[] getMixBlock(boolean exact) {
        return j(exact);
    }
    
    public short[] getFirstPair(boolean exact) {
        return k(exact);
    }
    
    public short[] getOutputBlock() {
        return m();
    }
    
    public short[] getSecondPair(boolean exact) {
        return n(exact);
    }
    
    public int getFrameValue(boolean isTone, boolean isSnd) {
        return t(isTone, isSnd);
    }
    
    public int getPosition(boolean spawnTone, boolean spawnSnd) {
        return u(spawnTone, spawnSnd);
    }
    
    public int getLength(boolean exists) {
        return v(exists);
    }
    
    public int getPolarity() {
        return w();
    }
}
