/*
 * Holds the text, description and icon fixed at construction, plus a tag that can be set after the
 * row is created. The owner reads that tag back when a row is picked, to tell rows apart.
 */
package scd.lcexpro;

import android.graphics.drawable.Drawable;

/**
 * One row of a FragmentPerApp_RecyclerAdapter list: a text, a description and an icon, plus a tag
 * the owner uses to tell rows apart.
 */
public class FragmentPerApp_RecyclerItem {

    private final String mText;
    private final String mDesc;
    private final Drawable mIcon;
    /**
     * Not final, unlike the other fields, and null until setTag is called.
     */
    private Object mTag;

    public FragmentPerApp_RecyclerItem(String text, String desc, Drawable icon) {
        mText = text;
        mDesc = desc;
        mIcon = icon;
    }

    public String getText() {
        return mText;
    }

    public String getDesc() {
        return mDesc;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }
}
