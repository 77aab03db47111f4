package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPUtility;

/**
 * A person's row: photo, name, title and organisation, marks (liked, note, messages, blocked)
 * and an arrow. Its ViewHolder (the view's tag) fills it.
 */
public class AttendeeItemView extends LinearLayout {

    private final ViewHolder holder;

    /**
     * @param handler        hears about the photo (may be null)
     * @param showCaret      whether the row shows an arrow
     * @param imageClickable whether a tap on the photo goes to the handler
     * @param showLike       whether the row can show the liked mark
     * @param showNote       whether the row can show the note mark
     * @param showMessages   whether the row can show the message and blocked marks
     */
    public AttendeeItemView(Context context, final EPListItemHandler handler, boolean showCaret, boolean imageClickable,
                            boolean showLike, boolean showNote, boolean showMessages) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = EPUtility.DP(10);
        setPadding(pad, pad, pad, pad);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT));

        EPImageView photo = new EPImageView(context, "default_speaker", new EPImageView.Interface() {
            @Override
            public void onIconImageViewUpdate(String img) {
                if (handler != null) handler.onListItemImageUpdate(img);
            }
        });
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setTag("photo");
        int size = EPUtility.DP(50);
        addView(photo, new LayoutParams(size, size));
        if (imageClickable && handler != null) {
            photo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.onListItemImageClick();
                }
            });
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        TextView name = new TextView(context);
        name.setTag("name");
        name.setTextSize(17);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextColor(Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(name);
        TextView subtitle = new TextView(context);
        subtitle.setTag("subtitle");
        subtitle.setTextSize(14);
        subtitle.setTextColor(Color.GRAY);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(subtitle);
        addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        holder = new ViewHolder(photo, name, subtitle,
                                Mark(context, "menu_star_sel", "like", showLike),
                                Mark(context, "menu_note_sel", "note", showNote),
                                Mark(context, "menu_messages", "msg", showMessages),
                                Mark(context, "menuab_block_b_xml", "blocked", showMessages),
                                Mark(context, "arrow", "caret", showCaret));
        setTag(holder);
    }

    private ImageView Mark(Context context, String art, String tag, boolean used) {
        ImageView iv = new ImageView(context);
        iv.setImageDrawable(DefinesView.GetDrawable(context, art));
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setTag(tag);
        iv.setVisibility(GONE);
        int size = EPUtility.DP(24);
        addView(iv, new LayoutParams(size, size));
        return used ? iv : null;
    }

    /**
     * Shows a person given as firstname, lastname, image (strings) and like, note, newmsg, msg,
     * blocked (booleans).
     */
    public void fill(Context context, Bundle attributes) {
        holder.Show(attributes.getString("firstname", ""), attributes.getString("lastname", ""), "",
                    attributes.getString("image", ""));
        ViewHolder.Mark(holder.like, attributes.getBoolean("like"));
        ViewHolder.Mark(holder.note, attributes.getBoolean("note"));
        boolean newMsg = attributes.getBoolean("newmsg");
        ViewHolder.Mark(holder.msg, newMsg || attributes.getBoolean("msg"));
        // A new message shows the mark at full strength
        if (holder.msg != null) holder.msg.setAlpha(newMsg ? 1.0f : 0.4f);
        ViewHolder.Mark(holder.blocked, attributes.getBoolean("blocked"));
    }

    public static class ViewHolder {
        private final EPImageView photo;
        private final TextView name;
        private final TextView subtitle;
        private final ImageView like;
        private final ImageView note;
        private final ImageView msg;
        private final ImageView blocked;

        ViewHolder(EPImageView photo, TextView name, TextView subtitle, ImageView like, ImageView note,
                   ImageView msg, ImageView blocked, ImageView caret) {
            this.photo = photo;
            this.name = name;
            this.subtitle = subtitle;
            this.like = like;
            this.note = note;
            this.msg = msg;
            this.blocked = blocked;
            Mark(caret, true);
        }

        /** A contact row (with an arrow), or convertView when it is one. */
        public static View CreateView(Context context, View convertView) {
            if (convertView instanceof AttendeeItemView) return convertView;
            return new AttendeeItemView(context, null, true, false, false, false, false);
        }

        /** Shows a person of table (speakers, members, a contact card). */
        public void fill(Context context, String table, SpeakerData data) {
            String title = Value(data, "title");
            String org = Value(data, "org");
            String sub = title;
            if (org.length() > 0) sub += (sub.length() > 0 ? ", " : "") + org;
            Show(Value(data, "firstname"), Value(data, "lastname"), sub, Value(data, "image"));

            String id = data.GetId();
            if (id != null && id.length() > 0) {
                if (like != null) Mark(like, UserProfileHelper.itemExists(table, "like", id));
                if (note != null) Mark(note, UserProfileHelper.noteExists(table, id));
            }
        }

        void Show(String first, String last, String sub, String image) {
            name.setText((first + " " + last).trim());
            subtitle.setText(sub);
            subtitle.setVisibility(sub.length() > 0 ? VISIBLE : GONE);
            photo.loadImage(image);
        }

        static void Mark(ImageView mark, boolean on) {
            if (mark != null) mark.setVisibility(on ? VISIBLE : GONE);
        }

        private static String Value(SpeakerData data, String key) {
            String value = data.Get(key);
            return (value == null) ? "" : value.trim();
        }
    }
}
