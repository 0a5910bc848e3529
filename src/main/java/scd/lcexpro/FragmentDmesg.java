/*
 * Shows the kernel log in a list. initialize sets up the toolbar, recycler view and fast scroller,
 * then loadDmesg starts a background thread. That thread reads the whole output through readDmesg
 * and posts three messages in order to a handler on the main looper: show progress, deliver the
 * lines, hide progress. Only that handler touches the list and the views, and the log is loaded
 * once each time the view is created, with no refresh.
 */
package scd.lcexpro;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the kernel's messages (dmesg), read as root when su answers, else as the normal user.
 */
public class FragmentDmesg extends Fragment {

    /**
     * Poll step while waiting for the su answer; with the 30000 ms limit the wait loop sleeps at
     * most 301 times.
     */
    private static final int UPDATE_INTERVAL_MS = 100;

    // Message codes for LoadDmesgHandler
    private static final class MSG_WHAT {
        static final int SHOW_THROBBER = 0;
        static final int UPDATE_ITEMS = 1;
        static final int HIDE_THROBBER = 2;
    }

    private FragmentLogcat_RecyclerAdapter mAdapter; // Initialized in initialize()
    private ProgressBar mProgress;                   // Initialized in initialize()
    private ActivityMain mParentActivity;
    /**
     * Shared with mAdapter, which shows this list directly; only the handler adds to it, on the
     * main thread.
     */
    private List<String> mItemsList;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list, container, false);
        mParentActivity = (ActivityMain) getActivity();
        initialize();
        return mRootView;
    }

    public void initialize() {
        mParentActivity.setTitle(getResources().getString(R.string.dmesg_title));
        mParentActivity.expandToolbar();
        mParentActivity.hideSearchbox();
        mParentActivity.collapseFabMenu();
        mParentActivity.hideFabMenu();
        mParentActivity.hideBottomBar();
        mParentActivity.allowToolbarScroll(false);

        mItemsList = new ArrayList<>();
        mAdapter = new FragmentLogcat_RecyclerAdapter(getActivity(), mItemsList);

        RecyclerView recyclerView = mRootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(mAdapter);

        final RecyclerViewFastScroller fastScroller = mRootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        mProgress = mRootView.findViewById(R.id.progressBar);

        loadDmesg();
    }

    public void loadDmesg() {
        // A new handler per load; it holds a strong reference to this fragment until its messages
        // have been handled.
        final LoadDmesgHandler handler = new LoadDmesgHandler(this);

        Thread thread = new Thread() {
            @Override
            public void run() {
                Message.obtain(handler, MSG_WHAT.SHOW_THROBBER).sendToTarget();
                // readDmesg blocks this thread until all output has been read, so every line
                // arrives in one message, after the show message and before the hide message.
                Message.obtain(handler, MSG_WHAT.UPDATE_ITEMS, readDmesg()).sendToTarget();
                Message.obtain(handler, MSG_WHAT.HIDE_THROBBER).sendToTarget();
            }
        };
        thread.start();
    }

    // Same su check as LibLog.startLogcat: "id" must answer uid=0 before dmesg is typed into the
    // root shell. Otherwise dmesg runs as the normal user, which may be refused.
    private static List<String> readDmesg() {
        List<String> lines = new ArrayList<>();
        Process process = null;
        try {
            // If su cannot be started, exec throws, and the catch falls through to running dmesg
            // directly.
            process = Runtime.getRuntime().exec(new String[]{ "su" });
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.writeBytes("id" + "\n");
            os.flush();
            // wait up to about 30s for the "id" answer
            for (int t = 0; !reader.ready() && t <= 30000; t += UPDATE_INTERVAL_MS) {
                //noinspection BusyWait
                Thread.sleep(UPDATE_INTERVAL_MS);
            }
            // If no line arrived within the wait, or the line lacks uid=0, the root attempt is
            // abandoned and dmesg runs without root.
            if (reader.ready()) {
                String su = reader.readLine();
                if (su != null && su.contains("uid=0")) {
                    // The shell exits after dmesg, which ends the output; closing its input
                    // ends it too.
                    os.writeBytes("dmesg" + "\n" + "exit" + "\n");
                    os.close();
                    readAll(reader, lines);
                    return lines;
                }
            }
        } catch (Exception e) {
        }
        // Ends the su shell that did not answer as root before the plain dmesg is started.
        if (process != null)
            process.destroy();
        // Runs as normal user.
        try {
            process = Runtime.getRuntime().exec(new String[]{ "dmesg" });
            readAll(new BufferedReader(new InputStreamReader(process.getInputStream())), lines);
        } catch (Exception e) {
        }
        return lines;
    }

    /**
     * Reads until end of stream, so it returns only once the process has closed its output.
     */
    private static void readAll(BufferedReader reader, List<String> lines) throws Exception {
        String line;
        while ((line = reader.readLine()) != null)
            lines.add(line);
        reader.close();
    }


    // Applies the loading thread's results on the main thread
    private static class LoadDmesgHandler extends Handler {

        private final FragmentDmesg fragment;

        LoadDmesgHandler(final FragmentDmesg fragment) {
            super(Looper.getMainLooper());
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(final Message msg) {

            // Messages are handled on the main thread in the order sent, so the bar is shown
            // before the items arrive and hidden after them.
            if (msg.what == MSG_WHAT.SHOW_THROBBER) {
                fragment.mProgress.setVisibility(View.VISIBLE);
            }

            if (msg.what == MSG_WHAT.UPDATE_ITEMS) {
                //noinspection unchecked
                fragment.mItemsList.addAll((List<String>) msg.obj);
                // Appends to the list the adapter shows; notifyDataSetChanged then redraws every
                // row.
                fragment.mAdapter.notifyDataSetChanged();
            }

            if (msg.what == MSG_WHAT.HIDE_THROBBER) {
                fragment.mProgress.setVisibility(View.GONE);
            }
        }
    }
}
