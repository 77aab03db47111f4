/*
 * Holds one media item, filled either by column name from a cursor through TableData.InitHelper or
 * directly through two other Init overloads. The cursor path first stores values in the inherited
 * tableMap and then copies them into fields. Width and height are kept as strings and parsed
 * lazily into cached ints, with -1 meaning not yet parsed.
 */
package com.norbera.common.Data;

import android.database.Cursor;

import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

public class MediaData extends TableData {
	private static final String TAG = "MediaData";

	/**
	 * Column names that InitHelper looks up by name; names the cursor lacks are simply not stored.
	 */
	private String[] vals =
		{ "mediaid",   "name",    "starttime",   "endtime",  "description", "mediatype", "mediaurl",  "mediaimg", "mediaicon", "position", "active",   "color",    "height",   "width"  };
	/**
	 * Column names that InitHelper stores as TableDataListItem entries in tableListMap rather than
	 * in tableMap.
	 */
	private String[] listVals =
		{"metaid1", "metaid2", "metaid3"};

	protected String idVal; 
	protected String name;
	protected String start;
	protected String stop;
	protected String desc;
	protected String type;
	protected String url;
	protected String img;
	protected String icon;
	protected String color;
	protected String pos;
	protected String widthStr;
	/**
	 * width and height stay -1 until the first GetWidth or GetHeight call parses the matching
	 * string.
	 */
	protected int    width;
	protected String heightStr;
	protected int    height;
	protected String metaid1;
	protected String metaid2;
	protected String metaid3;

	public MediaData() {
		super();
		idVal = name = start = stop = desc = type = url = img = icon = color = pos = widthStr = heightStr = "";
		width = height = -1;
		metaid1 = metaid2 = metaid3 = "";
	}
	
	/**
	 * A field whose column the cursor lacks becomes null, because tableMap.get returns null for
	 * missing keys. Returns false when mediaid is null or empty.
	 */
	public boolean Init(final Cursor cursor) {
		InitHelper(cursor, vals, listVals);
		
		idVal   = tableMap.get("mediaid"); 
		name    = tableMap.get("name");
		start   = tableMap.get("starttime");
		stop    = tableMap.get("endtime");
		desc    = tableMap.get("description");
		type    = tableMap.get("mediatype");
		url     = tableMap.get("mediaurl");
		img     = tableMap.get("mediaimg");
		icon    = tableMap.get("mediaicon");
		color   = tableMap.get("color");
		widthStr = tableMap.get("width");
		heightStr = tableMap.get("height");
		metaid1 = tableMap.get("metaid1");
		metaid2 = tableMap.get("metaid2");
		metaid3 = tableMap.get("metaid3");

		if (idVal == null || idVal.equals("")) {
			return false;
		}

		return true;
	}

    //! Only initialized fields are mediaid, name, stop, url and metaid3.
	public void Init(final String _id, final String _name, final String _stop, final String _url,
                     final String _metaid3) {
        idVal = _id;
        name = _name;
        stop = _stop;
        url = _url;
        metaid3 = _metaid3;
    }

	/**
	 * Sets eleven fields directly without touching tableMap, so Get and GetTableMap do not see
	 * these values. widthStr and heightStr are left unchanged. Always returns true.
	 */
	public boolean Init( 
						final String _mediaid, 
						final String _title, 
						final String _start,
						final String _stop, 
						final String _desc, 
						final String _type,
						final String _url, 
						final String _img, 
						final String _icon,
						final String _color, 
						final String _pos ) {

		idVal = _mediaid; 
		name = _title;
		start = _start;
		stop = _stop;
		desc = _desc;
		type = _type;
		url = _url;
		img = _img;
		icon = _icon;
		color = _color;
		pos = _pos;

		return true;
	}
	
