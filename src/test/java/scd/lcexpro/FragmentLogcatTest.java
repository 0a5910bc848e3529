/*
 * Runs the logcat screen end to end. writeLogcat puts lines into the buffer file MAIN, which the
 * app's logcat reads, and each test then polls with waitFor until the adapter list reflects them.
 * Settings changes are tested by setting one of FragmentLogcat's static PENDING_* flags and then
 * passing through another fragment with backToLogcat, so the logcat screen applies the change on
 * its return. MAIN is emptied before and after every test. The activity is closed only after
 * LibLog's reader has connected.
 */
package scd.lcexpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static scd.lcexpro.ActivityMainTest.prefs;
import static scd.lcexpro.StartApp.MAIN;
import static scd.lcexpro.StartApp.idle;
import static scd.lcexpro.StartApp.tap;
import static scd.lcexpro.StartApp.waitFor;
import static scd.lcexpro.StartApp.writeLogcat;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The live logcat screen, run through ActivityMain with the stand-in logcat. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLogcatTest {

    /**
     * Set by start; tearDown closes it only when the test launched the activity.
     */
    ActivityController<ActivityMain> mController;
    ActivityMain mActivity;

    @Before
    public void emptyBuffer() throws Exception {
        // Creates the buffer's folder and truncates MAIN, so each test sees only the lines it
        // writes.
        MAIN.getParentFile().mkdirs();
        Files.write(MAIN.toPath(), new byte[0]);
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            // the capture thread has started logcat: nothing of this test starts it later
            waitFor(LibLog::isLogcatReaderConnected);
            mController.close();
        }
        LibLog.stopLogcat();
        // Truncates MAIN again so lines and recordings from this test do not reach the next one.
        emptyBuffer();
    }

    void start(Intent intent) {
        mController = ActivityMainTest.launch(intent);
        mActivity = mController.get();
    }

    // LibLog matches new lines against a filter copy it refreshes every 100 ms
    static void settle() throws Exception {
        // Three rounds of 100 ms of looper time plus 100 ms of real time, so a refresh of the
        // filter copy has happened on both clocks before the next lines arrive.
        for (int i = 0; i < 3; i++) {
            idle(100);
            Thread.sleep(100);
        }
    }

    List<String> shown() {
        RecyclerView rv = mActivity.mLogFragment.getView().findViewById(R.id.recyclerView);
        // The adapter's list holds the lines currently shown after filtering and trimming, which
        // is what the assertions compare.
        return ((FragmentLogcat_RecyclerAdapter) rv.getAdapter()).getList();
    }

    boolean shows(String text) {
        return shown().stream().anyMatch(l -> l.contains(text));
    }

    void click(int id) {
        mActivity.findViewById(id).performClick();
        // The 350 ms lets the work and animations that a FAB click posts run before checking.
        idle(350);
    }

    // a new Snackbar waits until the one before it has gone
    void snackbarTells(String text) throws Exception {
        // Searches the whole coordinator for any snackbar_text view and polls, because a queued
        // Snackbar only appears after the previous one has gone.
        waitFor(() -> {
            List<View> found = new ArrayList<>();
            collect(mActivity.findViewById(R.id.coordinator), found);
            return found.stream().anyMatch(v -> ((TextView) v).getText().toString().contains(text));
        });
    }

    static void collect(View v, List<View> found) {
        // Depth-first walk that collects every view carrying the snackbar_text id, including
        // nested ones.
        if (v.getId() == R.id.snackbar_text)
            found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), found);
    }

    static int resOf(Drawable d) {
        // Robolectric records the resource id a drawable was created from, so icons are compared
        // by resource id.
        return shadowOf(d).getCreatedFromResId();
    }

    int fabIcon(int id) {
        LayerDrawable bg = (LayerDrawable) mActivity.findViewById(id).getBackground();
        // The FAB background is a LayerDrawable whose top layer, at index count minus 1, is the
        // icon.
        return resOf(bg.getDrawable(bg.getNumberOfLayers() - 1));
    }

    void backToLogcat(String via) {
        // Showing another fragment and then logcat again runs the logcat screen's return path,
        // where pending request flags are applied.
        mActivity.setFragment(via);
        idle(300);
        mActivity.setLogcat();
        idle(300);
    }

    @Test
    public void liveLinesWithLevelIcons() throws Exception {
        // Forces LibLog's private isBulkLoading flag on and clears BULK_LOADING_ENDED, so the
        // screen starts in its loading state with the progress bar visible. The test then waits
        // until the live line is shown and the bar is gone.
        Field bulk = LibLog.class.getDeclaredField("isBulkLoading");
        bulk.setAccessible(true);
        bulk.set(null, true);
        FragmentLogcat.BULK_LOADING_ENDED = false;
        writeLogcat("I Live: an info line");
        start(null);
        View progress = mActivity.mLogFragment.getView().findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        writeLogcat("E Live: an error line");
        waitFor(() -> shows("an error line") && progress.getVisibility() == View.GONE);
        assertEquals("Logcat", mActivity.getSupportActionBar().getTitle());
        RecyclerView rv = mActivity.mLogFragment.getView().findViewById(R.id.recyclerView);
        idle(100);
        // Each visible row that contains " E " must carry the error icon, and every other row the
        // info icon.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.tv_item)).getText().toString();
            int icon = resOf(((ImageView) row.findViewById(R.id.iv_item)).getDrawable());
            assertEquals(text, text.contains(" E ") ? R.drawable.ic_log_error : R.drawable.ic_log_info, icon);
        }
        // Only the two written lines are on screen.
        assertEquals(2, rv.getChildCount());
    }

    @Test
    public void searchBoxFiltersAndClears() throws Exception {
        writeLogcat("I Search: Apple pie", "I Search: banana split");
        start(null);
        waitFor(() -> shown().size() == 2);
        mActivity.getSearchboxEditText().setText("banana");
        // The second text arrives while the list may still be rebuilding for the first. Only the
        // last text may win, and matching ignores case by default, so "APPLE" keeps "Apple pie".
        mActivity.getSearchboxEditText().setText("APPLE");   // typed on while the list is rebuilt
        waitFor(() -> shown().size() == 1 && shows("Apple pie"));
        // The search text is stored under lcex_tboxfilter.
        assertEquals("APPLE", prefs().getString("lcex_tboxfilter", null));
        // Waits until the live filter copy holds "APPLE", so the next lines are filtered with it:
        // "apple tart" passes and "cherry" is dropped.
        settle();
        writeLogcat("I Search: apple tart", "I Search: cherry");
        waitFor(() -> shows("apple tart"));
        assertFalse(shows("cherry"));
        mActivity.getSearchboxClearButton().performClick();
        // Clearing brings back all four lines and stores an empty string.
        waitFor(() -> shown().size() == 4);
        assertEquals("", prefs().getString("lcex_tboxfilter", null));
        // the text survives a restart
        mActivity.getSearchboxEditText().setText("banana");
        // The exit menu finishes the activity. A fresh start must restore "banana" into the box
        // and filter by it again.
        shadowOf(mActivity).clickMenuItem(R.id.menu_logcat_exit);
        assertTrue(mActivity.isFinishing());
        mController.close();
        start(null);
        assertEquals("banana", mActivity.getSearchboxEditText().getText().toString());
        waitFor(() -> shown().size() == 1 && shows("banana split"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        writeLogcat("I Pause: before pause");
        start(null);
        waitFor(() -> shows("before pause"));
        click(R.id.fab_1);
        ImageView barIcon = (ImageView) ((ViewGroup) mActivity.getBottomBar().getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.ic_media_play, fabIcon(R.id.fab_1));
        assertEquals(R.drawable.ic_media_play, resOf(barIcon.getDrawable()));
        writeLogcat("I Pause: while paused");
        // Two settle rounds give the reader ample time, so a missing line means the screen is
        // paused and not merely slow.
        settle();
        settle();
        assertFalse(shows("while paused"));
        click(R.id.fab_1);
        // After resuming, the held line is shown once the click's idle has run, and both pause
        // icons switch back.
        assertTrue(shows("while paused"));
        assertEquals(R.drawable.ic_media_pause, fabIcon(R.id.fab_1));
        assertEquals(R.drawable.ic_media_pause, resOf(barIcon.getDrawable()));
    }

    @Test
    public void recordToFileAndHandOffToService() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(null);
        click(R.id.fab_2);
        assertTrue(LibLog.isLogcatRecorderConnected());
        String file = LibLog.getRecLogcatFile();
        // The recording file name is Log_ followed by digits, underscores or hyphens, then .txt.
        assertTrue(file, new File(file).getName().matches("Log_[0-9_-]+\\.txt"));
        snackbarTells(file);
        assertEquals(R.drawable.ic_btn_record_red, fabIcon(R.id.fab_2));
        writeLogcat("W Rec: recorded line");
        waitFor(() -> shows("recorded line"));
        // leaving the app with the recorder on hands it to LcexService
        mController.pause();
        assertEquals(LcexService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        mController.resume();
        click(R.id.fab_2);
        assertFalse(LibLog.isLogcatRecorderConnected());
        // The stop message names the file followed by " (1 ", which matches the single line
        // written while recording.
        snackbarTells(file + " (1 ");
        assertEquals(R.drawable.ic_media_record_mod, fabIcon(R.id.fab_2));
        // The recorded line must be in the file on disk.
        assertTrue(new String(Files.readAllBytes(new File(file).toPath())).contains("W Rec: recorded line"));
    }

    @Test
    public void recAndStopIntentsOnFreshStart() throws Exception {
        writeLogcat("I Rec: alpha", "I Rec: beta");
        // A fresh start with ACTION_REC and EXTRA_FILTER "beta" puts "beta" in the search box and
        // records at once. Of the two buffered lines only one matches, so the count reaches 1 and
        // "alpha" stays out of the file.
        start(new Intent("scd.lcexpro.ACTION_REC").putExtra("scd.lcexpro.EXTRA_FILTER", "beta"));
        assertTrue(LibLog.isLogcatRecorderConnected());
        assertEquals("beta", mActivity.getSearchboxEditText().getText().toString());
        String file = LibLog.getRecLogcatFile();
        waitFor(() -> LibLog.getRecLogcatCount() == 1);
        mController.close();
        // A new launch with ACTION_STOP stops the recorder that the earlier activity left running.
        start(new Intent("scd.lcexpro.ACTION_STOP"));
        assertFalse(LibLog.isLogcatRecorderConnected());
        String text = new String(Files.readAllBytes(new File(file).toPath()));
        assertTrue(text.contains("Rec: beta"));
        assertFalse(text.contains("Rec: alpha"));
    }

    @Test
    public void clearOnceThenDeviceBufferTwice() throws Exception {
        writeLogcat("I Clear: first");
        start(null);
        waitFor(() -> shows("first"));
        // A single tap clears only the shown list; MAIN still holds its line.
        click(R.id.fab_4);
        assertTrue(shown().isEmpty());
        assertTrue(MAIN.length() > 0);
        writeLogcat("I Clear: second");
        waitFor(() -> shows("second"));
        // Two quick taps also clear the device buffer. That runs in the background, so emptying
        // MAIN is awaited rather than asserted at once.
        mActivity.findViewById(R.id.fab_4).performClick();
        mActivity.findViewById(R.id.fab_4).performClick();
        idle(350);
        assertTrue(shown().isEmpty());
        waitFor(() -> MAIN.length() == 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeClearFab() throws Exception {
        writeLogcat("I Clear: landscape");
        start(null);
        waitFor(() -> shows("landscape"));
        // The landscape layout has its own clear FAB, with a different id.
        click(R.id.fab_4_land);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void saveShownLines() throws Exception {
        writeLogcat("I Save: keep one", "I Save: drop", "I Save: keep two");
        start(null);
        waitFor(() -> shown().size() == 3);
        mActivity.getSearchboxEditText().setText("keep");
        waitFor(() -> shown().size() == 2);
        click(R.id.fab_5);
        // Saving writes the currently shown, filtered lines to a single new Log_ file in the log
        // directory, in screen order.
        File[] files = new File(LibLog.getLogDir()).listFiles((d, n) -> n.matches("Log_[0-9_-]+\\.txt"));
        assertEquals(1, files.length);
        snackbarTells(files[0].getPath());
        List<String> saved = Files.readAllLines(files[0].toPath());
        assertEquals(shown(), saved);
    }

    @Test
    public void settingsChangeReloadsOnReturn() throws Exception {
        writeLogcat("I Settings: info", "E Settings: error");
        start(null);
        waitFor(() -> shown().size() == 2);
        click(R.id.fab_3);
        FragmentSettings fs = (FragmentSettings) mActivity.mCurFragment;
        // Index 4 of the priority list stores "Error". Going back consumes PENDING_RELOAD_REQUEST
        // and reloads with only the error line.
        fs.onDisplayPreferenceDialog(fs.findPreference("Priority level"));
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        lv.performItemClick(lv.getAdapter().getView(4, null, lv), 4, 4);
        assertEquals("Error", prefs().getString("Priority level", null));
        mActivity.onBackPressed();
        idle(300);
        assertFalse(FragmentLogcat.PENDING_RELOAD_REQUEST);
        waitFor(() -> shows("E Settings: error"));
        // The extra idle lets any stray line appear before the count is checked.
        idle(500);
        assertEquals(1, shown().size());
    }

    @Test
    public void perAppTapFiltersByPackage() throws Exception {
        // Installs a package in Robolectric's package manager, so the per-app list has an entry
        // tagged com.example.demo.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.demo";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = "/data/app/demo.apk";
        pi.applicationInfo.nonLocalizedLabel = "Demo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        writeLogcat("I PerApp: from com.example.demo", "I PerApp: from elsewhere");
        start(null);
        waitFor(() -> shown().size() == 2);
        shadowOf(mActivity).clickMenuItem(R.id.menu_logcat_perapp);
        idle(300);
        FragmentPerApp pa = (FragmentPerApp) mActivity.mCurFragment;
        RecyclerView rv = pa.getView().findViewById(R.id.recyclerView);
        FragmentPerApp_RecyclerAdapter ad = (FragmentPerApp_RecyclerAdapter) rv.getAdapter();
        View progress = pa.getView().findViewById(R.id.progressBar);
        waitFor(() -> ad.getItemCount() > 0 && rv.getChildCount() > 0);
        int pos = 0;
        // Finds the demo package's position in the adapter. getChildAt(pos) below assumes the list
        // is scrolled to the top, so that child index equals adapter position.
        while (!"com.example.demo".equals(((FragmentPerApp_RecyclerItem) ad.getItem(pos)).getTag()))
            pos++;
        // Tapping the app returns to logcat with the package name as the search filter, leaving
        // only the matching line.
        tap(rv.getChildAt(pos));
        idle(300);
        assertTrue(mActivity.mCurFragment instanceof FragmentLogcat);
        assertEquals("com.example.demo", mActivity.getSearchboxEditText().getText().toString());
        waitFor(() -> shown().size() == 1 && shows("from com.example.demo"));
        // a loader that gets on after the app list was left adds no entry and ends
        int count = ad.getItemCount();
        // A load started after leaving the app list must add no entries and must leave its
        // progress bar hidden.
        pa.loadAppList();
        Thread.sleep(1000);
        idle(100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(count, ad.getItemCount());
    }

    // The rules the screen rests on

    @Test
    public void argsFromEachSetting() {
        SharedPreferences p = prefs();
        // With no settings the default is: main buffer, threadtime format and every level, "*:V".
        assertEquals("-b main -v threadtime *:V", FragmentLogcat.buildLogcatArgs(p));
        // Worked example: Warning maps to W, and the tag list " ActivityManager, MyTag " is
        // trimmed and split on commas. Each tag gets ":W", then "*:S" silences everything else.
        p.edit().putString("Priority level", "Warning").putString("Logcat buffer", "all")
                .putString("Logcat format", "brief").putString("Filter by tag", " ActivityManager, MyTag ").commit();
        assertEquals("-b all -v brief ActivityManager:W MyTag:W *:S", FragmentLogcat.buildLogcatArgs(p));
        // The tag value "none" falls back to "*:W". "Last hour" inserts "-T" at index 4, after "-b
        // all -v brief", followed by the epoch seconds of now minus 3600 with a ".000" fraction.
        // The check allows 2 seconds of drift.
        p.edit().putString("Filter by tag", "none").putString("Occurrence time", "Last hour").commit();
        String[] args = FragmentLogcat.buildLogcatArgs(p).split(" ");
        assertEquals("-T", args[4]);
        assertEquals(System.currentTimeMillis() / 1000 - 3600, Double.parseDouble(args[5]), 2);
        assertTrue(args[5].endsWith(".000"));
        assertEquals("*:W", args[6]);
        p.edit().putString("Occurrence time", "Last 10 minutes").commit();
        args = FragmentLogcat.buildLogcatArgs(p).split(" ");
        // "Last 10 minutes" moves the start back by 600 seconds instead of 3600.
        assertEquals(System.currentTimeMillis() / 1000 - 600, Double.parseDouble(args[5]), 2);
    }

    @Test
    public void recordingSplitsIntoParts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(null);
        // The split size of 1000 lines is applied on the return to logcat, before recording
        // starts, through PENDING_FILESPLIT_REQUEST.
        prefs().edit().putString("Split output", "1000").commit();
        FragmentLogcat.PENDING_FILESPLIT_REQUEST = true;
        backToLogcat("info");
        click(R.id.fab_2);
        String file = LibLog.getRecLogcatFile();
        String[] lines = new String[1500];
        for (int i = 0; i < lines.length; i++)
            lines[i] = "I Split: line " + i;
        writeLogcat(lines);
        waitFor(() -> LibLog.getRecLogcatCount() == 1500);
        click(R.id.fab_2);
        // From 1500 lines, the first 1000 stay in the first file and 500 go to a file with
        // "_Part2" before ".txt". Afterwards getRecLogcatFile names that part. Only "Split: line"
        // lines are counted, so any other text in the files does not matter.
        String part2 = file.replace(".txt", "_Part2.txt");
        assertEquals(part2, LibLog.getRecLogcatFile());
        assertEquals(1000, Files.readAllLines(new File(file).toPath()).stream().filter(l -> l.contains("Split: line")).count());
        assertEquals(500, Files.readAllLines(new File(part2).toPath()).stream().filter(l -> l.contains("Split: line")).count());
    }

    @Test
    public void bufferSizeTrimsOldestLines() throws Exception {
        String[] lines = new String[1200];
        for (int i = 0; i < lines.length; i++)
            lines[i] = "I Buf: n" + i;
        writeLogcat(lines);
        start(null);
        waitFor(() -> shown().size() == 1200);
        // Lowering the size to 1000 drops the oldest 200 lines on return, so n200 comes first. Two
        // new lines then push the first shown line to n202.
        prefs().edit().putString("Buffer size", "1000").commit();
        FragmentLogcat.PENDING_BUFFERSIZE_REQUEST = true;
        backToLogcat("info");
        assertEquals(1000, shown().size());
        assertTrue(shown().get(0).endsWith("Buf: n200"));
        writeLogcat("I Buf: n1200", "I Buf: n1201");
        waitFor(() -> shows("Buf: n1201"));
        assertEquals(1000, shown().size());
        assertTrue(shown().get(0).endsWith("Buf: n202"));
    }

    @Test
    public void caseOptionAppliesToKeptAndNewLines() throws Exception {
        writeLogcat("I Case: Apple", "I Case: apple");
        start(null);
        waitFor(() -> shown().size() == 2);
        // With case sensitive search and the stored text "apple", only the lowercase line survives
        // the rebuild. After settle, "apple2" passes and "APPLE" is rejected.
        prefs().edit().putString("Search box", "case sensitive").putString("lcex_tboxfilter", "apple").commit();
        FragmentLogcat.PENDING_TBOXFILTER_REQUEST = true;
        backToLogcat("info");
        waitFor(() -> shown().size() == 1 && shown().get(0).endsWith("apple"));
        settle();
        writeLogcat("I Case: APPLE", "I Case: apple2");
        waitFor(() -> shows("apple2"));
        assertFalse(shows("APPLE"));
    }

    @Test
    public void pendingRequestsApplyOnce() throws Exception {
        String[] lines = new String[100];
        for (int i = 0; i < lines.length; i++)
            lines[i] = "I Once: n" + i;
        writeLogcat(lines);
        start(null);
        waitFor(() -> shown().size() == 100);
        // All three flags must be consumed in a single return. The wakelock is then held, and
        // manual scrolling leaves the view short of the last of the 100 lines.
        prefs().edit().putString("Wakelock", "enabled").putString("Scrolling", "manual").commit();
        FragmentLogcat.PENDING_RELOAD_REQUEST = true;
        FragmentLogcat.PENDING_WAKELOCK_REQUEST = true;
        FragmentLogcat.PENDING_SCROLLING_REQUEST = true;
        backToLogcat("info");
        assertFalse(FragmentLogcat.PENDING_RELOAD_REQUEST || FragmentLogcat.PENDING_WAKELOCK_REQUEST
                || FragmentLogcat.PENDING_SCROLLING_REQUEST);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // the reload cleared the list and logcat dumped the buffer again
        waitFor(() -> shown().size() == 100);
        idle(300);
        RecyclerView rv = mActivity.mLogFragment.getView().findViewById(R.id.recyclerView);
        int last = ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition();
        assertTrue(last < 99);
        // a second return reloads nothing: with the buffer emptied a reload would empty the list
        Files.write(MAIN.toPath(), new byte[0]);
        backToLogcat("info");
        settle();
        assertEquals(100, shown().size());
    }
}
