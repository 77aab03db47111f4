package com.norbera.common.DataSources;

import android.graphics.Color;

import com.norbera.common.App;
import com.norbera.common.Utils.LogUtil;

/**
 * Filter item for a track (category), shown with the category's colour instead of an icon.
 */
public class TrackFilterItem extends FilterItem {
    private static final String TAG = "TrackFilterItem";

    public int mColor = Color.LTGRAY;

    public TrackFilterItem(String id, String title, Type type) {
        // -1 stands for no drawable.
        super(id, title, -1, type);

        // Colours are stored with or without the leading "#".
        String color = App.getManifest().getCategoriesXml().GetCategoryColor(id);
        if (color != null && color.length() > 0) {
            try {
                mColor = Color.parseColor(("#" + color).replace("##", "#"));
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "Unable to parse color: " + color);
            }
        }
    }
}
