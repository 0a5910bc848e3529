package scd.lcexpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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

/**
 * The start: Robolectric hosts the app. Writes a few entries into the stand-in logcat's buffer,
 * launches ActivityMain, accepts the EULA through its dialog, waits for the logcat screen to show
 * the lines, prints them and writes the screen to target/screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @After
    public void tearDown() {
        LibLog.stopLogcat();
    }

    /** Appends threadtime entries ("L TAG: message") to the stand-in's main buffer. */
    static void writeLogcat(String... entries) throws Exception {
        File dir = new File(System.getenv("LOGCAT_DIR"));
        dir.mkdirs();
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter w = new FileWriter(new File(dir, "main"), true)) {
            for (String e : entries)
                w.write(time + "  1234  1234 " + e + "\n");
        }
    }

    /** Runs the main looper until the logcat screen's list shows a line holding text, for up to 15 s. */
    static List<String> waitForLines(ActivityMain activity, String text) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView rv = activity.mLogFragment == null || activity.mLogFragment.getView() == null ? null
                    : activity.mLogFragment.getView().findViewById(R.id.recyclerView);
            if (rv != null && rv.getAdapter() != null) {
                List<String> lines = ((FragmentLogcat_RecyclerAdapter) rv.getAdapter()).getList();
                if (lines.stream().anyMatch(l -> l.contains(text)))
                    return lines;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with " + text + " shown");
    }

    /** Clicks the positive button of the EULA dialog, as a user accepts it. */
    static void acceptEula() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog eula = ShadowDialog.getLatestDialog();
        assertNotNull("EULA dialog shown on first start", eula);
        ((AlertDialog) eula).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        writeLogcat("I StartApp: the app started", "W StartApp: a warning line", "E StartApp: an error line");
        try (ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup()) {
            ActivityMain activity = c.get();
            acceptEula();
            List<String> lines = waitForLines(activity, "an error line");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            for (String line : lines)
                System.out.println(line);

            assertTrue(activity.mCurFragment instanceof FragmentLogcat);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
            assertTrue(activity.findViewById(R.id.fam).getVisibility() == View.VISIBLE
                    || activity.getBottomBar().getVisibility() == View.VISIBLE);

            View root = activity.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream os = new FileOutputStream("target/screen.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screen written to target/screen.png");
        }
    }
}
