package scd.lcexpro.floating;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Overlay window parameters: x and y are offsets from the screen's top left corner. The window is
 * focusable from a touch on it until a touch outside (StandOutUIWindow.onFocus); touches elsewhere
 * go on to the windows below, and a touch outside reaches it as ACTION_OUTSIDE. The id stays with
 * the window.
 */
public class StandOutLayoutParams extends WindowManager.LayoutParams {
    @SuppressWarnings("deprecation")
    public StandOutLayoutParams(int id, int w, int h, int x, int y) {
        super(w, h,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH | FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        this.x = x;
        this.y = y;
        gravity = Gravity.TOP | Gravity.LEFT;
    }
}
