/*
 * Exercises the floating logcat service WinMan: starting it from the main activity's drawer, the
 * live list fed from the log buffer file, pause, record, filter and settings, the notification's
 * show and hide toggle, closing, focus borders per theme, dragging within the screen, and the
 * clear and restore points. Services are built with Robolectric's ServiceController and get
 * further intents through direct onStartCommand calls. Helpers read the ListView adapter's items,
 * find views by their text and tap them through StartApp.tap. A per-run marker keeps assertions
 * from matching older lines, and tearDown calls closeAll on whatever service the test started.
 */
package scd.lcexpro.floating;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static scd.lcexpro.StartApp.acceptEula;
import static scd.lcexpro.StartApp.idle;
import static scd.lcexpro.StartApp.waitFor;
import static scd.lcexpro.StartApp.writeLogcat;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import scd.lcexpro.ActivityMain;
import scd.lcexpro.ActivityMainTest;
import scd.lcexpro.LibLog;
import scd.lcexpro.R;
import scd.lcexpro.StartApp;

@RunWith(RobolectricTestRunner.class)
public class FloatingLogcatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set whenever a test builds a service, so tearDown can close its windows; null means nothing
     * to close.
     */
    private ServiceController<? extends WinMan> mController;
    // A marker per run, as the stand-in's buffer keeps lines of earlier runs
    private final String mark = "M" + System.nanoTime();

    @After
    public void tearDown() {
        if (mController != null)
            mController.get().closeAll(); // ends LcMan's reader
    }

    @Test
    public void drawerFloatingShowsLiveLogcatWindow() throws Exception {
        // The threads found here are subtracted later, so that only the reader started by this
        // test is awaited.
        List<Thread> earlier = readers(); // readers of earlier tests may still wait for su
        // Both permissions are granted in the shadows before the drawer item is picked.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityMain a = ActivityMainTest.launch(null).get();
        ActivityMainTest.drawer(a, R.id.nav_floating);
        acceptEula(); // the warning: Confirm
        // Confirming the warning finishes the activity.
        assertTrue(a.isFinishing());
        // The activity's started services are taken in the order it started them. The first intent
        // creates the service, and the second is delivered as a later command that opens window 0.
        Intent closeAll = shadowOf(app).getNextStartedService(), show = shadowOf(app).getNextStartedService();
        mController = Robolectric.buildService(WinMan.class, closeAll).create().startCommand(0, 1);
        WinMan w = mController.get();
        w.onStartCommand(show, 0, 2);
        StandOutUIWindow win = w.getWindow(0);
        assertEquals("Floating logcat", ((TextView) win.findViewById(R.id.title)).getText().toString());
        writeLogcat("I Floating: " + mark + " live");
        waitFor(() -> shows(w, mark + " live"));

        // The 1.5 s sleep gives the reader time to take in the paused line. That line's later
        // absence then shows it was dropped rather than merely late.
        tap(win, R.id.bar_btn0); // pause: lines read meanwhile are not shown
        writeLogcat("I Floating: " + mark + " paused");
        Thread.sleep(1500);
        tap(win, R.id.bar_btn0);
        writeLogcat("I Floating: " + mark + " resumed");
        waitFor(() -> shows(w, mark + " resumed"));
        assertFalse(shows(w, mark + " paused"));

        File dir = new File(LibLog.getLogDir());
        tap(win, R.id.bar_btn1); // record on
        writeLogcat("I Floating: " + mark + " recorded");
        waitFor(() -> shows(w, mark + " recorded"));
        tap(win, R.id.bar_btn1); // record off
        // listFiles returns null if the log directory does not exist, and then sort throws. The
        // names are sorted lexically, and the last one is checked for the recorded line.
        File[] recs = dir.listFiles((d, n) -> n.startsWith("Log_") && n.endsWith(".txt"));
        Arrays.sort(recs);
        assertTrue(new String(Files.readAllBytes(recs[recs.length - 1].toPath())).contains(mark + " recorded"));

        tap(win, R.id.bar_btn2); // filter panel
        ((TextView) win.findViewById(R.id.textbox)).setText(mark + " res");
        assertEquals(1, shown(w).size());
        ((TextView) win.findViewById(R.id.textbox)).setText("");
        tap(win, R.id.bar_btn2);

        // The radio button's text starts with a space, and find matches text exactly, so the space
        // is required; Large is stored as 16.
        settings(win, "text size", " Large");
        assertEquals(16, prefs().getInt("LC_textsize", 0));
        // The readers alive now, minus the earlier ones, are this test's; there must be at least
        // one for the next wait to mean anything.
        List<Thread> before = readers();
        before.removeAll(earlier);
        assertFalse(before.isEmpty());
        settings(win, "priority level", " Error");
        assertEquals(4, prefs().getInt("LC_level", 0));
        // Changing the level reloads the list, and each reader thread found before must end.
        waitFor(() -> before.stream().noneMatch(Thread::isAlive)); // the reload ends the old reader
        // At the Error level, stored as 4, the warning must be left out while the error is shown.
        writeLogcat("W Floating: " + mark + " warning", "E Floating: " + mark + " error");
        waitFor(() -> shows(w, mark + " error"));
        assertFalse(shows(w, mark + " warning"));

        // hide and show again through the persistent notification
        w.onStartCommand(persistentIntent(), 0, 3);
        assertEquals(0, win.visibility);
        w.onStartCommand(persistentIntent(), 0, 4);
        assertEquals(1, win.visibility);

        win.findViewById(R.id.close).performClick();
        assertNull(w.getWindow(0));
        assertTrue(shadowOf(w).isStoppedBySelf());
        // Destroying the service writes the window width to the "WW" preference.
        mController.destroy();
        assertEquals(win.getLayoutParams().width, prefs().getInt("WW", 0));
    }

    @Test
    public void intentsShowHideCloseAndCloseAll() {
        // started only to close, it ends with no window ever shown
        Robolectric.buildService(WinMan.class, new Intent(app, WinMan.class).setAction(StandOutWindow.ACTION_CLOSE_ALL))
                .create().startCommand(0, 1).destroy();
        WinMan w = start(WinMan.class);
        StandOutUIWindow win = w.getWindow(0);
        assertEquals(1, win.visibility);
        assertNotNull(win.getParent());
        // While the window is shown, the notification's intent hides it; after hiding, it becomes
        // a show intent.
        assertEquals(StandOutWindow.ACTION_HIDE, persistentIntent().getAction());

        w.onStartCommand(StandOutWindow.getHideIntent(app, WinMan.class, 0), 0, 2);
        assertEquals(0, win.visibility);
        // The window leaves its parent only after the looper has run for a while, so its parent is
        // checked after idling.
        idle(1000);
        assertNull(win.getParent());
        assertEquals(StandOutWindow.ACTION_SHOW, persistentIntent().getAction());
        // The service's flags include FLAG_NOTIFICATION_HIDDEN_NONE, so hiding adds no second
        // notification.
        assertEquals(1, shadowOf(nm()).size()); // FLAG_NOTIFICATION_HIDDEN_NONE: no hidden notification

        w.onStartCommand(StandOutWindow.getShowIntent(app, WinMan.class, 0, 0), 0, 3);
        assertEquals(1, win.visibility);
        assertNotNull(win.getParent());

        w.onStartCommand(new Intent(app, WinMan.class).setAction(StandOutWindow.ACTION_CLOSE_ALL), 0, 4);
        assertNull(w.getWindow(0));
        assertNull(win.getParent());
        assertTrue(shadowOf(w).isForegroundStopped());
        assertTrue(shadowOf(w).isStoppedBySelf());
    }

    public static class NotifyingWin extends WinMan {
        @Override
        public int getFlags(int id, int type) {
            // Clearing the FLAG_NOTIFICATION_HIDDEN_NONE bit makes hiding post a notification
            // under NOTIFICATION_ID + 1.
            return super.getFlags(id, type) & ~StandOutFlags.FLAG_NOTIFICATION_HIDDEN_NONE;
        }
    }

    @Test
    public void hiddenWindowNotificationWithoutHiddenNone() {
        WinMan w = start(NotifyingWin.class);
        w.hide(0);
        Intent i = shadowOf(shadowOf(nm()).getNotification(StandOutWindow.NOTIFICATION_ID + 1).contentIntent).getSavedIntent();
        assertEquals(StandOutWindow.ACTION_SHOW, i.getAction());
        w.show(0, 0);
        // Showing the window again removes the hidden-window notification, leaving only the
        // persistent one.
        assertEquals(1, shadowOf(nm()).size());
    }

    @Test
    public void contentShowsFrameOrFocusPerTheme() {
        // commit writes synchronously, so the service sees theme 1 when it builds its window.
        prefs().edit().putInt("LC_theme", 1).commit();
        StandOutUIWindow win = start(WinMan.class).getWindow(0);
        assertEquals(R.drawable.standout_border_dark_focused, background(win));
        // ACTION_OUTSIDE takes focus away and a down event inside gives it back; each switches the
        // dark border between plain and focused.
        win.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertEquals(R.drawable.standout_border_dark, background(win));
        win.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(R.drawable.standout_border_dark_focused, background(win));
        // The first service is closed before a second one is started with the other theme.
        mController.get().closeAll();

        prefs().edit().putInt("LC_theme", 4).commit(); // themes 4+: no focus indicator
        win = start(WinMan.class).getWindow(0);
        win.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(R.drawable.standout_border, background(win));
    }

    @Test
    public void dragMovesWindowInsideScreenAndBoundsAreKept() {
        WinMan w = start(WinMan.class);
        StandOutUIWindow win = w.getWindow(0);
        // p is the window's own params object, so the drags below change it in place.
        StandOutLayoutParams p = win.getLayoutParams();
        // Moving the finger from (1, 1) to (31, 41) shifts the window from (0, 0) to (30, 40).
        drag(win.findViewById(R.id.titlebar), 30, 40);
        assertEquals(30, p.x);
        assertEquals(40, p.y);
        // A shift of 5000 to the right stops the window at screen width minus its width, and 5000
        // up stops it at y = 0.
        drag(win.findViewById(R.id.titlebar), 5000, -5000);
        int screenW = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenW - p.width, p.x);
        assertEquals(0, p.y);
        // Destroying persists the bounds, and getParams(0, null) must read back the same x and
        // width; the field is cleared so tearDown does not close the service again.
        mController.destroy();
        mController = null;
        StandOutLayoutParams back = w.getParams(0, null);
        assertEquals(p.x, back.x);
        assertEquals(p.width, back.width);
    }

    @Test
    public void filterHonoursClearPointAndRestore() throws Exception {
        WinMan w = start(WinMan.class);
        StandOutUIWindow win = w.getWindow(0);
        writeLogcat("I Flt: " + mark + " one", "I Flt: " + mark + " two");
        waitFor(() -> shows(w, mark + " two"));
        // After confirming the clear, the list is empty, but the cleared lines stay available to
        // restore.
        settings(win, "clear log list", null);
        tap(win, R.id.button_positive);
        assertEquals(0, shown(w).size());
        writeLogcat("I Flt: " + mark + " three");
        waitFor(() -> shows(w, mark + " three"));
        tap(win, R.id.bar_btn2);
        ((TextView) win.findViewById(R.id.textbox)).setText(mark);
        // Only "three" has arrived since the clear, so a filter on the marker shows just that one
        // line.
        assertEquals(1, shown(w).size());
        tap(win, R.id.bar_btn2);
        settings(win, "restore log list", null);
        tap(win, R.id.button_positive);
        // Restoring brings back the cleared "one" and "two" next to "three".
        assertEquals(3, shown(w).size());
    }

    // --- helpers

    private WinMan start(Class<? extends WinMan> cls) {
        // The show intent opens window 0, and the idle lets it attach before the test reads it.
        mController = Robolectric.buildService(cls, StandOutWindow.getShowIntent(app, cls, 0, 0)).create().startCommand(0, 1);
        idle(100);
        return mController.get();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("LC_preferences", 0);
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent persistentIntent() {
        // NOTIFICATION_ID is the service's persistent notification; its content intent shows what
        // a tap on it would send.
        return shadowOf(shadowOf(nm()).getNotification(StandOutWindow.NOTIFICATION_ID).contentIntent).getSavedIntent();
    }

    private static int background(StandOutUIWindow win) {
        // getCreatedFromResId gives the drawable resource the content view's background was loaded
        // from.
        return shadowOf(win.findViewById(R.id.content).getBackground()).getCreatedFromResId();
    }

    private static List<String> shown(WinMan w) {
        // The items are read from the adapter, so this is what the list holds, whether laid out or
        // not.
        ListView lv = w.getWindow(0).findViewById(R.id.lcman_list);
        List<String> lines = new ArrayList<>();
        for (LcMan_ListItem item : ((LcMan_ListAdapter) lv.getAdapter()).getList())
            lines.add(item.getText());
        return lines;
    }

    /** The live threads running LcMan's logcat reader. */
    private static List<Thread> readers() {
        List<Thread> found = new ArrayList<>();
        // A snapshot of all live threads; a thread counts as a reader when its stack has a run
        // method of a class nested in LcMan.
        Thread.getAllStackTraces().forEach((t, frames) -> {
            if (Arrays.stream(frames).anyMatch(f -> f.getClassName().startsWith(LcMan.class.getName() + "$")
                    && f.getMethodName().equals("run")))
                found.add(t);
        });
        return found;
    }

    private static boolean shows(WinMan w, String text) {
        return shown(w).stream().anyMatch(l -> l.contains(text));
    }

    private static void tap(View root, int id) {
        StartApp.tap(root.findViewById(id));
    }

    /**
     * The events carry zero times and start at (1, 1), so dx and dy are the distances moved.
     */
    private static void drag(View v, float dx, float dy) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1 + dx, 1 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1 + dx, 1 + dy, 0));
    }

    /** Opens the settings panel and taps its item; then checks the radio button of choice, if any. */
    private static void settings(View win, String item, String choice) {
        // bar_btn3 opens the settings panel, and the item is looked up only after it opens.
        tap(win, R.id.bar_btn3);
        StartApp.tap(find(win, item));
        if (choice != null)
            ((RadioButton) find(win, choice)).setChecked(true);
    }

    /**
     * A depth-first search for the first view whose text equals text exactly; it returns null if
     * there is none, and the caller's tap then fails.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
