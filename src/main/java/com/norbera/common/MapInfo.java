/*
 * Plain holder for a map's name, id, path, width, height and thumbnail, with a field-by-field copy
 * constructor.
 */
package com.norbera.common;

public class MapInfo {
    public String mapname;
    public String mapid;
    public String path;
    public int width;
    public int height;
    public String thumbnail;
    
    public MapInfo(String name, String id, String path, int width, int height, String thumbnail) {
        this.mapname = name;
        this.mapid = id;
        this.path = path;
        this.width = width;
        this.height = height;
        this.thumbnail = thumbnail;
    }

    /**
     * Strings are copied by reference, which is harmless because Java strings are immutable.
     */
    public MapInfo(MapInfo e) {
        mapname = e.mapname;
        mapid = e.mapid;
        path = e.path;
        width = e.width;
        height = e.height;
        thumbnail = e.thumbnail;
    }    
    
}
