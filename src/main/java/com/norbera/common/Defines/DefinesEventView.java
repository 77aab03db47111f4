package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Utils.EPUtility;

/**
 * An event's card: its icon (a web picture), name, dates and up to three more lines. The handler
 * hears when the icon has been downloaded, so the card can be built again with it.
 */
public class DefinesEventView extends DefinesImageView {

    public interface DefinesEventViewHandler {
        void OnDefinesEventViewUpdate(String url);

        void OnDefinesEventViewUpdateFailed(String url);
    }

    private static final String[] TAGS = {"title", "subtitle", "info1", "info2", "info3"};

    private final DefinesEventViewHandler handler;
    private String[] texts = {"", "", "", "", ""};
    private boolean bDisclosure = false;
    private String iconUrl = "";

    public DefinesEventView(DefinesEventViewHandler handler) {
        this.handler = handler;
        SetDimensions(EPUtility.DP(60), EPUtility.DP(60));
    }

    public void SetIconImage(String url) {
        iconUrl = (url == null) ? "" : url;
        SetImage(url);
    }

    /** @param disclosure whether the card shows an arrow (it leads somewhere) */
    public void SetParameters(String title, String subTitle, String info1, String info2, String info3,
                              boolean disclosure) {
        texts = new String[] {title, subTitle, info1, info2, info3};
        for (int idx = 0; idx < texts.length; idx++) {
            if (texts[idx] == null) texts[idx] = "";
        }
        bDisclosure = disclosure;
    }

    /** The card's layout with its icon; BuildViewFromTags puts the texts in. */
    @Override
    public View BuildView(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = EPUtility.DP(15);
        card.setPadding(pad, pad, pad, pad);

        View icon = super.BuildView(context);
        icon.setTag("icon");
        card.addView(icon);

        LinearLayout lines = new LinearLayout(context);
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.setPadding(pad, 0, 0, 0);
        int fg = Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR);
        for (int idx = 0; idx < TAGS.length; idx++) {
            TextView tv = new TextView(context);
            tv.setTag(TAGS[idx]);
            tv.setTextColor(idx == 0 ? fg : Color.GRAY);
            tv.setTextSize(idx == 0 ? 18 : 14);
            if (idx == 0) tv.setTypeface(Typeface.DEFAULT_BOLD);
            lines.addView(tv);
        }
        card.addView(lines, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        ImageView arrow = new ImageView(context);
        arrow.setTag("arrow");
        arrow.setImageDrawable(GetDrawable(context, "arrow"));
        card.addView(arrow);

        view = card;
        return card;
    }

    /** Puts the texts into a card built by BuildView; lines without text are hidden. */
    public View BuildViewFromTags(Context context, View card) {
        for (int idx = 0; idx < TAGS.length; idx++) {
            TextView tv = (TextView) card.findViewWithTag(TAGS[idx]);
            if (tv == null) continue;
            tv.setText(texts[idx]);
            tv.setVisibility(texts[idx].length() > 0 ? View.VISIBLE : View.GONE);
        }
        View arrow = card.findViewWithTag("arrow");
        if (arrow != null) arrow.setVisibility(bDisclosure ? View.VISIBLE : View.GONE);
        return card;
    }

    @Override
    public void DownloadLibraryUpdate(final String url) {
        super.DownloadLibraryUpdate(url);
        if (handler == null || !url.equals(iconUrl)) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.OnDefinesEventViewUpdate(url);
            }
        });
    }

    @Override
    public void DownloadLibraryUpdateFailed(final String url, boolean bNoSpace) {
        super.DownloadLibraryUpdateFailed(url, bNoSpace);
        if (handler == null || !url.equals(iconUrl)) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.OnDefinesEventViewUpdateFailed(url);
            }
        });
    }
}
