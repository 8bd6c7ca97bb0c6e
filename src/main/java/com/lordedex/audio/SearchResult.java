package com.lordedex.audio;

/**
 * Filled by captureChunks. Fields keep their -1 defaults when no block was read. timeUs holds
 * microseconds.
 */
public class SearchResult
{

    public int getChunkCount(){
    	return this.chunkCount;
    }
    
    public void setChunkCount(int chunkCount) {
    	this.chunkCount = chunkCount;
    }
    
    public void setTimeUs(long timeUs) {
    	this.timeUs = timeUs;
    }
    
    public int getFirstIndex(){
    	return this.firstIndex;
    }
    
    public void setFirstIndex(int firstIndex) {
    	this.firstIndex = firstIndex;
    }
    
    public long getTimeUs(){
    	return this.timeUs;
    }
    
    private int chunkCount = -1;
    private int firstIndex = -1;
    private long timeUs = -1;
}
