/*
 * Holds one map file row read positionally from a cursor, where the column layout depends on
 * AppVersionGreaterThanOrEqualTo810. Every value is stored as a string; width and height are
 * parsed to int on each getter call. copy duplicates all ten fields.
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class MapFilesData extends TableData {

    private String mapid;
    private String mapname;
    private String mappath;
	private String width;
	private String height;
	private String version;
	private String position;
	private String proof_version;
	private String scale;
	private String thumbnail;
	
	public MapFilesData() {
		mapname =         "";
		mappath =         "";
		mapid =           "";
		width =           "";
		height =          "";
		version =         "";
		position =        "";
		proof_version =   "";
		scale =           "";
		thumbnail =       "";
    }

	public MapFilesData copy() {
		final MapFilesData tmpMapFilesData = new MapFilesData();
		tmpMapFilesData.mapid =         mapid;
		tmpMapFilesData.mapname =       mapname;
		tmpMapFilesData.mappath =       mappath;
		tmpMapFilesData.width =         width;
		tmpMapFilesData.height =        height;
		tmpMapFilesData.version =       version;
		tmpMapFilesData.position =      position;
		tmpMapFilesData.proof_version = proof_version;
		tmpMapFilesData.scale =         scale;
		tmpMapFilesData.thumbnail =     thumbnail;
	
		return tmpMapFilesData;
	}
	
	/**
	 * Positions depend on the version check. When AppVersionGreaterThanOrEqualTo810 is true, mapid
	 * comes from 1, mapname from 2 through proof_version from 8, then scale from 16 and thumbnail
	 * from 17. When it is false, mapid keeps "", mapname comes from 1 through proof_version from
	 * 7, then scale from 15 and thumbnail from 16.
	 */
	public boolean Init(final Cursor cursor) {
	    boolean success = false;

        if (cursor != null) {
		    int idx = 1;
			if(AppVersionGreaterThanOrEqualTo810()) {
				mapid =     cursor.getString( idx++ );
			}
		    mapname =     cursor.getString( idx++ );
			mappath =     cursor.getString( idx++ );
			width =       cursor.getString( idx++ );
			height =      cursor.getString( idx++ );
			version =     cursor.getString( idx++ );
			position =    cursor.getString( idx++ );
			proof_version =    cursor.getString( idx++ );
			// Skips the seven columns that lie between proof_version and scale.
			idx += 7;
			scale =    cursor.getString( idx++ );
			thumbnail =    cursor.getString( idx++ );
			
		    // Success depends only on mapname being non-null and non-empty; all fields are
		    // assigned either way.
		    if (mapname != null && !mapname.equals("")) {
				success = true;
			}
        }
		return success;
	}

	/**
	 * The id is the map name, not mapid.
	 */
	public String GetId() {
		return GetMapName();
	}
	
	public String GetMapId() {
		return mapid;
	}
	
	public String GetDesc() {
		return "";
	}

	public String GetTitle() { return GetMapName(); }
	
	/**
	 * Parses on every call. Integer.parseInt throws NumberFormatException when width is empty,
	 * including the "" default, or not an integer.
	 */
	public int GetWidth() {
		return Integer.parseInt(width);
	}
	
	/**
	 * Like GetWidth, parses height on each call and throws NumberFormatException when it is not an
	 * integer.
	 */
	public int GetHeight() {
		return Integer.parseInt(height);
	}

	public String GetMapName() {
		return mapname;
	}

	public String GetMapPath() {
		return mappath;
	}
	
	public String GetVersion() {
		return version;
	}
	
	public String GetPosition() {
		return position;
	}
	
	public String GetProofVersion() {
		return proof_version;
	}
		
	public String GetScale() {
		return scale;
	}
	
	public String GetThumbnail() {
		return thumbnail;
	}
}
