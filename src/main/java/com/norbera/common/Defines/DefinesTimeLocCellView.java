package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.LaunchInterface;
import com.norbera.common.Utils.EPUtility;

/**
 * When and where a session takes place: the date and times on one line, the room and session
 * number on the next. Tapping the room opens it on the map through the launcher.
 */
public class DefinesTimeLocCellView extends DefinesView {

    private String start = "";
    private String stop = "";
    private String date = "";
    private String location = "";
    private String sessionNum = "";
    private LaunchInterface launcher = null;
    private String timeIcon = "menu_schedule";
    private String locationIcon = "menu_location";

    /**
     * @param launcher     opens the room's map; null for no link
     * @param timeIcon     art name of the time icon; null for the default
     * @param locationIcon art name of the room icon; null for the default
     */
    public void SetParameters(String start, String stop, String date, String location, String sessionNum,
                              LaunchInterface launcher, String timeIcon, String locationIcon) {
        this.start = NotNull(start);
        this.stop = NotNull(stop);
        this.date = NotNull(date);
        this.location = NotNull(location);
        this.sessionNum = NotNull(sessionNum);
        this.launcher = launcher;
        if (timeIcon != null) this.timeIcon = timeIcon;
        if (locationIcon != null) this.locationIcon = locationIcon;
    }

    @Override
    public View BuildView(Context context) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = EPUtility.DP(15);
        cell.setPadding(pad, EPUtility.DP(5), pad, EPUtility.DP(5));

        String when = date;
        if (start.length() > 0) {
            when += (when.length() > 0 ? "  " : "") + start;
            if (stop.length() > 0) when += " - " + stop;
        }
        if (when.length() > 0) cell.addView(Line(context, timeIcon, when, "time"));

        String where = location;
        if (sessionNum.length() > 0) where += (where.length() > 0 ? "  |  " : "") + sessionNum;
        if (where.length() > 0) {
            View line = Line(context, locationIcon, where, "location");
            if (launcher != null && location.length() > 0) {
                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launcher.Launch("urn:norbera:all:mapview:location:" + location);
                    }
                });
            }
            cell.addView(line);
        }
        return Styled(cell);
    }

    private static View Line(Context context, String icon, String text, String tag) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int pad = EPUtility.DP(5);
        line.setPadding(0, pad, 0, pad);

        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setImageDrawable(GetDrawable(context, icon));
        int size = EPUtility.DP(22);
        line.addView(iv, new LinearLayout.LayoutParams(size, size));

        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTag(tag);
        tv.setTextSize(16);
        tv.setTextColor(Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR));
        tv.setPadding(EPUtility.DP(10), 0, 0, 0);
        line.addView(tv);
        return line;
    }

    private static String NotNull(String s) {
        return (s == null) ? "" : s;
    }
}
