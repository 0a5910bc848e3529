/*
 * Covers the saved-logs screens and the dmesg screen reached from ActivityMain's drawer. Tests put
 * files into LibLog.getLogDir() and open the list with openFromDrawer. They then check the adapter
 * items, the viewer's lines and icons, the share intent with its content URI, and back navigation
 * from viewer to list to logcat. The dmesg test runs the same command on the host and compares its
 * output with the screen.
 */
package scd.lcexpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static scd.lcexpro.StartApp.idle;
import static scd.lcexpro.StartApp.tap;
import static scd.lcexpro.StartApp.waitFor;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

/** Saved logs (drawer "Saved": list, viewer, share, back) and dmesg (drawer "dmesg"). */
@RunWith(RobolectricTestRunner.class)
public class SavedLogsDmesgTest {

    @After
    public void tearDown() {
        LibLog.stopLogcat();
    }

    /** Picks a drawer entry; returns the new screen's list. */
    static RecyclerView openFromDrawer(ActivityMain a, int navId) {
        // The new fragment's view is searched for recyclerView, so this only works for screens
        // whose layout has that id.
        ActivityMainTest.drawer(a, navId);
        return a.mCurFragment.getView().findViewById(R.id.recyclerView);
    }

    static int iconOf(RecyclerView rv, int row) {
        ImageView iv = rv.getChildAt(row).findViewById(R.id.iv_item);
        // Icons are compared by the resource id Robolectric recorded when the drawable was
        // created.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void savedLogIsListedOpenedSharedAndBackReturns() throws Exception {
        // as on a phone, Documents lies in the external storage dir (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File dir = new File(LibLog.getLogDir());
        File old = new File(dir, "Log_old.txt");
        Files.writeString(old.toPath(), "I/Old: x\n");
        // The older modification time puts Log_new.txt first, because the list is expected to show
        // the newest file at index 0.
        old.setLastModified(System.currentTimeMillis() - 60000);
        File log = new File(dir, "Log_new.txt");
        // The viewer drops the blank lines and keeps the header, giving three entries. Row 1 is an
        // info line and row 2 an error line.
        String text = "---- start ----\n\n06-01 10:00:00.000  1  2 I Tag: hello\n\n06-01 10:00:00.001  1  2 E Tag: failed\n\n";
        Files.writeString(log.toPath(), text);
        try (ActivityController<ActivityMain> c = ActivityMainTest.launch(null)) {
            ActivityMain a = c.get();
            RecyclerView rv = openFromDrawer(a, R.id.nav_saved);
            assertEquals("Saved logs", a.getSupportActionBar().getTitle());
            FragmentPerApp_RecyclerAdapter files = (FragmentPerApp_RecyclerAdapter) rv.getAdapter();
            assertEquals(2, files.getItemCount());
            FragmentPerApp_RecyclerItem first = (FragmentPerApp_RecyclerItem) files.getItem(0);
            assertEquals("Log_new.txt", first.getText());
            // The description is the file size formatted for display.
            assertEquals(Formatter.formatFileSize(a, log.length()), first.getDesc());

            tap(rv.getChildAt(0));
            idle(300);
            assertTrue(a.mCurFragment instanceof FragmentSavedLog);
            assertEquals("Log_new.txt", a.getSupportActionBar().getTitle());
            rv = a.mCurFragment.getView().findViewById(R.id.recyclerView);
            assertEquals(List.of("---- start ----", "06-01 10:00:00.000  1  2 I Tag: hello",
                    "06-01 10:00:00.001  1  2 E Tag: failed"), ((FragmentLogcat_RecyclerAdapter) rv.getAdapter()).getList());
            assertEquals(R.drawable.ic_log_info, iconOf(rv, 1));
            assertEquals(R.drawable.ic_log_error, iconOf(rv, 2));

            Toolbar toolbar = a.findViewById(R.id.toolbar);
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.saved_log_share, 0));
            // Sharing starts a chooser, and the ACTION_SEND intent is carried inside it as
            // EXTRA_INTENT.
            Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The file is exposed under the scd.lcexpro.provider authority on the logs path, and
            // querying that URI reports a size equal to the file's length.
            assertEquals("content://scd.lcexpro.provider/logs/Log_new.txt", uri.toString());
            // the provider serves that URI from the file
            try (Cursor cur = a.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cur.moveToFirst());
                assertEquals(log.length(), cur.getLong(cur.getColumnIndex(OpenableColumns.SIZE)));
            }

            // Back from the viewer returns to the list with its title, and back again returns to
            // logcat.
            a.onBackPressed();
            idle(300);
            assertTrue(a.mCurFragment instanceof FragmentSavedList);
            assertEquals("Saved logs", a.getSupportActionBar().getTitle());
            a.onBackPressed();
            idle(300);
            assertTrue(a.mCurFragment instanceof FragmentLogcat);
        }
    }

    @Test
    public void logDirWithoutTxtFilesGivesEmptyList() throws Exception {
        File dir = new File(LibLog.getLogDir());
        // Empties the log directory. A file that does not end in .txt must not be listed.
        for (File f : dir.listFiles())
            f.delete();
        Files.writeString(new File(dir, "notes.dat").toPath(), "not a log\n");
        try (ActivityController<ActivityMain> c = ActivityMainTest.launch(null)) {
            assertEquals(0, openFromDrawer(c.get(), R.id.nav_saved).getAdapter().getItemCount());
        }
    }

    @Test
    public void dmesgListsKernelLines() throws Exception {
        // What this machine gives, the way the app asks: through su if it answers as root, else plainly
        Process p = new ProcessBuilder("sh", "-c", "echo id | su | grep -q uid=0 && echo dmesg | su || dmesg").start();
        List<String> printed = new String(p.getInputStream().readAllBytes()).lines().toList();
        try (ActivityController<ActivityMain> c = ActivityMainTest.launch(null)) {
            ActivityMain a = c.get();
            RecyclerView rv = openFromDrawer(a, R.id.nav_dmesg);
            assertEquals("dmesg", a.getSupportActionBar().getTitle());
            List<String> shown = ((FragmentLogcat_RecyclerAdapter) rv.getAdapter()).getList();
            // Waits until at least as many lines as the host run printed. A set containment check
            // allows for kernel lines added between the two runs.
            waitFor(() -> shown.size() >= printed.size());
            idle(300);
            assertEquals(View.GONE, a.mCurFragment.getView().findViewById(R.id.progressBar).getVisibility());
            assertEquals(printed.isEmpty(), shown.isEmpty());
            assertTrue(new HashSet<>(shown).containsAll(printed));
        }
    }
}