	/**
	 * The cached width and height ints are not copied, so the copy starts at -1 and parses its
	 * copied strings on first access. tableMap and tableListMap are not copied either.
	 */
	public MediaData copy() {
		final MediaData tmpMediaData = new MediaData();
		
		tmpMediaData.idVal = idVal;
		tmpMediaData.name = name;
		tmpMediaData.start = start;
		tmpMediaData.stop = stop;
		tmpMediaData.desc = desc;
		tmpMediaData.type = type;
		tmpMediaData.url = url;
		tmpMediaData.img = img;
		tmpMediaData.icon = icon;
		tmpMediaData.color = color;
		tmpMediaData.widthStr = widthStr;
		tmpMediaData.heightStr = heightStr;
		tmpMediaData.metaid1 = metaid1;
		tmpMediaData.metaid2 = metaid2;
		tmpMediaData.metaid3 = metaid3;
		
		return tmpMediaData;
	}

	public String GetId() { return idVal; }
	
	public String GetTitle() { return GetName(); }
	
	public String GetName() { return name; }
	
	public String GetStart() { return start; }
	
	public String GetStop() { return stop; }
	
	public String GetDesc() { return desc; }
	
	public String GetType() { return type; }
	
	public String GetURL() { return url; }

    public void SetURL(final String url) { this.url = url; }
	
	public String GetImg() { return img; }
	
	/**
	 * Never returns null: a null icon is logged with the id and "" is returned instead. As a side
	 * effect, a null idVal is replaced with "".
	 */
	public String GetIcon() {
        String icon;
	    if (this.icon != null) {
	        icon = this.icon;
        } else {
            if (idVal == null) {
                idVal = "";
            }
            LogUtil.i(TAG, "Media Item has null Icon. Id = " + idVal);
            icon = "";
        }
        return icon;
    }

    //! Allows icon to be set after construction.
    public void SetIcon(final String icon) { this.icon = icon; }

	public String GetColor() { return color; }

	public String GetPos() { return pos; }
	
	/**
	 * Caches the parsed value. A null or empty string caches 0. A parse failure is logged and
	 * leaves -1, so each later call retries and returns 0. Example: "120" caches 120, while "12px"
	 * logs and returns 0 on every call.
	 */
	public int GetWidth() {
		if (width == -1) {
			if (widthStr != null && !widthStr.equals("")) {
				try {
					width = Integer.parseInt(widthStr);
				}
				catch (final NumberFormatException e) {
					LogUtil.e(TAG, "NumberFormatException: " + e.getLocalizedMessage());
				}
				catch (final Exception e) {
					LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
				}
			}
			else {
				width = 0;
			}
		}
		return width == -1 ? 0 : width;
	}
	
	/**
	 * Follows the same caching rules as GetWidth: empty caches 0, and an unparsable string logs on
	 * every call and yields 0.
	 */
	public int GetHeight() {
		if (height == -1) {
			if (heightStr != null && !heightStr.equals("")) {
				try {
					height = Integer.parseInt(heightStr);
				}
				catch (final NumberFormatException e) {
					LogUtil.e(TAG, "NumberFormatException: " + e.getLocalizedMessage());
				}
				catch (final Exception e) {
					LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
				}
			}
			else {
				height = 0;
			}
		}
		return height == -1 ? 0 : height;
	}

	public String GetMetaId1() {
		return metaid1;
	}

	/**
	 * Replaces idList's contents with the comma-separated parts of metaid1. When metaid1 is null
	 * or empty, it returns false and leaves the list untouched. Examples: "a,,b" gives [a, "", b];
	 * "a,b," gives [a, b] because split drops trailing empties; "," clears the list and returns
	 * false.
	 */
	public boolean GetMetaId1(final ArrayList<String> idList) {
        if (metaid1 != null && metaid1.length() > 0) {
            final String[] idList1 = metaid1.split(",");

            idList.clear();

            for (int idx = 0; idx < idList1.length; idx++) {
                idList.add(idList1[idx]);
            }
            if (idList.size() > 0) {
                return true;
            }
        }
        return false;
    }

	public String GetMetaId2() {
		return metaid2;
	}

	public String GetMetaId3() {
		return metaid3;
	}
}
