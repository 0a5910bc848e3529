/*
 * Builds a sliding panel that inflates panel_slide_layout into itself. Callers fill it with an
 * optional label, text box, up to two buttons and a list area, then reveal it with show() and
 * dismiss it with clear(). Content setters only make their own parts visible and never hide
 * others. remove() is the single place that hides every part and empties the list container, so a
 * panel is reused by clearing it and filling it again. Buttons and plain list items share one
 * touch listener that highlights on press and dispatches to the matching click listener on release
 * inside the view, while check lists route selection through a checked-change listener. Slide-in
 * and slide-out animations are built fresh on each call from the current direction and duration.
 */
package scd.lcexpro.floating;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import scd.lcexpro.LibUtil;
import scd.lcexpro.R;

public class PanelSlide extends LinearLayout {
	private final Context mContext;
	
	/**
	 * Duration in milliseconds, copied into each animation when it is built, so a change applies
	 * only to animations created afterwards.
	 */
	private int animDuration = 250;
	/**
	 * One of the ANIM_* codes below; getAnimationIn and getAnimationOut treat any other value as
	 * ANIM_BOTTOM.
	 */
	private int animDirection = ANIM_BOTTOM;
	private static final int ANIM_LEFT = 2;
	private static final int ANIM_RIGHT = 3;
	private static final int ANIM_TOP = 1;
	private static final int ANIM_BOTTOM = 0;

	private View mView;
	private TextView mLabel;
	private EditText mTextbox;
	private TextView mButtonNegative;
	private TextView mButtonPositive;
	private TextView mSepBtn;
	private View mEdgeTop;
	private View mEdgeBottom;
	private View mDivBtn;
	private LinearLayout mContainer;
	/**
	 * Views created by the latest setItemList call; each carries its index as its tag.
	 */
	private TextView tvItems[];
	/**
	 * Radio buttons from the latest setCheckList call, scanned by the checked-change listener to
	 * keep a single selection.
	 */
	private RadioButton rbItems[];
	public OnClickListener mNegativeClickListener;
	public OnClickListener mPositiveClickListener;
	/**
	 * Shared by setItemList and setCheckList, so each of those calls replaces the listener set by
	 * the previous one.
	 */
	public OnClickListener mItemClickListener;

	public PanelSlide(Context context) {
		super(context);
		mContext = context;
		initialize();
	}
	
	public PanelSlide(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}
	
	public PanelSlide(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initialize();
	}

	/**
	 * Inflates the layout with this view as parent, so its children are attached here and looked
	 * up by id once. Every constructor runs this before any setter can use the fields.
	 */
	private void initialize() {
		mView = inflate(getContext(), R.layout.panel_slide_layout, this);
		mLabel = findViewById(R.id.label);
		mTextbox = findViewById(R.id.textbox);
		mButtonNegative = findViewById(R.id.button_negative);
		mButtonPositive = findViewById(R.id.button_positive);
		mEdgeTop = findViewById(R.id.line_top);
		mEdgeBottom = findViewById(R.id.line_bottom);
		mDivBtn = findViewById(R.id.divider_btn);
		mSepBtn = findViewById(R.id.separator_btn);
		mContainer = mView.findViewById(R.id.layout_container);
	}
	
	public void show() {
		setBackgroundColor(FloatingTheme.bgColorUI);
		// The top edge line is shown for every direction except ANIM_TOP, which shows the bottom
		// edge line instead.
		if (animDirection != ANIM_TOP)
			mEdgeTop.setVisibility(View.VISIBLE);
		else
			mEdgeBottom.setVisibility(View.VISIBLE);
		startAnimation(getAnimationIn());
	}
	
	/**
	 * Resets the panel to its empty state: hides every part, drops the button touch listeners so
	 * hidden buttons cannot fire, and removes all list views. Listener fields and the item arrays
	 * are left as they are.
	 */
	private void remove() {
		mLabel.setText("");
		mLabel.setVisibility(View.GONE);
		mTextbox.setVisibility(View.GONE);
		mButtonNegative.setTag(-1);
		mButtonNegative.setOnTouchListener(null);
		mButtonNegative.setVisibility(View.GONE);
		mButtonPositive.setTag(-1);
		mButtonPositive.setOnTouchListener(null);
		mButtonPositive.setVisibility(View.GONE);
		mEdgeTop.setVisibility(View.GONE);
		mEdgeBottom.setVisibility(View.GONE);
		mDivBtn.setVisibility(View.GONE);
		mSepBtn.setVisibility(View.GONE);
		mContainer.removeAllViews();
		mContainer.setVisibility(View.GONE);
	}
	
