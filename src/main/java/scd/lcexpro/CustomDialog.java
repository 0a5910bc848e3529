/*
 * Builds an AlertDialog whose body is created entirely in code: a scrolling vertical layout
 * holding a subtitle, message, input field, secondary line, progress bar and a container for list
 * items or caller views. Each constructor stores its flags and then calls initialize, which
 * creates every child hidden and reveals only the progress bar or the input field depending on the
 * mode. The setters reveal their view the first time text is set. setItems fills the shared
 * container with touchable rows, and the touch listener turns a finished tap into a callback with
 * the row index followed by dismiss.
 */
package scd.lcexpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class CustomDialog extends AlertDialog {

    /**
     * Modes read only once, by the switch at the end of initialize; any other value leaves every
     * optional view hidden and the soft input mode unchanged.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PROGRESS = 1;
    public static final int MODE_INPUT = 2;

    private final Context mContext;
    private final int mMode;

    /**
     * Field initializers run before the constructor bodies, so these defaults hold unless a
     * constructor overwrites them before it calls initialize.
     */
    private boolean mDialogRounded = true;
    private boolean mTextCentered = false;

    private LinearLayout mContainer;
    private LinearLayout mLayout;
    private TextView mSubtitleView;
    private TextView mMessageView;
    private TextView mSecondaryView;
    private EditText mEditTextView;
    private ProgressBar mProgress;

    private int mTextColorSecondary;
    /**
     * Rows created by the latest setItems call; each row's tag holds its index in this array.
     */
    private LinearLayout[] mItems;
    /**
     * Receives the dialog and the tapped row index from the touch listener on a completed tap.
     */
    public DialogInterface.OnClickListener mListenerItem;

    public CustomDialog(Context context, int mode) {
        super(context);
        mContext = context;
        mMode = mode;
        initialize();
    }

    public CustomDialog(Context context, int mode, int theme) {
        super(context, theme);
        mContext = context;
        mMode = mode;
        initialize();
    }

    public CustomDialog(Context context, int mode, boolean rounded) {
        super(context);
        mContext = context;
        mMode = mode;
        mDialogRounded = rounded;
        initialize();
    }

    /**
     * The flags are assigned before initialize because initialize reads them to choose the
     * background and the message gravity.
     */
    public CustomDialog(Context context, int mode, boolean rounded, boolean centered) {
        super(context);
        mContext = context;
        mMode = mode;
        mDialogRounded = rounded;
        mTextCentered = centered;
        initialize();
    }

    @SuppressWarnings("deprecation")
    public void initialize() {
        // Get secondary text color
        TypedArray ta = mContext.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // Falls back to 0 when the theme defines no secondary text color; item subtitles and the
        // secondary line then use that value.
        mTextColorSecondary = ta.getColor(0, 0);
        ta.recycle();

        // Round dialog
        if (mDialogRounded) {
            // A stored value of 1, which is also the default when nothing is stored, selects the
            // dark rounded drawable; any other value selects the plain one.
            int theme = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("lcex_theme", 1);
            int backgroundRes = (theme == 1) ? R.drawable.dialog_rect_round_dark : R.drawable.dialog_rect_round;
            getWindow().setBackgroundDrawableResource(backgroundRes);
        }

        // Predefine few layout sizes
        final int dp4 = dip(4);
        final int dp10 = dip(10);

        // Subtitle
        mSubtitleView = new TextView(mContext);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.gravity = Gravity.CENTER_VERTICAL;
        mSubtitleView.setLayoutParams(subtitleParams);
        mSubtitleView.setGravity(Gravity.CENTER);
        mSubtitleView.setPadding(0, dp4 * 5, 0, 0);
        setTextAppearance(mSubtitleView, android.R.style.TextAppearance_Large);
        mSubtitleView.setVisibility(View.GONE);

        // Message
        mMessageView = new TextView(mContext);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.leftMargin = dp4 * 6;
        messageParams.rightMargin = dp4 * 6;
        messageParams.topMargin = dp4 * 5;
        messageParams.bottomMargin = dp4 * 3;
        messageParams.gravity = Gravity.CENTER;
        mMessageView.setLayoutParams(messageParams);
        if (mTextCentered) {
            mMessageView.setGravity(Gravity.CENTER);
        }
        mMessageView.setPadding(dp4, dp10, dp4, dp10);
        setTextAppearance(mMessageView, android.R.style.TextAppearance_Medium);
        mMessageView.setVisibility(View.GONE);

        // Edit Text
        mEditTextView = new EditText(mContext);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.leftMargin = dp4 * 6;
        editParams.rightMargin = dp4 * 6;
        editParams.topMargin = 0;
        editParams.bottomMargin = dp4 * 3;
        mEditTextView.setLayoutParams(editParams);
        mEditTextView.setPadding(dp4, mEditTextView.getPaddingTop(), dp4, mEditTextView.getPaddingBottom());
        mEditTextView.setGravity(Gravity.CENTER);
        mEditTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setTextAppearance(mEditTextView, android.R.style.TextAppearance_Medium);
        mEditTextView.setBackgroundResource(R.drawable.dialog_edit_text);
        mEditTextView.setVisibility(View.GONE);

        // Secondary message
        mSecondaryView = new TextView(mContext);
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondaryParams.gravity = Gravity.CENTER_VERTICAL;
        mSecondaryView.setLayoutParams(secondaryParams);
        mSecondaryView.setGravity(Gravity.BOTTOM);
        mSecondaryView.setPadding(dp4 * 6, 0, 0, 0);
        mSecondaryView.setTextColor(mTextColorSecondary);
        setTextAppearance(mSecondaryView, android.R.style.TextAppearance_Small);
        mSecondaryView.setVisibility(View.GONE);

        // Progress bar
        mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        progressParams.leftMargin = dp4 * 6;
        progressParams.rightMargin = dp4 * 6;
        progressParams.bottomMargin = dp4 * 3;
        mProgress.setLayoutParams(progressParams);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);

        // Container for custom view of dialog
        mContainer = new LinearLayout(mContext);
        mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setBaselineAligned(false);
        mContainer.setVisibility(View.GONE);

        // Main layout which holds all these views
        mLayout = new LinearLayout(mContext);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setBaselineAligned(false);
        // The order of these calls sets the top-to-bottom order on screen, so mContainer with its
        // items always sits below the progress bar.
        mLayout.addView(mSubtitleView);
        mLayout.addView(mMessageView);
        mLayout.addView(mEditTextView);
        mLayout.addView(mSecondaryView);
        mLayout.addView(mProgress);
        mLayout.addView(mContainer);

        ScrollView sv = new ScrollView(mContext);
        // Fixed width of 70 times dp4, for example 280 px at density 1.0, with zero height and
        // weight 0.1.
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(dp4 * 70, 0, 0.1f);
        svParams.topMargin = dp10;
        sv.setLayoutParams(svParams);
        sv.setPadding(1, 0, 1, 0);
        sv.addView(mLayout);

        setView(sv);

        switch (mMode) {
            case MODE_DEFAULT:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                break;

            case MODE_PROGRESS:
                // Show progress bar
                mProgress.setVisibility(View.VISIBLE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                break;

            // Focus is requested and the keyboard state is set to visible so the keyboard comes up
            // for the input field when the dialog window appears.
            case MODE_INPUT:
                // Config EditText
                mEditTextView.setVisibility(View.VISIBLE);
                mEditTextView.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
        }
    }

    /**
     * Converts dp to pixels by scaling with display density and truncating toward zero, so at
     * density 1.5 dip(10) gives 15 and dip(3) gives 4.
     */
    public int dip(int x) {
        return (int) (x * mContext.getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("deprecation")
    public void setTextAppearance(TextView view, int resId) {
        // Only API levels above M use the single-argument overload; M itself and older versions
        // use the Context overload.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            view.setTextAppearance(resId);
        } else {
            view.setTextAppearance(mContext, resId);
        }
    }

    public void setKeepScreenOn(boolean keep) {
        // The flag is set on the content layout, so it takes effect only while that layout is
        // attached to a visible window.
        mLayout.setKeepScreenOn(keep);
    }

    public TextView getMessageTextView() {
        return mMessageView;
    }

    public void setSubtitle(CharSequence text) {
        if (mSubtitleView != null) {
            // The first call reveals the subtitle; later calls only replace the text, and an empty
            // string keeps the view visible.
            if (mSubtitleView.getVisibility() == View.GONE) {
                mSubtitleView.setVisibility(View.VISIBLE);
            }
            mSubtitleView.setText(text);
        }
    }

    @Override
    public void setMessage(CharSequence text) {
        if (mMessageView != null) {
            if (mMessageView.getVisibility() == View.GONE) {
                mMessageView.setVisibility(View.VISIBLE);
            }
            mMessageView.setText(text);
        }
    }

    public void setSecondary(CharSequence text) {
        if (mSecondaryView != null) {
            if (mSecondaryView.getVisibility() == View.GONE) {
                mSecondaryView.setVisibility(View.VISIBLE);
            }
            mSecondaryView.setText(text);
        }
    }

    public String getEditText() {
        // Returns an empty string when the field does not exist; in modes other than MODE_INPUT it
        // returns whatever text was set even though the field stays hidden.
        return mEditTextView == null ? "" : mEditTextView.getText().toString();
    }

    public void setEditText(CharSequence text) {
        if (mEditTextView != null) {
            mEditTextView.setText(text);
        }
    }

    public void setEditTextHint(CharSequence text) {
        if (mEditTextView != null) {
            mEditTextView.setHint(text);
        }
    }

    public void setItems(String[] titles, String[] subtitles, DialogInterface.OnClickListener listener) {
        // titles gives the row count; subtitles may be null or shorter, and those rows then show
        // no second line. A second call replaces mItems but adds its rows after the rows already
        // in the container.
        mItems = new LinearLayout[titles.length];
        mListenerItem = listener;

        int dp24 = dip(24);
        int dp10 = dip(10);

        mContainer.setVisibility(View.VISIBLE);
        mContainer.setPadding(dp24, dp10, dp24, dp10);

        for (int i = 0; i < titles.length; i++) {
            mItems[i] = new LinearLayout(mContext);
            mItems[i].setOrientation(LinearLayout.VERTICAL);
            if (mTextCentered) {
                mItems[i].setGravity(Gravity.CENTER);
            }
            mItems[i].setPadding(0, dp10, 0, dp10);
            // The index stored here is passed to mListenerItem when the row is tapped.
            mItems[i].setTag(i);

            TextView tv = new TextView(mContext);
            tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            tv.setText(titles[i]);

            mItems[i].addView(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (subtitles != null && subtitles.length > i && subtitles[i] != null) {
                TextView tv2 = new TextView(mContext);
                tv2.setBackgroundColor(Color.TRANSPARENT);
                tv2.setTextColor(mTextColorSecondary);
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tv2.setText(subtitles[i]);

                mItems[i].addView(tv2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            mItems[i].setOnTouchListener(itemListener);

            mContainer.addView(mItems[i], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Dividers go only between rows, so n titles produce n - 1 one-dp dividers.
            if (i < titles.length - 1) {
                View v = new View(mContext);
                v.setBackgroundColor(0xb0b0b0b0);

                mContainer.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, dip(1));
            }
        }
    }

    /**
     * Uses the same container and padding as setItems, so caller views and item rows stack
     * together in the order they were added.
     */
    public void addView(View view) {
        int dp24 = dip(24);
        int dp10 = dip(10);
        mContainer.setVisibility(View.VISIBLE);
        mContainer.setPadding(dp24, dp10, dp24, dp10);
        mContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private final View.OnTouchListener itemListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every branch returns true, so the row consumes the whole gesture and receives the
            // matching MOVE and UP events.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(0x50b0b0b0);

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Event coordinates are relative to the row, and the drawing rect is in the row's
                // own coordinates, so contains tests whether the finger is still over the row.
                Rect r = new Rect();
                v.getDrawingRect(r);
                if (!(r.contains((int) event.getX(), (int) event.getY()))) {
                    // The highlight is cleared when the finger leaves the row and is not restored
                    // if it comes back.
                    v.setBackgroundColor(Color.TRANSPARENT);
                }

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundColor(Color.TRANSPARENT);
                Rect r = new Rect();
                v.getDrawingRect(r);
                // Only a release inside the row counts as a selection; the callback runs before
                // dismiss.
                if (r.contains((int) event.getX(), (int) event.getY())) {
                    mListenerItem.onClick(CustomDialog.this, (int) v.getTag());
                    dismiss();
                }

                return true;
            } else {
                // Covers other actions such as cancel, which clear the highlight without selecting
                // anything.
                v.setBackgroundColor(Color.TRANSPARENT);
                return true;
            }
        }
    };

    /**
     * Applies the same theme-based rounded background as initialize to any AlertDialog; the
     * dialog's window must already exist.
     */
    public static void makeAlertDialogRounded(Context context, AlertDialog dialog) {
        int theme = PreferenceManager.getDefaultSharedPreferences(context).getInt("lcex_theme", 1);
        int backgroundRes = (theme == 1) ? R.drawable.dialog_rect_round_dark : R.drawable.dialog_rect_round;
        dialog.getWindow().setBackgroundDrawableResource(backgroundRes);
    }
}
