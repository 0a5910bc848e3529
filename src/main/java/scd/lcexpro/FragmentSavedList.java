package scd.lcexpro;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the .txt files of the log dir, newest first. Tapping one opens it in FragmentSavedLog.
 */
public class FragmentSavedList extends Fragment {

    private FragmentPerApp_RecyclerAdapter mAdapter; // Initialized in initialize()
    private RecyclerView mRecyclerView;              // Initialized in initialize()
    private ActivityMain mParentActivity;
    private List<FragmentPerApp_RecyclerItem> mItemsList;
    private String mLogDir;

    private View mRootView;


    private final RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getActivity(),
            new RecyclerItemClickListener.OnItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {
                    String name = ((FragmentPerApp_RecyclerItem) mAdapter.getItem(position)).getText();
                    mParentActivity.setFragmentSavedLog(position, mLogDir, name);
                }

            }
    );


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list, container, false);
        // This must be assigned before initialize(), which uses it right away.
        mParentActivity = (ActivityMain) getActivity();
        initialize();
        return mRootView;
    }

    public void initialize() {
        mParentActivity.setTitle(getResources().getString(R.string.saved_title));
        mParentActivity.expandToolbar();
        mParentActivity.hideSearchbox();
        mParentActivity.collapseFabMenu();
        mParentActivity.hideFabMenu();
        mParentActivity.hideBottomBar();
        mParentActivity.allowToolbarScroll(false);

        mItemsList = new ArrayList<>();
        mAdapter = new FragmentPerApp_RecyclerAdapter(getActivity(), mItemsList);

        mRecyclerView = mRootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setFocusable(false);
        mRecyclerView.addOnItemTouchListener(recyclerItemClickListener);
        mRecyclerView.setAdapter(mAdapter);

        final RecyclerViewFastScroller fastScroller = mRootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        loadFileList();
    }

    public void loadFileList() {
        // getLogDir() is null when the dir cannot be created, and listFiles() when it cannot be
        // read: both give an empty list.
        mLogDir = LibLog.getLogDir();
        File[] files = mLogDir == null ? null : new File(mLogDir).listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null)
            return;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            mItemsList.add(new FragmentPerApp_RecyclerItem(file.getName(),
                    Formatter.formatFileSize(getActivity(), file.length()),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_save, null)));
        }
        mAdapter.notifyDataSetChanged();
    }
}
