/*
 * Exposes the native library aimfirec to Java through one eagerly created instance returned by
 * getInstance, and the private constructor keeps others from being made. The library loads when
 * the class initializes, so a library that cannot be loaded fails at the first use of the class
 * with UnsatisfiedLinkError. The public methods with descriptive names keep no Java state and pass
 * arguments and results straight through, so any state kept between calls is not in this class.
 */
package com.lordedex.engine;

/**
 * singleton class interfacing with the native "aimfirec" library
 */
public class NativeEngine {	
	// load our native engine
	static {
		// On Android this resolves to libaimfirec.so, and the native methods below are bound
		// against it.
		System.loadLibrary("aimfirec");
	}	
	
    /**
     * This is created after the static block above, since static initializers run in textual
     * order, so the library is loaded before any instance exists.
     */
    private static NativeEngine instance = new NativeEngine();
    
    private NativeEngine() 
    {    	
    }		
    
    /**
     * Returns the same instance on every call; class initialization completes before any thread
     * can read it, so no locking is used.
     */
    public static NativeEngine getInstance() { 
        return instance; 
    }
    
    public native void a(int sampleBlockSize, int playBlockLen, int sampleRate, boolean stereo);
    
    public native void b(
       int magnitude, int startFreq, int endFreq, 
       int durationMs, int wuLenMs, int cdLenMs, 
       int order, int backoff, double depthBias);
    
    public native void c1();
    
    public native short[] d(int index);
    
    public native boolean g(int profileIndex, double gain, boolean ownSignal, short[] samples, int length);
    
    public native int h(int channel, short[] block, int blockIndex, int length);
    
    public native int i(int index);
    
    public native short[] j(boolean firstChannel);
    
    public native short[] k(boolean firstChannel);
  
    public native short[] m();
    
    public native short[] n(boolean firstChannel);
    
    public native int t(boolean firstChannel, boolean frame);
    
    public native int u(boolean firstChannel, boolean start);
    
    public native int v(boolean firstChannel);
    
    public native int w();    

    // The callers use these names; each hands on to the native of the same signature.
    public void configure(int sampleBlockSize, int playBlockLen, int sampleRate, boolean stereo) {
        a(sampleBlockSize, playBlockLen, sampleRate, stereo);
    }
    
    public void setParams(
       int magnitude, int startFreq, int endFreq,
       int durationMs, int wuLenMs, int cdLenMs,
       int order, int backoff, double depthBias) {
        b(magnitude, startFreq, endFreq, durationMs, wuLenMs, cdLenMs, order,
                backoff, depthBias);
    }
    
    public void release() {
        c1();
    }
    
    public short[] getSignal(int index) {
        return d(index);
    }
    
    public boolean detectSignal(int profileIndex, double gain, boolean ownSignal, short[] samples, int length) {
        return g(profileIndex, gain, ownSignal, samples, length);
    }
    
    public int findChunk(int channel, short[] block, int blockIndex, int length) {
        return h(channel, block, blockIndex, length);
    }
    
    public int getLatency(int index) {
        return i(index);
    }
    
    public short[] getMixBlock(boolean firstChannel) {
        return j(firstChannel);
    }
    
    public short[] getFirstPair(boolean firstChannel) {
        return k(firstChannel);
    }
    
    public short[] getOutputBlock() {
        return m();
    }
    
    public short[] getSecondPair(boolean firstChannel) {
        return n(firstChannel);
    }
    
    public int getFrameValue(boolean firstChannel, boolean frame) {
        return t(firstChannel, frame);
    }
    
    public int getPosition(boolean firstChannel, boolean start) {
        return u(firstChannel, start);
    }
    
    public int getLength(boolean firstChannel) {
        return v(firstChannel);
    }
    
    public int getPolarity() {
        return w();
    }
}
