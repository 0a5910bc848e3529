/*
 * LibLog feeds batches of lines to a LogcatHandler on the main thread. addLines appends every line
 * to mFullList, and the lines LibLog marked as matching to mNewList; showNewLines moves those into
 * the adapter unless the screen is paused or a filter run is under way. Changing the search text
 * rebuilds the adapter list from mFullList through the adapter's filter, one run at a time. The
 * floating buttons and the bottom bar both route to applyBarAction, which pauses, records, opens
 * settings, clears or saves.
 */
package scd.lcexpro;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The live logcat screen. It runs logcat through LibLog with arguments built from the settings,
 * keeps every line in a full list and shows the matching ones. FragmentSettings and
 * FragmentPerApp do not touch it directly: they set the PENDING_* flags, which are applied once
 * when this fragment is shown again.
 */
public class FragmentLogcat extends Fragment {

    /**
     * Holds the search text across starts; the watcher writes it on every change of the search
     * box.
     */
    final private static String LCEX_PREF_TBOXFILTER = "lcex_tboxfilter";
    /**
     * 0 selects the floating button menu, any other value the bottom bar; 1 is used when nothing
     * is stored.
     */
    final private static String LCEX_PREF_UIMODE = "lcex_uimode";

    // Preference keys are the titles of fragment_settings
    final private static String LCEX_PREF_PRIORITY = "Priority level";
    final private static String LCEX_PREF_BUFFER = "Logcat buffer";
    final private static String LCEX_PREF_FORMAT = "Logcat format";
    final private static String LCEX_PREF_TIMEFILTER = "Occurrence time";
    final private static String LCEX_PREF_TAGFILTER = "Filter by tag";
    final private static String LCEX_PREF_TBOXOPTION = "Search box";
    final private static String LCEX_PREF_BUFFERSIZE = "Buffer size";
    final private static String LCEX_PREF_SCROLLING = "Scrolling";
    final private static String LCEX_PREF_FILESPLIT = "Split output";
    final private static String LCEX_PREF_WAKELOCK = "Wakelock";

    // Set elsewhere, applied and cleared in onHiddenChanged(false)
    public static boolean PENDING_RELOAD_REQUEST = false;
    public static boolean PENDING_TBOXFILTER_REQUEST = false;
    public static boolean PENDING_BUFFERSIZE_REQUEST = false;
    public static boolean PENDING_SCROLLING_REQUEST = false;
    public static boolean PENDING_FILESPLIT_REQUEST = false;
    public static boolean PENDING_WAKELOCK_REQUEST = false;

    /**
     * LibLog ends bulk loading (what=1) once per process, so the progress bar is shown only until
     * that has happened.
     */
    static boolean BULK_LOADING_ENDED = false;

    private FragmentLogcat_RecyclerAdapter mAdapter; // Initialized in initialize()
    private RecyclerView mRecyclerView;              // Initialized in initialize()
    private ProgressBar mProgress;                   // Initialized in initialize()
    private ActivityMain mParentActivity;
    private SharedPreferences mPrefs;
    private LogcatHandler mHandler;                  // Messages of an older handler are dropped
    private PowerManager.WakeLock mWakeLock;

    private final List<String> mFullList = new ArrayList<>();  // every line, up to mBufferSize
    private final List<String> mNewList = new ArrayList<>();   // matching lines not shown yet
    /**
     * Maximum line count for mFullList, mNewList and the adapter list, read from the Buffer size
     * setting.
     */
    private int mBufferSize;
    /**
     * When set, the list scrolls to its last line after each shown batch.
     */
    private boolean mAutoScroll;
    /**
     * Toggled by bar action 0; while set, matching lines collect in mNewList instead of being
     * shown.
     */
    private boolean mPaused = false;
    private boolean mFiltering = false;              // new lines wait while the adapter filters
    /**
     * Only the latest text typed during a filter run is kept; earlier texts are overwritten and
     * never applied.
     */
    private String mPendingFilter = null;

    private View mRootView;


