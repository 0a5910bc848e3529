/*
 * A LinearLayout that builds its buttons at runtime: each addButton variant creates a child
 * LinearLayout holding an icon, a label or both, tags it with its index in mButtons and attaches
 * one shared touch listener. That listener paints the pressed colour while the finger is down and,
 * on a release inside the button, reports the tag to mItemClickListener. setButtonDisabled,
 * changeButtonIcon and changeButtonLabel look buttons up by the same index, so indices stay in
 * step with the child views until resetBottomBar clears both together. Every constructor calls
 * init to load the bar height and colours from resources.
 */
package scd.lcexpro;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * A Linear layout styled to be a button bar.
 *
 */

public class ButtonBar extends LinearLayout {
    private final Context mContext;
    /**
     * Kept in the same order as the child views, so a button's index here equals its tag and the
     * position reported to the listener.
     */
    private final ArrayList<LinearLayout> mButtons = new ArrayList<LinearLayout>();
    /**
     * Bar height in pixels; it is each button's height, and it also sets the icon size: half of it
     * when a label sits below, all of it when there is none.
     */
    private int mSize;
    private int mTextColor;
    private int mPressedColor;

    public ButtonBar(final Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ButtonBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ButtonBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("unused")
	public ButtonBar(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    public interface OnItemClickListener {
    	public void onItemClick(final View view, final int position);
    }
    
    /**
     * Must be set before any button is released inside its bounds, because onTouch calls it with
     * no null check.
     */
    public OnItemClickListener mItemClickListener;
    
    public void setOnItemClickListener(OnItemClickListener listener) {
    	mItemClickListener = listener;
    }
    
    private void init() {
        Resources res = getResources();
        // getDimension returns pixels as a float; the cast truncates any fraction.
        mSize = (int) res.getDimension(R.dimen.bottom_bar_height);
        mTextColor = rColor(R.color.color_text_primary_light);
        mPressedColor = rColor(R.color.color_accent_red);
    }

    public void resetBottomBar() {
        removeAllViews();
        // The list is cleared along with the views so that the next button added gets tag 0 again.
        mButtons.clear();
    }

    public void addButton(final Drawable drawable, final String label) {
        // 4 dp converted to pixels, for example 8 px at density 2.0.
        final int pad = dipToPix(4);
        LinearLayout button = new LinearLayout(mContext);
        // Every button gets MATCH_PARENT width with the same 0.5 weight, so the weights split the
        // space evenly. For example, three buttons in a 900 px bar each end up 900 − (2 × 900) / 3
        // = 300 px wide.
        button.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                mSize,
                0.5f));
        button.setOrientation(VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setPadding(pad, pad, pad, pad);
        ImageView img = new ImageView(mContext);
        // The icon is a square half the bar height, which leaves room for the 12 dip label
        // underneath.
        img.setLayoutParams(new LayoutParams(mSize / 2, mSize / 2));
        img.setImageDrawable(drawable);
        TextView txt = new TextView(mContext);
        txt.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        txt.setTextColor(mTextColor);
        txt.setText(label);
        button.addView(img);
        button.addView(txt);
        button.setOnTouchListener(buttonTouchListener);
        // the tag holds the button's position for the click callback
        button.setTag(mButtons.size());
        mButtons.add(button);
        addView(button);
        invalidate();
    }

    public void addButton(final Drawable drawable) {
        final int pad = dipToPix(4);
        LinearLayout button = new LinearLayout(mContext);
        button.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                mSize,
                0.5f));
        button.setOrientation(VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setPadding(pad, pad, pad, pad);
        ImageView img = new ImageView(mContext);
        // With no label, the icon is a square the full bar height, and the button's padding still
        // applies inside it.
        img.setLayoutParams(new LayoutParams(mSize, mSize));
        img.setImageDrawable(drawable);
        button.addView(img);
        button.setOnTouchListener(buttonTouchListener);
        button.setTag(mButtons.size());
        mButtons.add(button);
        addView(button);
        invalidate();
    }

