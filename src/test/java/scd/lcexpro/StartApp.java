/*
 * Drives the app end to end under Robolectric and holds the helpers the other tests import. idle
 * runs queued main-looper work for a span of looper time. waitFor and waitForLines alternate that
 * with real sleeps, so background threads get a chance to post their results. writeLogcat appends
 * formatted entries to the buffer file the app reads. The start test writes three entries, sets up
 * ActivityMain, accepts the EULA, waits until the logcat list holds the last entry, checks the
 * toolbar and action controls, and renders the decor view to a PNG. tearDown calls
 * LibLog.stopLogcat after every test.
 */
package scd.lcexpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The start: Robolectric hosts the app. Writes a few entries into the stand-in logcat's buffer,
 * launches ActivityMain, accepts the EULA through its dialog, waits for the logcat screen to show
 * the lines, prints them and writes the screen to target/screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * If LOGCAT_DIR is unset, getenv returns null, and File with a null parent resolves "main"
     * against the working directory.
     */
    public static final File MAIN = new File(System.getenv("LOGCAT_DIR"), "main");

    @After
    public void tearDown() {
        LibLog.stopLogcat();
    }

    public static void idle(long ms) {
        // idleFor advances the paused main looper's clock by ms and runs every task due by then,
        // so idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for up to 10 s (background threads post to it). */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Each round runs 100 ms of looper time and then sleeps 100 ms of real time, for at most
        // 100 rounds. The assert re-checks the condition, so a timeout fails with an
        // AssertionError.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Appends threadtime entries ("L TAG: message") to the stand-in's main buffer. */
    public static void writeLogcat(String... entries) throws Exception {
        // The file is opened in append mode, so entries from earlier calls and runs stay in it.
        MAIN.getParentFile().mkdirs();
        // Every entry of one call shares this timestamp, formatted as month-day and millisecond
        // time like the leading field of a threadtime line.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter w = new FileWriter(MAIN, true)) {
            // "E StartApp: an error line" becomes the timestamp, two fixed numeric fields and the
            // entry, ending in a newline.
            for (String e : entries)
                w.write(time + "  1234  1234 " + e + "\n");
        }
    }

    /** Runs the main looper until the logcat screen's list shows a line holding text, for up to 15 s. */
    static List<String> waitForLines(ActivityMain activity, String text) throws Exception {
        for (int i = 0; i < 150; i++) {
            idle(100);
            // The fragment, or its view, may not exist yet, so each round looks the list up afresh
            // and treats a missing list or adapter as nothing shown.
            RecyclerView rv = activity.mLogFragment == null || activity.mLogFragment.getView() == null ? null
                    : activity.mLogFragment.getView().findViewById(R.id.recyclerView);
            if (rv != null && rv.getAdapter() != null) {
                // The whole list is returned as soon as any line contains text, so callers see
                // every line read up to that moment.
                List<String> lines = ((FragmentLogcat_RecyclerAdapter) rv.getAdapter()).getList();
                if (lines.stream().anyMatch(l -> l.contains(text)))
                    return lines;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with " + text + " shown");
    }

    /** The dialog on top, once the main looper has run; it must be showing. */
    public static AlertDialog shownDialog() {
        // Running due tasks first lets a dialog whose showing was posted reach the shadow before
        // it is read.
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("dialog shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Clicks the positive button of the EULA dialog (or the dialog on top), as a user accepts it. */
    public static void acceptEula() {
        // performClick runs the button's handler directly, without touch dispatch; the idle that
        // follows runs whatever the handler posted.
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** A finger lifted at the middle of the view, given to its window as a finger gives it. */
    public static void tap(View v) {
        idle(100); // lays out what the last action showed
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // For a view at window offset (0, 40) sized 40 by 250, the point is x = 20, y = 165.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sending both events through the root view lets the window's hit testing pick the target,
        // as with real input. The up event is stamped 50 ms after the down.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void start() throws Exception {
        // The entries are written before the activity exists, so they are already in the buffer
        // when its reader starts.
        writeLogcat("I StartApp: the app started", "W StartApp: a warning line", "E StartApp: an error line");
        try (ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup()) {
            ActivityMain activity = c.get();
            acceptEula();
            List<String> lines = waitForLines(activity, "an error line");
            // The extra 500 ms lets the list lay out its rows before the screen is drawn.
            idle(500);

            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            for (String line : lines)
                System.out.println(line);

            assertTrue(activity.mCurFragment instanceof FragmentLogcat);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
            // Either the floating action menu or the bottom bar must be visible.
            assertTrue(activity.findViewById(R.id.fam).getVisibility() == View.VISIBLE
                    || activity.getBottomBar().getVisibility() == View.VISIBLE);

            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; with native graphics mode, draw
            // renders real pixels into it.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // FileOutputStream throws if target does not exist under the working directory.
            try (FileOutputStream os = new FileOutputStream("target/screen.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screen written to target/screen.png");
        }
    }
}
