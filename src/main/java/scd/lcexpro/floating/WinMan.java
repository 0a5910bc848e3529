/*
 * Runs a floating window as a service on top of StandOutWindow, with an LcMan view filling each
 * window's frame. onShow hands the window to its LcMan and resumes list refreshing, onHide pauses
 * it, and onClose stops LcMan's work and then the service itself. onDestroy writes the window's
 * position and size to the "LC_preferences" store, and getParams reads them back the next time a
 * window is laid out, falling back to a share of the screen size. The notification callbacks
 * supply titles, messages and intents that show or hide the window. A screen on/off receiver is
 * registered in onCreate and removed in onDestroy.
 */
package scd.lcexpro.floating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import scd.lcexpro.R;

public class WinMan extends StandOutWindow {
    @Override
    protected String getWindowName(int id, int type) {
        return rString(R.string.floating_title);
    }

    public class ScreenReceiver extends BroadcastReceiver {
        // Screen on/off events are received but currently not acted upon.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stays null until onCreate registers it, so onDestroy can tell whether there is anything to
     * unregister.
     */
    private BroadcastReceiver mReceiver = null;
    private StandOutUIWindow mWindow = null;
    //it is required to create receiver for screen state changing:
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The null check keeps a second onCreate on the same instance from registering a second
        // receiver that onDestroy would never remove.
        if (mReceiver == null) {
            mReceiver = new ScreenReceiver();
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mReceiver != null)
            unregisterReceiver(mReceiver);
        // mWindow is set only in onShow, so bounds are saved only once a window was shown; the
        // saved bounds are what getParams reads back next time.
        if (mWindow == null)
            return;
        StandOutLayoutParams params = mWindow.getLayoutParams();

        SharedPreferences sharedPreferences = getSharedPreferences("LC_preferences", Context.MODE_PRIVATE);
        // Each key is written through its own editor and committed synchronously, so the four
        // values are stored one after another rather than in one batch.
        sharedPreferences.edit().putInt("WX", params.x).commit();
        sharedPreferences.edit().putInt("WY", params.y).commit();
        sharedPreferences.edit().putInt("WW", params.width).commit();
        sharedPreferences.edit().putInt("WH", params.height).commit();
    }

    @Override
    public View createAndAttachView(int id, int type, FrameLayout frame) {
        // Every window gets its own LcMan; the casts in onShow, onHide and onClose rely on
        // attachedView being the view built here.
        return new LcMan(this, frame, id);
    }

    @Override
    public int getAppIcon() {return R.drawable.icon;}

    @Override
    public int getHiddenIcon(int id) {
        return R.drawable.icon;
    }

    @Override
    protected int getWindowIcon(int id, int type) {
        return R.drawable.icon;
    }

    @Override
    public String getAppName() {
        return rString(R.string.floating_title);
    }

    @Override
    public boolean onShow(int id, int type, StandOutUIWindow window) {
        // Kept so that onDestroy can read this window's final layout params after the service is
        // stopped.
        mWindow = window;
        ((LcMan) window.attachedView).assignUIWindow(window);
        ((LcMan) window.attachedView).stopListRefresh = false;
        return false;
    }

    @Override
    public boolean onHide(int id, StandOutUIWindow window) {
        ((LcMan) window.attachedView).stopListRefresh = true;
        return false;
    }

    @Override
    public boolean onClose(int id, StandOutUIWindow window) {
        ((LcMan) window.attachedView).stopAll();
        stopSelf();
        return false;
    }

    @Override
    public boolean onBringToFront(int id, StandOutUIWindow window) {
        return true;
    }

    @Override
    public void onMove(int id, StandOutUIWindow window, View view, MotionEvent event) {
    }

    @Override
    public void onResize(int id, StandOutUIWindow window, View view, MotionEvent event) {
    }

    @Override
    public StandOutLayoutParams getParams(int id, StandOutUIWindow window) {
        WindowManager wmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wmanager.getDefaultDisplay().getMetrics(metrics);

        // Integer division runs before the multiply, so the fraction is truncated first: on a
        // 1080x2400 display, w = 1080 / 10 * 7 = 756 and h = 2400 / 10 * 5 = 1200. Using the
        // shorter side for the width keeps the window narrower than the screen in either
        // orientation.
        int w = Math.min(metrics.heightPixels, metrics.widthPixels) / 10 * 7;
        int h = metrics.heightPixels / 10 * 5;
        SharedPreferences sharedPreferences = getSharedPreferences("LC_preferences", Context.MODE_PRIVATE);
        // Position defaults to the origin, and size to the computed w and h, until onDestroy has
        // saved the bounds once.
        int x = sharedPreferences.getInt("WX", 0);
        int y = sharedPreferences.getInt("WY", 0);
        int ww = sharedPreferences.getInt("WW", w);
        int wh = sharedPreferences.getInt("WH", h);

        return new StandOutLayoutParams(id, ww, wh, x, y);
    }

    @Override
    public int getFlags(int id, int type) {
        // Together these let the window be moved by dragging its body, pinch-resized, hidden, and
        // raised when tapped, while it is kept within the screen edges.
        return  StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
                | StandOutFlags.FLAG_DECORATION_SYSTEM
                | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
                | StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP
                | StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
                | StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE
                | StandOutFlags.FLAG_NOTIFICATION_HIDDEN_NONE
                ;
    }

    // the Notification
    // return the title of the notification when the window is visible
    @Override
    public String getPersistentNotificationTitle(int id) {
        return rString(R.string.app_name);
    }

    // return the message of the notification when the window is visible
    @Override
    public String getPersistentNotificationMessage(int id) {
        return rString(R.string.click_persistent);
    }

    // return an intent that hides the window if it is visible, otherwise shows it
    @Override
    public Intent getPersistentNotificationIntent(int id) {
        // Chooses the action from the current visibility, so one notification tap toggles the
        // window between shown and hidden.
        if (getWindow(id).visibility == StandOutUIWindow.VISIBILITY_VISIBLE) {
            return StandOutWindow.getHideIntent(this, WinMan.class, 0);
        } else {
            return StandOutWindow.getShowIntent(this, WinMan.class, 0, 0);
        }
    }

    @Override
    public Bitmap getHiddenLargeIcon(int id) {
        if (getWindow(id) != null) {
            // A large icon is given only while a window with this id exists; otherwise null is
            // returned.
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        return null;
    }

    // the hidden icon
    // return the title of the notification when the window is hidden
    @Override
    public String getHiddenNotificationTitle(int id) {
        return rString(R.string.app_name);
    }

    // the hidden icon
    // return the message of the notification when the window is hidden
    @Override
    public String getHiddenNotificationMessage(int id) {
        return rString(R.string.click_hidden);
    }

    // the hidden icon
    // return an intent to restore the window when the notification is clicked
    @Override
    public Intent getHiddenNotificationIntent(int id) {
        // Restores the same id with the type it was created with, so the reshown window matches
        // the one that was hidden.
        return StandOutWindow.getShowIntent(this, WinMan.class, id, getType(id));
    }

    @Override
    public Animation getShowAnimation(int id) {
        // Windows that already exist slide in from the left when reshown; a new id uses the
        // superclass animation.
        if (isExistingId(id)) {
            return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        } else {
            return super.getShowAnimation(id);
        }
    }

    @Override
    public Animation getHideAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }

    /**
     * Resolves a string resource through this service's resources; used for every title and
     * message above.
     */
    public String rString(int i) {
        return getResources().getString(i);
    }

    public Drawable rDrawable(int i) {
        return ResourcesCompat.getDrawable(getResources(), i, null);
    }
}
