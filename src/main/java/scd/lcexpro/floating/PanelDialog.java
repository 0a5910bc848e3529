/*
 * Shows a reusable in-place panel laid out like a dialog, without opening a window. Callers fill
 * it through the setters, each of which stores the value, unhides its view and applies
 * FloatingTheme colors. They then call show(mode) to pick the progress, input or default layout
 * and fade the panel in. clear fades it out, or drops it at once, and remove resets every part to
 * GONE so the next caller starts from a blank panel. One shared touch listener serves both buttons
 * and every list row, and routes a release inside a view to the matching public listener.
 */
package scd.lcexpro.floating;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import scd.lcexpro.LibUtil;
import scd.lcexpro.R;

public class PanelDialog extends LinearLayout {
	/**
	 * Inflating with this as the root attaches the layout and returns this same view, so mView is
	 * the panel itself.
	 */
	private View mView;
	private int mMode;
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_PROGRESS = 1;
	public static final int MODE_INPUT = 2;
	private Context mContext;
	private LinearLayout mContainer;
	private ImageView mIconView;
	private TextView mSubtitleView;
	private TextView mMessageView;
	private TextView mSecondaryView;
	private TextView mTitleView;
	private EditText mTextboxView;
	private TextView mButtonNegative;
	private TextView mButtonPositive;
	/**
	 * Rebuilt by each setItems call; entry i is the row whose tag is Integer i.
	 */
	private LinearLayout[] mItems;
	private Drawable mIcon;
	private CharSequence mTitle;
	private CharSequence mSubtitle;
	private CharSequence mMessage;
	private CharSequence mSecondary;
	/**
	 * The three listeners are called from itemTouchListener when a touch is released inside the
	 * matching view; set them through setButton and setItems.
	 */
	public OnClickListener mNegativeClickListener;
	public OnClickListener mPositiveClickListener;
	public OnClickListener mItemClickListener;
	private CharSequence mTextbox;
	private View mDivBtn;
	private TextView mSepBtn;

	public PanelDialog(Context context) {
		super(context);
		mContext = context;
		initialize();
	}