    /**
     * Every edit saves the text and refilters. Setting the box text from code also fires it, which
     * initialize avoids by detaching the watcher first.
     */
    private final TextWatcher mTboxWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // commit writes synchronously, so the stored text is current before the filter runs.
            mPrefs.edit().putString(LCEX_PREF_TBOXFILTER, s.toString()).commit();
            applyTextFilter(s.toString());
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here rather than in onCreateView, because ActivityMain may call the recorder
        // methods of a restored fragment before its view exists.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_settings, false);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list, container, false);
        setHasOptionsMenu(true);
        mParentActivity = (ActivityMain) getActivity();
        initialize();
        return mRootView;
    }

    /**
     * Runs on every view creation. The adapter starts empty here, while mFullList and mNewList,
     * being fragment fields, keep any lines received before.
     */
    public void initialize() {
        initializeParent();

        mAdapter = new FragmentLogcat_RecyclerAdapter(getActivity(), new ArrayList<String>());

        mRecyclerView = mRootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setFocusable(false);
        mRecyclerView.setAdapter(mAdapter);

        // Visually add a scrollbar
        final RecyclerViewFastScroller fastScroller = mRootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        mProgress = mRootView.findViewById(R.id.progressBar);
        // Once the first bulk load has ended in this process, later views do not show the bar
        // again.
        mProgress.setVisibility(BULK_LOADING_ENDED ? View.GONE : View.VISIBLE);

        // Everything is read fresh here, so nothing is left pending.
        PENDING_RELOAD_REQUEST = false;
        PENDING_TBOXFILTER_REQUEST = false;
        PENDING_BUFFERSIZE_REQUEST = false;
        PENDING_SCROLLING_REQUEST = false;
        PENDING_FILESPLIT_REQUEST = false;
        PENDING_WAKELOCK_REQUEST = false;
        mBufferSize = getBufferSize();
        mAutoScroll = isAutoScroll();
        LibLog.setRecLogcatSplit(getFileSplit());
        LibLog.setLogcatCaseSensitive(isCaseSensitive());

        // The text is set before the watcher is added, so the stored value is not written back.
        String filter = mPrefs.getString(LCEX_PREF_TBOXFILTER, "");
        LibLog.setLogcatSubstringFilter(filter);
        final EditText tbox = mParentActivity.getSearchboxEditText();
        tbox.removeTextChangedListener(mTboxWatcher);
        tbox.setText(filter);
        tbox.addTextChangedListener(mTboxWatcher);
        // Clearing goes through setText, so the watcher stores the empty filter and rebuilds the
        // shown list.
        mParentActivity.getSearchboxClearButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tbox.setText("");
            }
        });

        // Recording may have gone on in LcexService while no activity was shown.
        setRecordIcon(LibLog.isLogcatRecorderConnected());

        // A logcat that is still running (recording in LcexService, theme restart) is kept.
        startLogcat(false);

        // ActivityMain only finds a restored fragment, so the intent actions are handled here.
        String action = mParentActivity.getIntent().getAction();
        // The recorder is not connected twice if it is already running.
        if ("scd.lcexpro.ACTION_REC".equals(action) && !LibLog.isLogcatRecorderConnected())
            connectLogcatRecorder(true);
        if ("scd.lcexpro.ACTION_STOP".equals(action))
            disconnectLogcatRecorder(true);
    }

    private void initializeParent() {
        mParentActivity.setTitle(getResources().getString(R.string.logcat_title));
        mParentActivity.expandToolbar();
        mParentActivity.showSearchbox();
        mParentActivity.allowToolbarScroll(true);
        if (mPrefs.getInt(LCEX_PREF_UIMODE, 1) == 0) {
            mParentActivity.showFabMenu();
            mParentActivity.hideBottomBar();
        } else {
            mParentActivity.collapseFabMenu();
            mParentActivity.hideFabMenu();
            mParentActivity.showBottomBar();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden)
            return;
        // Toolbar, search box and bar state are set again on every show, since other fragments
        // change them while this one is hidden.
        initializeParent();

        if (PENDING_RELOAD_REQUEST) {
            PENDING_RELOAD_REQUEST = false;
            // The old lines are dropped because the new logcat may use another buffer, format or
            // tag filter.
            clearList();
            startLogcat(true);
        }
        if (PENDING_BUFFERSIZE_REQUEST) {
            PENDING_BUFFERSIZE_REQUEST = false;
            // Trimmed before the search text below starts rebuilding the shown list
            mBufferSize = getBufferSize();
            trim(mFullList);
            // The shown list is trimmed too; otherwise it could stay longer than a smaller new
            // limit until the next batch.
            trim(mAdapter.getList());
            mAdapter.notifyDataSetChanged();
        }
        if (PENDING_TBOXFILTER_REQUEST) {
            PENDING_TBOXFILTER_REQUEST = false;
            // Set before the text below, so LibLog matches new lines with the new case rule.
            LibLog.setLogcatCaseSensitive(isCaseSensitive());
            // The watcher stores the text and rebuilds the shown list.
            mParentActivity.getSearchboxEditText().setText(mPrefs.getString(LCEX_PREF_TBOXFILTER, ""));
        }
        if (PENDING_SCROLLING_REQUEST) {
            PENDING_SCROLLING_REQUEST = false;
            mAutoScroll = isAutoScroll();
        }
        if (PENDING_FILESPLIT_REQUEST) {
            PENDING_FILESPLIT_REQUEST = false;
            LibLog.setRecLogcatSplit(getFileSplit());
        }
        if (PENDING_WAKELOCK_REQUEST) {
            PENDING_WAKELOCK_REQUEST = false;
            // Turning the setting off releases a lock that is currently held at once, not only on
            // the next pause.
            if (isWakelockEnabled())
                acquireWakelock();
            else
                clearWakelock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ActivityMain releases the wakelock on every pause.
        if (isWakelockEnabled())
            acquireWakelock();
    }


    // Builds the logcat arguments from the settings, e.g. "-b main -v threadtime *:V". LibLog
    // splits them on single spaces.
    static String buildLogcatArgs(SharedPreferences prefs) {
        // Only the first letter of the priority name is used, e.g. the default "Verbose" gives
        // "V".
        String level = prefs.getString(LCEX_PREF_PRIORITY, "Verbose").substring(0, 1);
        String args = "-b " + prefs.getString(LCEX_PREF_BUFFER, "main");
        args += " -v " + prefs.getString(LCEX_PREF_FORMAT, "threadtime");
        String time = prefs.getString(LCEX_PREF_TIMEFILTER, "All");
        // logcat's -T takes a start time in seconds since the epoch: with now = 1000000, "Last
        // hour" appends " -T 996400.000".
        long now = System.currentTimeMillis() / 1000;
        if (time.equals("Last hour"))
            args += " -T " + (now - 3600) + ".000";
        if (time.equals("Last 10 minutes"))
            args += " -T " + (now - 600) + ".000";
        String tags = prefs.getString(LCEX_PREF_TAGFILTER, "none");
        if (tags.equals("none")) {
            args += " *:" + level;
        } else {
            // Only the named tags at the chosen level, everything else silenced
            for (String tag : tags.split(",")) {
                tag = tag.trim();
                if (!tag.isEmpty())
                    args += " " + tag + ":" + level;
            }
            args += " *:S";
        }
        return args;
    }

    /**
     * With restart false, a logcat that is already running keeps its old arguments and only gets
     * the new handler.
     */
    private void startLogcat(final boolean restart) {
        // A new handler per start, so batches still queued from the old reader are dropped.
        final LogcatHandler handler = new LogcatHandler(this);
        mHandler = handler;
        final String args = buildLogcatArgs(mPrefs);
        // Checked here, before the thread stops logcat, because stopping closes the recorder and
        // the check would then report false.
        final boolean recording = restart && LibLog.isLogcatRecorderConnected();
        // LibLog waits for the su answer, so it runs off the main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // An already running logcat only takes new args when it is started again.
                if (restart)
                    LibLog.stopLogcat();
                // Stopping closed the recorder: the recording goes on in the next part file.
                if (recording)
                    LibLog.connectLogcatRecorder(false);
                LibLog.startLogcat(args, handler);
                LibLog.connectLogcatReader();
            }
        };
        thread.start();
    }

    /**
     * Clearing mHandler first makes LogcatHandler ignore any batches already queued.
     */
    public void stopAll() {
        mHandler = null;
        LibLog.stopLogcat();
        clearList();
    }


    // Applies LibLog's batches on the main thread
    private static class LogcatHandler extends Handler {

        private final WeakReference<FragmentLogcat> mFragment;

        LogcatHandler(final FragmentLogcat fragment) {
            super(Looper.getMainLooper());
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(final Message msg) {
            FragmentLogcat fragment = mFragment.get();
            // The weak reference lets a finished fragment be collected while LibLog still holds
            // the handler. A handler replaced by startLogcat or cleared by stopAll drops its
            // messages here.
            if (fragment == null || fragment.mHandler != this)
                return;

            // New lines
            if (msg.what == 0) {
                fragment.addLines((List<LibLog.Log>) msg.obj);
            }

            // Bulk loading ended
            if (msg.what == 1) {
                BULK_LOADING_ENDED = true;
                fragment.mProgress.setVisibility(View.GONE);
                fragment.scrollToEnd();
            }
        }
    }

    /**
     * Every line is kept in mFullList so a later search can find it, but only lines LibLog marked
     * as matching may become visible.
     */
    private void addLines(List<LibLog.Log> logs) {
        for (LibLog.Log log : logs) {
            mFullList.add(log.line);
            if (log.match)
                mNewList.add(log.line);
        }
        // Both lists are trimmed per batch, so neither grows past mBufferSize even while lines
        // wait during a pause.
        trim(mFullList);
        trim(mNewList);
        // While paused or filtering, the lines wait in mNewList.
        if (!mPaused && !mFiltering)
            showNewLines();
    }

    /**
     * Moves every waiting line into the adapter's own list and empties mNewList, so no line is
     * shown twice.
     */
    private void showNewLines() {
        List<String> list = mAdapter.getList();
        list.addAll(mNewList);
        mNewList.clear();
        trim(list);
        mAdapter.notifyDataSetChanged();
        if (mAutoScroll)
            scrollToEnd();
    }

    // Drops the oldest lines beyond the buffer size
    private void trim(List<String> list) {
        // With mBufferSize 10000 and 10050 lines, indexes 0 to 49 are removed, leaving the newest
        // 10000.
        if (list.size() > mBufferSize)
            list.subList(0, list.size() - mBufferSize).clear();
    }

    private void scrollToEnd() {
        if (mAdapter.getItemCount() > 0)
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Resets all three lists; the adapter receives a new empty list rather than having its current
     * one emptied.
     */
    private void clearList() {
        mFullList.clear();
        mNewList.clear();
        mAdapter.setList(new ArrayList<String>());
        mAdapter.notifyDataSetChanged();
    }

    // New lines are matched by LibLog; the lines already kept are filtered again by the adapter.
    private void applyTextFilter(String text) {
        LibLog.setLogcatSubstringFilter(text);
        // The adapter filters its current list in its own thread: one rebuild at a time, and the
        // text typed meanwhile is applied when it is done.
        if (mFiltering) {
            mPendingFilter = text;
            return;
        }
        mFiltering = true;
        // Waiting lines are dropped because they are also in mFullList and come back out of this
        // filter run.
        mNewList.clear();
        // A copy, so lines added to mFullList during the run do not change the list being
        // filtered; they wait in mNewList instead.
        mAdapter.setList(new ArrayList<>(mFullList));
        mAdapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                mFiltering = false;
                if (mPendingFilter != null) {
                    String next = mPendingFilter;
                    mPendingFilter = null;
                    // Restarts with the latest text instead of showing new lines matched against
                    // the old one.
                    applyTextFilter(next);
                    return;
                }
                if (!mPaused)
                    showNewLines();
            }
        });
    }


    /**
     * Each button has a portrait and a landscape id. An unknown id leaves index at -1, which
     * matches no case in applyBarAction, so nothing happens.
     */
    public void applyAction(int fabViewId, boolean alternate) {
        int index = -1;
        if (fabViewId == R.id.fab_1 || fabViewId == R.id.fab_1_land)
            index = 0;
        if (fabViewId == R.id.fab_2 || fabViewId == R.id.fab_2_land)
            index = 1;
        if (fabViewId == R.id.fab_3 || fabViewId == R.id.fab_3_land)
            index = 2;
        if (fabViewId == R.id.fab_4 || fabViewId == R.id.fab_4_land)
            index = 3;
        if (fabViewId == R.id.fab_5 || fabViewId == R.id.fab_5_land)
            index = 4;
        applyBarAction(index, alternate);
    }

    // Indexes follow the bottom bar: 0 pause, 1 record, 2 settings, 3 clear, 4 save
    public void applyBarAction(int index, boolean alternate) {
        switch (index) {
            case 0:
                mPaused = !mPaused;
                int icon = mPaused ? R.drawable.ic_media_play : R.drawable.ic_media_pause;
                mParentActivity.setFabDrawable(1, icon);
                mParentActivity.getBottomBar().changeButtonIcon(0, ContextCompat.getDrawable(mParentActivity, icon));
                if (!mPaused && !mFiltering)
                    showNewLines();
                break;
            case 1:
                if (LibLog.isLogcatRecorderConnected()) {
                    disconnectLogcatRecorder(true);
                } else {
                    // LcexService's notification keeps the recorder alive once the app is left.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !mParentActivity.checkNotificationPermission()) {
                        ApiCompatHelper.requestPermissions(mParentActivity,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                ActivityMain.PERMISSION_REQUEST_CODE_NOTIF_REC);
                        return;
                    }
                    connectLogcatRecorder(true);
                }
                break;
            case 2:
                mParentActivity.setFragmentSettings();
                break;
            case 3:
                clearList();
                // alternate also asks LibLog to clear the logcat buffer itself, not only the lines
                // shown here.
                if (alternate) {
                    // LibLog waits for the su answer, so it runs off the main thread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            LibLog.clearLogcatBuffer();
                        }
                    };
                    thread.start();
                }
                break;
            case 4:
                saveList();
                break;
        }
    }

    public void connectLogcatRecorder(boolean newFile) {
        // The split size is passed each time recording starts, so the current setting applies even
        // when its pending flag has not yet been handled.
        LibLog.setRecLogcatSplit(getFileSplit());
        boolean ok = LibLog.connectLogcatRecorder(newFile);
        setRecordIcon(ok);
        if (ok)
            showMessage(rString(R.string.logcat_rec_started) + " " + LibLog.getRecLogcatFile());
        else
            showMessage(rString(R.string.logcat_rec_failed));
    }

    public void disconnectLogcatRecorder(boolean showResult) {
        LibLog.disconnectLogcatRecorder();
        setRecordIcon(false);
        if (showResult)
            showMessage(rString(R.string.logcat_rec_stopped) + " " + LibLog.getRecLogcatFile()
                    + " (" + LibLog.getRecLogcatCount() + " " + rString(R.string.logcat_lines) + ")");
    }

    /**
     * Floating button index 2 and bottom bar index 1 both name the record button: floating indexes
     * count from 1 (pause is 1), bar indexes from 0.
     */
    private void setRecordIcon(boolean recording) {
        ActivityMain activity = (ActivityMain) getActivity();
        int icon = recording ? R.drawable.ic_btn_record_red : R.drawable.ic_media_record_mod;
        activity.setFabDrawable(2, icon);
        activity.getBottomBar().changeButtonIcon(1, ContextCompat.getDrawable(activity, icon));
    }

    // Writes the shown lines to a new Log_<time>.txt in the log dir
    private void saveList() {
        // Directory and name are joined without a separator, so getLogDir must return a path
        // ending in one. Only the shown lines are written, not mFullList.
        String logDir = LibLog.getLogDir();
        // Names have second resolution: two saves in the same second use one name, and FileWriter
        // overwrites the first file.
        String name = "Log_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + ".txt";
        try {
            FileWriter fw = new FileWriter(logDir + name);
            for (String line : mAdapter.getList())
                fw.write(line + "\n");
            fw.close();
            showMessage(rString(R.string.logcat_saved) + " " + logDir + name);
        } catch (Exception e) {
            showMessage(rString(R.string.logcat_save_failed));
        }
    }

    /**
     * Works whether or not a lock is held; afterwards acquireWakelock creates a new one.
     */
    public void clearWakelock() {
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        mWakeLock = null;
    }

    private void acquireWakelock() {
        // At most one lock per fragment, so repeated onResume calls do not stack acquisitions.
        if (mWakeLock != null)
            return;
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is acquired without a
        // timeout and held until clearWakelock runs.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lcexpro:logcat");
        mWakeLock.acquire();
    }


    private int getBufferSize() {
        // The setting is stored as a string; a value that is not a number makes parseInt throw.
        return Integer.parseInt(mPrefs.getString(LCEX_PREF_BUFFERSIZE, "10000"));
    }

    private int getFileSplit() {
        return Integer.parseInt(mPrefs.getString(LCEX_PREF_FILESPLIT, "2000"));
    }

    private boolean isAutoScroll() {
        return mPrefs.getString(LCEX_PREF_SCROLLING, "automatic").equals("automatic");
    }

    private boolean isCaseSensitive() {
        // With nothing stored the default is "", so the search is case-insensitive until "case
        // sensitive" is chosen.
        return mPrefs.getString(LCEX_PREF_TBOXOPTION, "").equals("case sensitive");
    }

    private boolean isWakelockEnabled() {
        return mPrefs.getString(LCEX_PREF_WAKELOCK, "disabled").equals("enabled");
    }

    private void showMessage(String text) {
        Snackbar.make(getActivity().findViewById(R.id.coordinator), text, Snackbar.LENGTH_LONG).show();
    }

    private String rString(int res) {
        return getResources().getString(res);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_logcat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_logcat_perapp) {
            mParentActivity.setFragment("perapp");
            return true;
        }
        if (id == R.id.menu_logcat_exit) {
            mParentActivity.exit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
