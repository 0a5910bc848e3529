/*
 * Lists installed apps and, on a tap, hands the chosen package name to the logcat screen as its
 * search filter. initialize sets up the host's bars, the recycler and its fast scroller.
 * loadAppList then starts a background thread that reads app entries, turns each into a list item
 * and posts messages to LoadAppListHandler. The handler runs on the main looper, so all changes to
 * the progress bar, mItemsList and the adapter happen on the UI thread. They happen in send order:
 * show throbber, one message per item, hide throbber. The adapter is given mItemsList itself, so
 * items the handler appends appear after notifyDataSetChanged.
 */
package scd.lcexpro;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FragmentPerApp extends Fragment {

    /**
     * Preference key that the tap handler writes the package name to.
     */
    final private static String LCEX_PREF_TBOXFILTER = "lcex_tboxfilter";

    // Message codes for LoadAppListHandler
    private static final class MSG_WHAT {
        static final int SHOW_THROBBER = 0;
        static final int UPDATE_ITEMS = 1;
        static final int HIDE_THROBBER = 2;
    }

    private FragmentPerApp_RecyclerAdapter mAdapter; // Initialized in initialize()
    private RecyclerView mRecyclerView;              // Initialized in initialize()
    private ProgressBar mProgress;                   // Initialized in initialize()
    private ActivityMain mParentActivity;
    private List<FragmentPerApp_RecyclerItem> mItemsList;
    private SharedPreferences mPrefs;

    private View mRootView;


    private final RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getActivity(),
            new RecyclerItemClickListener.OnItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {
                    // The row's tag is the package name stored by buildListItem.
                    String pkgname = (String) ((FragmentPerApp_RecyclerItem)mAdapter.getItem(position)).getTag();
                    // commit writes synchronously, so the value is stored before the flag is
                    // raised and the screen switches.
                    mPrefs.edit().putString(LCEX_PREF_TBOXFILTER, pkgname).commit();
                    // This static flag on FragmentLogcat is set before the activity is asked to
                    // show the logcat screen through setLogcat.
                    FragmentLogcat.PENDING_TBOXFILTER_REQUEST = true;
                    mParentActivity.setLogcat();
                }

            }
    );


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_settings, false);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mRootView = inflater.inflate(R.layout.fragment_list, container, false);
        setHasOptionsMenu(true);
        // Stored before initialize, which uses it for every call to the host.
        mParentActivity = (ActivityMain) getActivity();
        initialize();
        return mRootView;
    }

    public void initialize() {
        mParentActivity.setTitle(getResources().getString(R.string.perapp_title));
        mParentActivity.expandToolbar();
        mParentActivity.hideSearchbox();
        mParentActivity.collapseFabMenu();
        mParentActivity.hideFabMenu();
        mParentActivity.hideBottomBar();
        mParentActivity.allowToolbarScroll(false);

        mItemsList = new ArrayList<>();
        mAdapter = new FragmentPerApp_RecyclerAdapter(getActivity(), mItemsList);

        mRecyclerView = mRootView.findViewById(R.id.recyclerView);

        // Set layout type for the recycler (vertical or horizontal)
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setFocusable(false);

        // Apply listeners to be able to handle click events
        mRecyclerView.addOnItemTouchListener(recyclerItemClickListener);

        mRecyclerView.setAdapter(mAdapter);

        // Visually add a scrollbar
        final RecyclerViewFastScroller fastScroller = mRootView.findViewById(R.id.fast_scroller);
        // The scroller needs both the recycler reference and the recycler's scroll events to track
        // the position.
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        mProgress = mRootView.findViewById(R.id.progressBar);

        // Called last, after mProgress and mAdapter exist, because the handler touches both.
        loadAppList();
    }

    public void loadAppList() {

        final LoadAppListHandler handler = new LoadAppListHandler(this);

        Thread thread = new Thread() {
            @Override
            public void run() {
                // sendToTarget queues the message on the handler's main looper, so the thread
                // never touches views directly.
                Message.obtain(handler, MSG_WHAT.SHOW_THROBBER).sendToTarget();

                // Each entry is parsed in buildListItem as semicolon-separated fields: app name,
                // package name, file path.
                String[] appEntries = LibLog.getInstalledApkInfo("", mParentActivity, null);
                PackageManager pm = mParentActivity.getPackageManager();
                for (String appEntry : appEntries) {
                    FragmentPerApp_RecyclerItem item = buildListItem(pm, appEntry);
                    // Entries that fail to parse come back null and are left out of the list.
                    if (item != null)
                        Message.obtain(handler, MSG_WHAT.UPDATE_ITEMS, item).sendToTarget();
                }

                Message.obtain(handler, MSG_WHAT.HIDE_THROBBER).sendToTarget();
            }
        };
        thread.start();

    }


    // Applies the loading thread's results on the main thread
    private static class LoadAppListHandler extends Handler {

        private final FragmentPerApp fragment;

        LoadAppListHandler(final FragmentPerApp fragment) {
            // Binding to the main looper makes handleMessage run on the UI thread, whichever
            // thread sends the message.
            super(Looper.getMainLooper());
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(final Message msg) {

            // Show throbber while loading
            if (msg.what == MSG_WHAT.SHOW_THROBBER) {
                fragment.mProgress.setVisibility(View.VISIBLE);
            }

            // Add one new item in the list
            if (msg.what == MSG_WHAT.UPDATE_ITEMS) {
                FragmentPerApp_RecyclerItem item = (FragmentPerApp_RecyclerItem) msg.obj;
                fragment.mItemsList.add(item);
                // The whole list is redrawn once for each app added.
                fragment.mAdapter.notifyDataSetChanged();
            }

            // Hide throbber once loading is done
            if (msg.what == MSG_WHAT.HIDE_THROBBER) {
                fragment.mProgress.setVisibility(View.GONE);
            }
        }
    }




    // Utility method to build a list item
    private FragmentPerApp_RecyclerItem buildListItem(PackageManager pm, String appEntry) {
        try {
            // With fewer than three fields, ArrayIndexOutOfBoundsException is caught below and the
            // entry yields null.
            String[] appdata = appEntry.split(";");
            final String appname = appdata[0];
            final String pkgname = appdata[1];
            String filepath = appdata[2];
            String filename = LibLog.nameOnly(filepath);
            // Paths under /system are marked "SYS " with a trailing space; both labels are four
            // characters long.
            String apptype = filepath.startsWith("/system") ? "SYS " : "USER";

            // Read app icon
            Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_void, null);
            // If the package icon cannot be loaded, the blank icon_void drawable read above is
            // kept.
            try {
                icon = pm.getApplicationIcon(pkgname);
            } catch (Exception e) {
                //pass
            }

            // Store data for the list
            FragmentPerApp_RecyclerItem item = new FragmentPerApp_RecyclerItem(appname, apptype, icon);
            // The tag carries the package name that onItemClick later reads back.
            item.setTag(pkgname);
            return item;
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_perapp, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items are left to the default Fragment handling.
        return super.onOptionsItemSelected(item);
    }


}