	public PanelDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}

	public PanelDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initialize();
	}

	/**
	 * Every constructor runs this, so all child views are looked up once and the fields are
	 * non-null for the other methods.
	 */
	private void initialize() {
		mView = inflate(getContext(), R.layout.panel_dialog_layout, this);
		mIconView = mView.findViewById(R.id.icon);
		mTitleView = mView.findViewById(R.id.title);
		mSubtitleView = mView.findViewById(R.id.subtitle);
		mMessageView = mView.findViewById(R.id.message);
		mSecondaryView = mView.findViewById(R.id.secondary);
		mTextboxView = mView.findViewById(R.id.textbox);
		mButtonNegative = mView.findViewById(R.id.button_negative);
		mButtonPositive = mView.findViewById(R.id.button_positive);
		// Same lookup as through mView, since mView is this.
		mDivBtn = findViewById(R.id.divider_btn);
		mSepBtn = findViewById(R.id.separator_btn);
		mContainer = mView.findViewById(R.id.layout_container);
	}

	/**
	 * The mode-specific step runs first, then the fade, scroll reset and background, with
	 * visibility last. A mode value outside the three constants skips the switch and gets only the
	 * common steps.
	 */
	public void show(int mode) {
		mMode = mode;
		switch (mode) {
		case MODE_PROGRESS:
			mView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			LibUtil.hideKeyboard(mContext, mView);
			break;
		case MODE_INPUT:
			// The textbox is shown here even when setTextbox was never called, and the keyboard is
			// opened for it.
			mTextboxView.setVisibility(View.VISIBLE);
			mTextboxView.requestFocus();
			LibUtil.showKeyboard(mContext, mTextboxView);
			break;
		case MODE_DEFAULT:
			LibUtil.hideKeyboard(mContext, mView);
			break;
		}
		startAnimation(animFadeIn());
		// Returns to the top so a reused panel does not keep the previous content's scroll offset.
		mView.findViewById(R.id.scroll_panel).scrollTo(0, 0);
		mView.findViewById(R.id.layout_panel).setBackgroundColor(FloatingTheme.bgColor);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the keyboard only when the textbox is showing. With immediate false, remove runs when
	 * the 250 ms fade ends, so the panel stays visible until then.
	 */
	public void clear(boolean immediate) {
		if (mTextboxView.getVisibility() == View.VISIBLE) {
			LibUtil.hideKeyboard(mContext, mTextboxView);
		}
		if (immediate) {
			remove();
		} else {
			final Animation anim = animFadeOut();
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(android.view.animation.Animation a) {
					remove();
				}

				@Override
				public void onAnimationRepeat(android.view.animation.Animation a) {
				}

				@Override
				public void onAnimationStart(android.view.animation.Animation a) {
				}

			});
			startAnimation(anim);
		}
	}

	/**
	 * Undoes every setter and resets the views so the panel can be filled again. Detaching the
	 * touch listeners stops old callbacks from firing, although the listener fields keep their
	 * values.
	 */
	private void remove() {
		mIconView.setImageDrawable(null);
		mIconView.setVisibility(View.GONE);
		mTitleView.setText("");
		mTitleView.setVisibility(View.GONE);
		mSubtitleView.setText("");
		mSubtitleView.setVisibility(View.GONE);
		mMessageView.setText("");
		mMessageView.setVisibility(View.GONE);
		mSecondaryView.setText("");
		mSecondaryView.setVisibility(View.GONE);
		mTextboxView.setText("");
		mTextboxView.setVisibility(View.GONE);
		mButtonNegative.setOnTouchListener(null);
		mButtonNegative.setVisibility(View.GONE);
		mButtonPositive.setOnTouchListener(null);
		mButtonPositive.setVisibility(View.GONE);
		mDivBtn.setVisibility(View.GONE);
		mSepBtn.setVisibility(GONE);
		// Drops rows from setItems and views from addContentView alike; the container's padding
		// from setItems is left as it was.
		mContainer.removeAllViews();
		mContainer.setVisibility(GONE);
		mView.findViewById(R.id.progress).setVisibility(View.GONE);
		setVisibility(View.GONE);
	}

	/**
	 * Views pile up on repeated calls; only remove empties the container.
	 */
	public void addContentView(View v) {
		mContainer.setVisibility(View.VISIBLE);
		mContainer.addView(v);
	}

	public ImageView getIconImageView() {
		return mIconView;
	}

	public void setIcon(int resid) {
		mIcon = rDrawable(resid);
		// Every setter follows the same pattern: it unhides a GONE view so that content set after
		// remove shows again.
		if (mIconView.getVisibility() == View.GONE) {
			mIconView.setVisibility(View.VISIBLE);
		}
		mIconView.setImageDrawable(mIcon);
	}

	public void setTitle(int resid) {
		mTitle = rString(resid);
		if (mTitleView.getVisibility() == View.GONE) {
			mTitleView.setVisibility(View.VISIBLE);
		}
		// The title takes the secondary text color while the subtitle below takes the primary one.
		mTitleView.setTextColor(FloatingTheme.textColorSecondary);
		mTitleView.setText(mTitle);
	}

	public void setTitle(CharSequence text) {
		mTitle = text;
		if (mTitleView.getVisibility() == View.GONE) {
			mTitleView.setVisibility(View.VISIBLE);
		}
		mTitleView.setTextColor(FloatingTheme.textColorSecondary);
		mTitleView.setText(mTitle);
	}

	public void setSubtitle(CharSequence text) {
		mSubtitle = text;
		if (mSubtitleView.getVisibility() == View.GONE) {
			mSubtitleView.setVisibility(View.VISIBLE);
		}
		mSubtitleView.setTextColor(FloatingTheme.textColor);
		mSubtitleView.setText(mSubtitle);
	}

	public TextView getMessageTextView() {
		return mMessageView;
	}

	public void setMessage(CharSequence text) {
		mMessage = text;
		if (mMessageView.getVisibility() == View.GONE) {
			mMessageView.setVisibility(View.VISIBLE);
		}
		mMessageView.setTextColor(FloatingTheme.textColorSecondary);
		mMessageView.setText(mMessage);
	}

	public void setSecondary(CharSequence text) {
		mSecondary = text;
		if (mSecondaryView.getVisibility() == View.GONE) {
			mSecondaryView.setVisibility(View.VISIBLE);
		}
		mSecondaryView.setTextColor(FloatingTheme.textColorSecondary);
		mSecondaryView.setText(mSecondary);
	}

	public EditText getTextboxView() {
		return mTextboxView;
	}

	/**
	 * Reads the live edited text, not the value last passed to setTextbox.
	 */
	public String getTextbox() {
		return mTextboxView.getText().toString();
	}

	public void setTextbox(CharSequence text) {
		mTextbox = text;
		if (mTextboxView.getVisibility() == View.GONE) {
			mTextboxView.setVisibility(View.VISIBLE);
		}
		mTextboxView.setTextColor(FloatingTheme.textColor);
		mTextboxView.setText(mTextbox);
		// This takes focus without opening the keyboard; show(MODE_INPUT) does that.
		mTextboxView.requestFocus();
	}

	// which == BUTTON_NEGATIVE selects the negative button, anything else the positive one
	public void setButton(int which, CharSequence label, OnClickListener lis) {
		// Example: setButton(BUTTON_NEGATIVE, …) followed by setButton(BUTTON_POSITIVE, …). The
		// first call shows the divider; the second sees both buttons visible and also shows the
		// separator between them.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			mNegativeClickListener = lis;
			mButtonNegative.setVisibility(View.VISIBLE);
			mButtonNegative.setTextColor(FloatingTheme.textColorSecondary);
			mButtonNegative.setText(label);
			mButtonNegative.setOnTouchListener(itemTouchListener);
		} else {
			mPositiveClickListener = lis;
			mButtonPositive.setVisibility(View.VISIBLE);
			mButtonPositive.setTextColor(FloatingTheme.textColorSecondary);
			mButtonPositive.setText(label);
			mButtonPositive.setOnTouchListener(itemTouchListener);
		}
		mDivBtn.setVisibility(View.VISIBLE);
		if (mButtonNegative.getVisibility() == View.VISIBLE && mButtonPositive.getVisibility() == View.VISIBLE) {
			mSepBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds one touchable row per item and appends it to the container without clearing rows
	 * already there. items must be non-null. subtitles may be null or shorter than items, and null
	 * entries are skipped. Example: three items produce three rows and two dividers, so the
	 * container holds five children.
	 */
	public void setItems(String[] items, String[] subtitles, OnClickListener lis) {
		mItems = new LinearLayout[items.length];
		mItemClickListener = lis;
		int sidePadding = LibUtil.dip2pix(mContext, 24);
		int verticalPadding = LibUtil.dip2pix(mContext, 10);
		mContainer.setVisibility(View.VISIBLE);
		// No bottom padding; each row supplies its own vertical padding.
		mContainer.setPadding(sidePadding, verticalPadding, sidePadding, 0);
		for (int i = 0; i < items.length; i++) {
			mItems[i] = new LinearLayout(mContext);
			mItems[i].setOrientation(LinearLayout.VERTICAL);
			mItems[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			mItems[i].setPadding(0, verticalPadding, 0, verticalPadding);
			mItems[i].setTag(Integer.valueOf(i));
			TextView tv_title = new TextView(mContext);
			tv_title.setBackgroundColor(0);
			tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv_title.setText(items[i]);
			mItems[i].addView(tv_title, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Takes a subtitle only when the array reaches index i and the entry is present.
			if (subtitles != null && subtitles.length > i && subtitles[i] != null) {
				TextView tv_subtitle = new TextView(mContext);
				tv_subtitle.setBackgroundColor(0);
				tv_subtitle.setTextColor(FloatingTheme.textColorSecondary);
				tv_subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv_subtitle.setText(subtitles[i]);
				mItems[i].addView(tv_subtitle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			mItems[i].setOnTouchListener(itemTouchListener);
			mContainer.addView(mItems[i], LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Places dividers only between rows, never after the last one.
			if (i < items.length - 1) {
				View divider = new View(mContext);
				divider.setBackgroundColor(0xb0b0b0b0);
				int h = LibUtil.dip2pix(mContext, 1);
				mContainer.addView(divider, LayoutParams.MATCH_PARENT, h);
			}
		}
	}

	/**
	 * Returns true for every action so the view receives the whole gesture. DOWN highlights the
	 * view. MOVE clears the highlight once the finger leaves and does not restore it on return. UP
	 * clears it and fires only if released inside. Any other action, such as CANCEL, just clears
	 * it.
	 */
	private final OnTouchListener itemTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(0x50b0b0b0);
				return true;
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				Rect r = new Rect();
				// Event coordinates are relative to the view, so they are compared with the view's
				// own drawing rectangle.
				v.getDrawingRect(r);
				if (!r.contains((int) e.getX(), (int) e.getY())) {
					v.setBackgroundColor(0x0);
				}
				return true;
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(0);
				Rect r = new Rect();
				v.getDrawingRect(r);
				if (r.contains((int) e.getX(), (int) e.getY())) {
					// Matches by identity against the two buttons; any other view receiving this
					// listener is an item row.
					if (v.equals(mButtonNegative)) {
						mNegativeClickListener.onClick(v);
					} else if (v.equals(mButtonPositive)) {
						mPositiveClickListener.onClick(v);
					} else {
						int i = (Integer) v.getTag();
						mItemClickListener.onClick(v);
					}
				}
				return true;
			} else {
				v.setBackgroundColor(0);
				return true;
			}
		}
	};

	/**
	 * Fade-in decelerates and fade-out accelerates, each over 250 ms.
	 */
	public Animation animFadeIn() {
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(250);
		anim.setInterpolator(new DecelerateInterpolator());
		return anim;
	}

	public Animation animFadeOut() {
		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(250);
		return anim;
	}

	/**
	 * Resolves through the context passed to the constructor.
	 */
	private String rString(int resid) {
		return mContext.getResources().getString(resid);
	}

	private Drawable rDrawable(int resid) {
		return ContextCompat.getDrawable(mContext, resid);
	}
}