	public void clear(boolean force) {
		if (mTextbox.getVisibility() == View.VISIBLE)
			LibUtil.hideKeyboard(mContext, mTextbox);
		// With force, the panel empties at once. Otherwise it slides out first and empties only
		// when the animation ends, so its content stays visible during the motion. The keyboard is
		// hidden before either path.
		if (force) {
			remove();
		}
		else {
			final Animation anim = getAnimationOut();
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					remove();	
				}
			});
			startAnimation(anim);
		}
	}

	public void addContentView(View view) {
		mContainer.addView(view); 
	}
	
	public void setLabel(int resid) {
		CharSequence str = getResources().getText(resid);
		if (mLabel.getVisibility() == View.GONE)
			mLabel.setVisibility(View.VISIBLE);
		// Only resource text that carries spans gets link handling, so its links respond to taps
		// and draw in yellow. Plain text keeps whatever movement method was set earlier.
		if (str instanceof Spanned) {
			mLabel.setMovementMethod(LinkMovementMethod.getInstance());
			mLabel.setLinkTextColor(0xFFFFFF00);
		}
		mLabel.setText(str);
	}
	
	/**
	 * Unlike the resource overload, this one applies the theme's secondary text color and sets no
	 * link handling.
	 */
	public void setLabel(CharSequence str) {
		if (mLabel.getVisibility() == View.GONE)
			mLabel.setVisibility(View.VISIBLE);
		mLabel.setTextColor(FloatingTheme.textColorSecondary);
		mLabel.setText(str);
	}
	
	public EditText getTextboxView() {
		return mTextbox;
	}

	public String getTextbox() {
		return mTextbox.getText().toString();
	}
	
	/**
	 * Shows the text box, fills it, gives it focus and opens the soft keyboard on it; clear()
	 * later hides the keyboard while the box is visible.
	 */
	public void setTextbox(CharSequence str) {
		if (mTextbox.getVisibility() == View.GONE)
			mTextbox.setVisibility(View.VISIBLE);
		mTextbox.setTextColor(FloatingTheme.textColor);
		mTextbox.setText(str);
		mTextbox.requestFocus();
		LibUtil.showKeyboard(mContext, mTextbox);
	}
	
	/**
	 * Any whichButton other than DialogInterface.BUTTON_NEGATIVE configures the positive button.
	 * The listener is called from itemTouchListener on release, not through setOnClickListener.
	 */
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
		if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
			mNegativeClickListener = listener;
			mButtonNegative.setVisibility(View.VISIBLE);
			mButtonNegative.setTextColor(FloatingTheme.textColorUI);
			mButtonNegative.setText(text);
			mButtonNegative.setOnTouchListener(itemTouchListener);
		}
		else {
			mPositiveClickListener = listener;
			mButtonPositive.setVisibility(View.VISIBLE);
			mButtonPositive.setTextColor(FloatingTheme.textColorUI);
			mButtonPositive.setText(text);
			mButtonPositive.setOnTouchListener(itemTouchListener);
		}
		// The button divider appears once any button is set. The separator between buttons appears
		// only when both are visible, and neither is hidden again until remove().
		mDivBtn.setVisibility(View.VISIBLE);
		if (mButtonNegative.getVisibility() == View.VISIBLE && mButtonPositive.getVisibility() == View.VISIBLE)
			mSepBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Consumes every event by returning true, so the view keeps getting the rest of the gesture.
	 * Event coordinates are relative to the view and getDrawingRect gives the view's own bounds,
	 * so contains() tests whether the finger is still over it.
	 */
	private final OnTouchListener itemTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent me) {
			if (me.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundColor(0xFF00A0D0);
				return true;
			}
			else if (me.getAction() == MotionEvent.ACTION_MOVE) {
				// Moving outside removes the highlight; moving back in does not restore it.
				Rect rect = new Rect();
				view.getDrawingRect(rect);
				if (!rect.contains((int) me.getX(), (int) me.getY())) {
					view.setBackgroundColor(0x00000000);
				}
				return true;
			}
			else if (me.getAction() == MotionEvent.ACTION_UP) {
				// On release the highlight is cleared, and a click fires only if the finger lifts
				// inside the view. The two buttons are matched by identity first; any other view
				// is a list item, whose tag is its index.
				view.setBackgroundColor(0x00000000);
				Rect rect = new Rect();
				view.getDrawingRect(rect);
				if (rect.contains((int) me.getX(), (int) me.getY())) {
					if (view.equals(mButtonNegative)) {
						mNegativeClickListener.onClick(view);
					}
					else if (view.equals(mButtonPositive)) {
						mPositiveClickListener.onClick(view);
					}
					else {
						int i = (Integer) view.getTag();
						mItemClickListener.onClick(view);
					}
				}
				return true;
			}
			else {
				// Other actions, such as a cancelled gesture, just clear the highlight without
				// firing.
				view.setBackgroundColor(0x00000000);
				return true;
			}
		}
	};
	
	/**
	 * Selecting one button unchecks all the others, which re-enter this listener with checked
	 * false and are ignored. It then reports the selected button to mItemClickListener, which can
	 * read the index from its tag.
	 */
	private final CompoundButton.OnCheckedChangeListener itemCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			if (checked) {
				for(RadioButton rb : rbItems) {
					if (!button.equals(rb))
						rb.setChecked(false);
					else {
						int i = (Integer) rb.getTag();
						mItemClickListener.onClick(rb);
					}
				}
			}
		}
	};

	
	/**
	 * Lays out items as a two-row grid: indexes 0 and 1 go in the top row and every later index
	 * goes in the bottom row, so four items form a 2 by 2 grid. icons must have at least as many
	 * entries as items, and each icon is drawn above its label.
	 */
	public void setItemList(String items[], int icons[], OnClickListener onClick) {
		mItemClickListener = onClick;
		int pad = LibUtil.dip2pix(mContext, 5);
		mContainer.setPadding(pad, pad, pad, pad);
		tvItems = new TextView[items.length];
		int padTop = LibUtil.dip2pix(mContext, 2);
		int padBottom = LibUtil.dip2pix(mContext, 5);
		LinearLayout grid = new LinearLayout(mContext);
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout topRow = new LinearLayout(mContext);
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout bottomRow = new LinearLayout(mContext);
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);
		// One params object with weight 0.5 is shared by all items, so the items in a row share
		// its width by weight.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
		for(int i=0; i<items.length; i++) {
			tvItems[i] = new TextView(mContext);
			tvItems[i].setLayoutParams(lp);
			tvItems[i].setPadding(0, padTop, 0, padBottom);
			tvItems[i].setGravity(Gravity.CENTER);
			tvItems[i].setBackgroundColor(0x00000000);
			tvItems[i].setTextColor(FloatingTheme.textColorUI);
			tvItems[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
			tvItems[i].setText(items[i]);
			tvItems[i].setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
			tvItems[i].setTag(i);
			tvItems[i].setOnTouchListener(itemTouchListener);
			if (i < 2)
				topRow.addView(tvItems[i]);
			else
				bottomRow.addView(tvItems[i]);
		}
		grid.addView(topRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		grid.addView(bottomRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mContainer.addView(grid, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds one text item per string straight into the container in order, sized to its text; tags
	 * hold the index read back on click.
	 */
	public void setItemList(String items[], OnClickListener onClick) {
		mItemClickListener = onClick;
		int pad = LibUtil.dip2pix(mContext, 5);
		mContainer.setPadding(pad, pad, pad, pad);
		tvItems = new TextView[items.length];
		int padTop = LibUtil.dip2pix(mContext, 2);
		int padBottom = LibUtil.dip2pix(mContext, 5);
		for(int i=0; i<items.length; i++) {
			tvItems[i] = new TextView(mContext);
			tvItems[i].setPadding(0, padTop, 0, padBottom);
			tvItems[i].setBackgroundColor(0x00000000);
			tvItems[i].setTextColor(FloatingTheme.textColorUI);
			tvItems[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			tvItems[i].setText(items[i]);
			tvItems[i].setTag(i);
			tvItems[i].setOnTouchListener(itemTouchListener);
			mContainer.addView(tvItems[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		mContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a single-choice list with the item at index selected checked; a selected value
	 * outside the range leaves none checked.
	 */
	public void setCheckList(String items[], int selected, OnClickListener onClick) {
		mItemClickListener = onClick;
		int pad = LibUtil.dip2pix(mContext, 5);
		mContainer.setPadding(pad, pad, pad, pad);
		rbItems = new RadioButton[items.length];
		for(int i=0; i<items.length; i++) {
			rbItems[i] = new RadioButton(mContext);
			rbItems[i].setButtonDrawable(R.drawable.radiobutton_selector);
			rbItems[i].setBackgroundColor(0x00000000);
			rbItems[i].setTextColor(FloatingTheme.textColorUI);
			rbItems[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
			rbItems[i].setText(" "+items[i]);
			rbItems[i].setChecked(i == selected);
			rbItems[i].setTag(i);
			// The listener is attached after setChecked, so the initial selection does not call
			// onClick.
			rbItems[i].setOnCheckedChangeListener(itemCheckedChangeListener);
			mContainer.addView(rbItems[i], LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		mContainer.setVisibility(View.VISIBLE);
	}

	public void changeAnimationDuration(int ms) {
		animDuration = ms;
	}

	public void changeAnimationDirection(int dir) {
		animDirection = dir;
	}

	/**
	 * Builds a new animation on each call from animDirection; an unknown direction falls back to
	 * sliding in from the bottom.
	 */
	public Animation getAnimationIn() {
		switch(animDirection) {
			case ANIM_BOTTOM:
				return animInFromBottom();
			case ANIM_LEFT:
				return animInFromLeft();
			case ANIM_RIGHT:
				return animInFromRight();
			case ANIM_TOP:
				return animInFromTop();
		}
		return animInFromBottom();
	}
	
	public Animation getAnimationOut() {
		switch(animDirection) {
			case ANIM_BOTTOM:
				return animOutToBottom();
			case ANIM_LEFT:
				return animOutToLeft();
			case ANIM_RIGHT:
				return animOutToRight();
			case ANIM_TOP:
				return animOutToTop();
		}
		return animOutToBottom();
	}
	
	/**
	 * RELATIVE_TO_SELF values are fractions of the panel's own size, so -1.0 starts it one full
	 * width to the left. The accelerating interpolator makes it start slow and speed up. The other
	 * builders differ only in axis and sign.
	 */
	public Animation animInFromLeft() {
		Animation anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,  Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(animDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public Animation animOutToLeft() {
		Animation anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(animDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public Animation animInFromRight() {
		Animation anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(animDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public Animation animOutToRight() {
		Animation anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(animDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public Animation animInFromTop() {
		Animation anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(animDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public Animation animOutToTop() {
		Animation anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		anim.setDuration(animDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public Animation animInFromBottom() {
		Animation anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(animDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}

	public Animation animOutToBottom() {
		Animation anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		anim.setDuration(animDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	/**
	 * Scales a view while moving its bottom margin each frame between two computed values, then
	 * optionally hides it. The view must already be laid out inside a LinearLayout, since its
	 * height and LinearLayout params are read when the animation is constructed.
	 */
	public static class SlideAnimation extends ScaleAnimation {
		private final View mView;
		private final int mMarginBottomFromY, mMarginBottomToY;
		private final boolean mVanishAfter;
		private final LayoutParams mLayoutParams;

		public SlideAnimation(float fromX, float toX, float fromY, float toY, int duration, View view, boolean vanishAfter) {
			super(fromX, toX, fromY, toY);
			setDuration(duration);
			mView = view;
			mVanishAfter = vanishAfter;
			mLayoutParams = (LayoutParams) view.getLayoutParams();
			final int height = view.getHeight();
			// Example: height 100, bottom margin 0, fromY 0 and toY 1 give a start margin of 0 + 0
			// - 100 = -100 and an end margin of -(100 + 0) - 100 = -200.
			mMarginBottomFromY = (int) (fromY * height) + mLayoutParams.bottomMargin - height;
			mMarginBottomToY = (int) (0.0f - (toY * height + mLayoutParams.bottomMargin)) - height;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Frames before the end interpolate the margin, so at time 0.5 the example gives -100
			// + (-100 * 0.5) = -150. Each such frame asks the parent to lay out again so the
			// margin takes effect. The final frame does not set the margin; it only hides the view
			// when vanishAfter is set.
			if (interpolatedTime < 1.0f) {
				final int newMarginBottom = mMarginBottomFromY + (int) ((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime);
				mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin,
					mLayoutParams.rightMargin, newMarginBottom);
				mView.getParent().requestLayout();
			}
			else {
				if (mVanishAfter) {
					mView.setVisibility(View.GONE);
				}
			}
		}
	}
}
