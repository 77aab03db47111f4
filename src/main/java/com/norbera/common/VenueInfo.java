/*
 * Holds a venue's name, id and list of MapInfo; the copy constructor shares the same maps list
 * object with the original.
 */
package com.norbera.common;

import java.util.ArrayList;

public class VenueInfo {
	
	public String name;
	public String venueid;
	public ArrayList<MapInfo> maps;
	
	public VenueInfo() {
	}
	public VenueInfo(String name, String venueid, ArrayList<MapInfo> maps) {
		this.name = name;
		this.venueid = venueid;
		this.maps = maps;
	}
	public VenueInfo(VenueInfo copy) {
		this.name = copy.name;
		this.venueid = copy.venueid;
		this.maps = copy.maps;
	}
	
}
