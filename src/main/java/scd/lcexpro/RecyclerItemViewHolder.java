/*
 * View holder for a list row that keeps the row view, one image and two text views. newInstance
 * finds them by id, and the setters fill them, hiding a view that is given a null value.
 */
package scd.lcexpro;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemViewHolder extends RecyclerView.ViewHolder {

    private final TextView mTextView;
    private final TextView mTextViewSecondary;
    private final ImageView mImageView;
    private final View mView;

    public RecyclerItemViewHolder(View observedView,
                                  ImageView imageView, TextView textView, TextView textViewSecondary) {
        super(observedView);
        mView = observedView;
        mImageView = imageView;
        mTextView = textView;
        mTextViewSecondary = textViewSecondary;
    }

    /**
     * A layout missing one of the three ids leaves that field null.
     */
    public static RecyclerItemViewHolder newInstance(View observedView) {
        ImageView imageView = observedView.findViewById(R.id.iv_item);
        TextView textView = observedView.findViewById(R.id.tv_item);
        TextView textViewSecondary = observedView.findViewById(R.id.tv_item_secondary);
        return new RecyclerItemViewHolder(observedView, imageView, textView, textViewSecondary);
    }

    /**
     * A null drawable clears the image and also removes it from layout with GONE.
     */
    public void setItemImage(Drawable img) {
        mImageView.setImageDrawable(img);
        if (img == null) {
            mImageView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    public void setItemImage(int resId) {
        mImageView.setImageResource(resId);
    }

    public void setItemText(CharSequence text) {
        mTextView.setText(text);
        if (text == null) {
            mTextView.setVisibility(View.GONE);
        }
    }

    public void setItemTextSize(int dp) {
        // Dip units are not scaled by the user's font-size setting.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    public void setItemTextSecondary(CharSequence text) {
        mTextViewSecondary.setText(text);
        if (text == null) {
            mTextViewSecondary.setVisibility(View.GONE);
        }
    }

    public void setItemTextSecondarySize(int dp) {
        mTextViewSecondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    /**
     * setViewBackground takes a drawable resource id, while setViewBackgroundColor takes a packed
     * ARGB color.
     */
    public void setViewBackground(int resId) {
        mView.setBackgroundResource(resId);
    }

    public void setViewBackgroundColor(int color) {
        mView.setBackgroundColor(color);
    }
}
