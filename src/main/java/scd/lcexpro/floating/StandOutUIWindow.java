package scd.lcexpro.floating;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import scd.lcexpro.LibUtil;
import scd.lcexpro.R;

/**
 * The root view of one floating window. With FLAG_DECORATION_SYSTEM it holds the title bar and
 * the R.id.content frame from standout_window_decorators, else only the frame; the service's
 * createAndAttachView fills the frame.
 */
public class StandOutUIWindow extends FrameLayout {
    public static final int VISIBILITY_GONE = 0;
    public static final int VISIBILITY_VISIBLE = 1;

    public final int id;
    public final int type;
    public int flags;
    public int visibility = VISIBILITY_GONE;
    public View attachedView;
    public int frameResId = R.drawable.standout_border;
    public int focusResId = R.drawable.standout_border_focused;

    private final StandOutWindow mContext;
    private final StandOutLayoutParams mParams;
    private final FrameLayout mContent;
    // Last raw touch point of a move, and finger distance of a pinch (0 = none yet)
    private float mTouchX, mTouchY;
    private double mPinchDist = 0;

    public StandOutUIWindow(StandOutWindow context, int id, int type) {
        super(context);
        mContext = context;
        this.id = id;
        this.type = type;
        flags = context.getFlags(id, type);
        mParams = context.getParams(id, this);

        if (StandOutUtils.isSet(flags, StandOutFlags.FLAG_DECORATION_SYSTEM)) {
            View deco = LayoutInflater.from(context).inflate(R.layout.standout_window_decorators, this, false);
            addView(deco);
            mContent = deco.findViewById(R.id.content);
            ((TextView) deco.findViewById(R.id.title)).setText(context.getWindowName(id, type));
            ((ImageView) deco.findViewById(R.id.window_icon)).setImageResource(context.getWindowIcon(id, type));
            View hide = deco.findViewById(R.id.hide);
            hide.setVisibility(StandOutUtils.isSet(flags, StandOutFlags.FLAG_WINDOW_HIDE_ENABLE) ? View.VISIBLE : View.GONE);
            hide.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.hide(StandOutUIWindow.this.id);
                }
            });
            deco.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.close(StandOutUIWindow.this.id);
                }
            });
            deco.findViewById(R.id.titlebar).setOnTouchListener(moveListener);
        } else {
            mContent = new FrameLayout(context);
            mContent.setId(R.id.content);
            addView(mContent);
        }
        if (StandOutUtils.isSet(flags, StandOutFlags.FLAG_BODY_MOVE_ENABLE))
            mContent.setOnTouchListener(moveListener);
        mContent.setBackgroundResource(frameResId);

        attachedView = context.createAndAttachView(id, type, mContent);
    }

    @Override
    public StandOutLayoutParams getLayoutParams() {
        // The same object is handed to the WindowManager, so moves and resizes are kept here.
        return mParams;
    }

    /**
     * Focus follows touch: a touch inside takes it (so the filter text box gets keys), a touch
     * outside gives it back. Pinch resizing is caught here before the children see the fingers.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_OUTSIDE) {
            onFocus(false);
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            onFocus(true);
            if (StandOutUtils.isSet(flags, StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP))
                mContext.bringToFront(id);
        }
        if (event.getPointerCount() >= 2 && StandOutUtils.isSet(flags, StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE)) {
            double dist = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            if (action == MotionEvent.ACTION_MOVE && mPinchDist > 0) {
                double scale = dist / mPinchDist;
                int min = LibUtil.dip2pix(mContext, 80);
                mParams.width = Math.max(min, (int) (mParams.width * scale));
                mParams.height = Math.max(min, (int) (mParams.height * scale));
                updateLayout();
                mContext.onResize(id, this, this, event);
            }
            mPinchDist = action == MotionEvent.ACTION_POINTER_UP ? 0 : dist;
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    // Drags on the title bar, and on the body with FLAG_BODY_MOVE_ENABLE, move the window.
    private final OnTouchListener moveListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mParams.x += (int) (event.getRawX() - mTouchX);
                mParams.y += (int) (event.getRawY() - mTouchY);
                updateLayout();
                mContext.onMove(id, StandOutUIWindow.this, v, event);
            }
            mTouchX = event.getRawX();
            mTouchY = event.getRawY();
            return true;
        }
    };

    /**
     * Applies mParams on screen; with FLAG_WINDOW_EDGE_LIMITS_ENABLE the window is first pushed
     * back inside the display (to the top left when it is larger than the display).
     */
    @SuppressWarnings("deprecation")
    private void updateLayout() {
        WindowManager wm = mContext.getWindowManager();
        if (StandOutUtils.isSet(flags, StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            mParams.x = Math.max(0, Math.min(mParams.x, metrics.widthPixels - mParams.width));
            mParams.y = Math.max(0, Math.min(mParams.y, metrics.heightPixels - mParams.height));
        }
        if (visibility == VISIBILITY_VISIBLE)
            wm.updateViewLayout(this, mParams);
    }

    /**
     * The focused window is focusable and, unless FLAG_WINDOW_FOCUS_INDICATOR_DISABLE is set,
     * shows focusResId behind R.id.content; otherwise frameResId.
     */
    public void onFocus(boolean focus) {
        if (focus)
            mParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        else
            mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        boolean indicator = !StandOutUtils.isSet(flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE);
        mContent.setBackgroundResource(focus && indicator ? focusResId : frameResId);
        updateLayout();
    }
}
