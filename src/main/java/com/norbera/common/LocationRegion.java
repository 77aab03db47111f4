package com.norbera.common;

/**
 * A rectangle on a map in map pixels; x..x+xLen and y..y+yLen are inclusive bounds.
 */
public class LocationRegion {
    public int x;
    public int y;
    public int xLen;
    public int yLen;

    /**
     * Lengths are stored unchecked; a negative length is kept as is.
     */
    public LocationRegion(int x, int y, int xLen, int yLen) {
        this.x = x;
        this.y = y;
        this.xLen = xLen;
        this.yLen = yLen;
    }
}
