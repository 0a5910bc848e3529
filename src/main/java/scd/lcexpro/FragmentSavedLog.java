package scd.lcexpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one saved log file with level icons. Its menu shares the file.
 */
public class FragmentSavedLog extends Fragment {

    private ActivityMain mParentActivity;
    private String mLogPath;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list, container, false);
        setHasOptionsMenu(true);
        mParentActivity = (ActivityMain) getActivity();
        initialize();
        return mRootView;
    }

    public void initialize() {
        // The keys are the ones ActivityMain.setFragmentSavedLog puts.
        String logName = getArguments().getString("ARG_LOG_NAME");
        mLogPath = new File(getArguments().getString("ARG_LOG_DIR"), logName).getPath();

        mParentActivity.setTitle(logName);
        mParentActivity.expandToolbar();
        mParentActivity.hideSearchbox();
        mParentActivity.collapseFabMenu();
        mParentActivity.hideFabMenu();
        mParentActivity.hideBottomBar();
        mParentActivity.allowToolbarScroll(false);

        FragmentLogcat_RecyclerAdapter adapter = new FragmentLogcat_RecyclerAdapter(getActivity(), readLines(mLogPath));

        RecyclerView recyclerView = mRootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(adapter);

        final RecyclerViewFastScroller fastScroller = mRootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
    }

    // The recorder writes a blank line after each entry: blank lines are dropped. A file that
    // cannot be read gives the lines read so far.
    private static List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty())
                    lines.add(line);
            }
        } catch (Exception e) {
        }
        return lines;
    }

    private void shareLog() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Also adds the read grant to the intent for the content URI.
        Uri uri = CustomFileProvider.getUriFromFilePath(getActivity(), mLogPath, intent);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.saved_log_share)));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_saved_log, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.saved_log_share) {
            shareLog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
