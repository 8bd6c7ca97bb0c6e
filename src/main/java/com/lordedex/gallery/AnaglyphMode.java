/*
 * Lists anaglyph colour pairings, each with a fixed integer code that is passed to native image
 * processing.
 */
package com.lordedex.gallery;

public enum AnaglyphMode {
	RedGreen(0),
	RedCyan(1),
	RedBlue(2),		
	GreenMagenta(3),
	AmberBlue(4),
	TriOviz(5); 
	
    private final int code;

    AnaglyphMode(int code) {
        this.code = code;
        
    }

    public int getCode() {
        return code;
    }
}
