/*
 * Stateless Android helpers: creating a Documents subfolder, showing and hiding the soft keyboard,
 * converting dip to pixels, reading system bar, toolbar and tab heights, turning off nested
 * scrolling in a view tree, checking whether a service runs, and showing a one-button message
 * dialog. The int overload of showMessageDialog resolves string ids and delegates to the String
 * overload.
 */
package scd.lcexpro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.widget.NestedScrollView;

import java.io.File;

@SuppressWarnings({"WeakerAccess", "unused"})
public class LibUtil {
    // From API 30 it uses the public Documents directory; older builds use "Documents" under the
    // external storage root. Missing folders are created, and it returns null if mkdirs fails.
    public static String getPathForDocumentDir(String dirName) {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + dirName);
        else
            file = new File(Environment.getExternalStorageDirectory() + "/Documents/" + dirName);
        if (!file.exists())
            if (!file.mkdirs())
                return null;
        return file.getAbsolutePath();
    }

    public static boolean showKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(context.INPUT_METHOD_SERVICE);
        return imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean hideKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(context.INPUT_METHOD_SERVICE);
        return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static int dip2pix(Context context, int dip) {
        // The fraction is truncated: 10 dip at density 2.625 gives 26.25, which becomes 26.
        return (int)(dip * context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        int ret = 0;
        // Looks up the platform's own dimen by name; if it is absent, the result stays 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0)
            ret = context.getResources().getDimensionPixelSize(id);
        return ret;
    }

    public static int getToolbarHeight(Context context) {
        TypedArray styledAttr = context.getTheme().obtainStyledAttributes(new int[]{ R.attr.actionBarSize });
        int toolbarHeight = (int)styledAttr.getDimension(0, 0);
        // A TypedArray from obtainStyledAttributes must be recycled once read.
        styledAttr.recycle();
        return toolbarHeight;
    }

    public static int getTabsHeight(Context context) {
        return (int)context.getResources().getDimension(R.dimen.tabsHeight);
    }

    public static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();
        int orient = resources.getConfiguration().orientation;
        boolean screenLarge = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        String dimenName;
        // Portrait uses the bar height. Landscape on large screens uses the landscape height.
        // Otherwise it uses the bar width, for a bar placed at the side. A missing dimen gives 0.
        if (orient == Configuration.ORIENTATION_PORTRAIT)
            dimenName = "navigation_bar_height";
        else if (screenLarge)
            dimenName = "navigation_bar_height_landscape";
        else
            dimenName = "navigation_bar_width";
        int ret = 0;
        int resId = resources.getIdentifier(dimenName, "dimen", "android");
        if (resId > 0)
            ret = resources.getDimensionPixelSize(resId);
        return ret;
    }

    // Depth-first: it recurses into plain ViewGroups, and at the first NestedScrollView in a group
    // it disables nested scrolling and skips that group's remaining children.
    public static void removeScrollFlags(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup && !(child instanceof NestedScrollView)) {
                removeScrollFlags((ViewGroup) child);
            }
            else if (child instanceof NestedScrollView) {
                ((NestedScrollView) child).setNestedScrollingEnabled(false);
                break;
            }
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26 the platform returns only the caller's own services; classes are compared by
        // fully qualified name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void showMessageDialog(Context context, String message, String title, String subtitle) {
        CustomDialog dialog = new CustomDialog(context, CustomDialog.MODE_DEFAULT);
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (subtitle != null)
            dialog.setSubtitle(subtitle);
        // The single "OK" button does nothing beyond the dialog's own dismissal.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    public static void showMessageDialog(Context context, int message, int title, int subtitle) {
        // An id of 0 or less is treated as absent and becomes null.
        String msg = message > 0 ? context.getResources().getString(message) : null;
        String ttl = title > 0 ? context.getResources().getString(title) : null;
        String sub = subtitle > 0 ? context.getResources().getString(subtitle) : null;
        showMessageDialog(context, msg, ttl, sub);
    }
}
