package com.norbera.common.View;

import android.content.Context;
import android.view.View;

import com.norbera.common.Data.SpeakerData;

/**
 * A speaker's row (photo, name, title and organisation); its ViewHolder is the view's tag.
 */
public class SpeakerItemView {

    public static class ViewHolder {
        private final AttendeeItemView.ViewHolder row;

        private ViewHolder(AttendeeItemView.ViewHolder row) {
            this.row = row;
        }

        /** A speaker row, or convertView when it is one. */
        public static View createView(Context context, View convertView, boolean showCaret) {
            if (convertView != null && convertView.getTag() instanceof ViewHolder) return convertView;
            AttendeeItemView view = new AttendeeItemView(context, null, showCaret, false, false, false, false);
            view.setTag(new ViewHolder((AttendeeItemView.ViewHolder) view.getTag()));
            return view;
        }

        public void fill(Context context, String table, SpeakerData data) {
            row.fill(context, table, data);
        }
    }
}
