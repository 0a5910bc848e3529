package scd.lcexpro.floating;

import android.graphics.drawable.Drawable;

/**
 * One row of LcMan's list: a log line (icon none) in the given skin. The adapter stores the row's
 * level colour and position on it when it draws the row.
 */
public class LcMan_ListItem {
    public int skin;
    private final String mText;
    private final Drawable mIcon;
    private int mBgColor;
    private int mPosition;

    public LcMan_ListItem(String text, Drawable icon, int skin) {
        mText = text;
        mIcon = icon;
        this.skin = skin;
    }

    public String getText() {
        return mText;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    // The extended row's second text and icon: no item is built with them, so there are none.
    public String getText2() {
        return null;
    }

    public Drawable getIcon2() {
        return null;
    }

    public void setBgColor(int color) {
        mBgColor = color;
    }

    public void setPosition(int position) {
        mPosition = position;
    }
}