    public void addButton(final String label) {
        final int pad = dipToPix(4);
        LinearLayout button = new LinearLayout(mContext);
        button.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                mSize,
                0.5f));
        button.setOrientation(VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setPadding(pad, pad, pad, pad);
        TextView txt = new TextView(mContext);
        txt.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        txt.setTextColor(mTextColor);
        // toUpperCase uses the default locale; changeButtonLabel later sets text exactly as given,
        // with no uppercasing.
        txt.setText(label.toUpperCase());
        button.addView(txt);
        button.setOnTouchListener(buttonTouchListener);
        button.setTag(mButtons.size());
        mButtons.add(button);
        addView(button);
        invalidate();
    }

    /**
     * Returning true for every action keeps this view as the touch target, so it goes on receiving
     * MOVE and UP after DOWN. Any action other than DOWN, MOVE or UP, such as CANCEL, clears the
     * highlight.
     */
    private final OnTouchListener buttonTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(mPressedColor);
				return(true);
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Rect rect = new Rect();
				// getDrawingRect is in the view's own coordinates, the same frame as
				// event.getX/getY, so the check tests whether the finger is still over the button.
				v.getDrawingRect(rect);
				if (!rect.contains((int)event.getX(), (int)event.getY()))
					v.setBackgroundColor(Color.TRANSPARENT);
				return(true);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// The highlight is cleared on every release, whether or not the click fires.
				v.setBackgroundColor(Color.TRANSPARENT);
				Rect rect = new Rect();
				v.getDrawingRect(rect);
				if (rect.contains((int)event.getX(), (int)event.getY())) {
					// The tag was set as an Integer in addButton and is unboxed here to the
					// button's index.
					int tag = (Integer)v.getTag();
					mItemClickListener.onItemClick(v, tag);
				}
				return(true);
			}
			v.setBackgroundColor(Color.TRANSPARENT);
			return(true);
		}
	};
	
    /**
     * id is an index into mButtons; a value outside 0..size-1 throws IndexOutOfBoundsException.
     */
    private LinearLayout getButton(final int id) {
        return mButtons.get(id);
    }

    public void setButtonDisabled(final int id) {
        LinearLayout button = getButton(id);
        button.setEnabled(false);
        final int COUNT = button.getChildCount();
        for (int i = 0; i < COUNT; i++) {
            View view = button.getChildAt(i);
            if (view instanceof ImageView) {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            		((ImageView)view).setImageAlpha(96);
            	else
            		view.setAlpha(0.38f);
                button.invalidate();
            }
            if (view instanceof TextView) {
                ((TextView) view).setTextColor((mTextColor & 0x00FFFFFF) | 0x60000000);
                button.invalidate();
            }
        }
    }

    /**
     * Changes only the first ImageView and returns; a label-only button is left unchanged.
     */
    public void changeButtonIcon(final int id, final Drawable drawable) {
        LinearLayout button = getButton(id);
        final int COUNT = button.getChildCount();
        for (int i = 0; i < COUNT; i++) {
            View view = button.getChildAt(i);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(drawable);
                button.invalidate();
                return;
            }
        }
    }

    /**
     * Changes only the first TextView; an icon-only button is left unchanged.
     */
    public void changeButtonLabel(final int id, final String label) {
        LinearLayout button = getButton(id);
        final int COUNT = button.getChildCount();
        for (int i = 0; i < COUNT; i++) {
            View view = button.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setText(label);
                button.invalidate();
                return;
            }
        }
    }

    private int rColor(final int id) {
        return ContextCompat.getColor(mContext, id);
    }

    /**
     * The cast truncates, for example 4 dp at density 2.625 gives 10.5, stored as 10 px.
     */
    private int dipToPix(final int dp) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return ((int) (dp * scale));
    }
    
}
