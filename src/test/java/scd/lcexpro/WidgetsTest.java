/*
 * Checks, on a plain activity, that the app's dialog and widget classes show the text their
 * setters are given and report clicks with the right index. texts collects every TextView of a
 * view tree depth first. shows looks in that collection for one that is both shown and holds
 * exactly the text, so hidden text does not count. Taps go through StartApp.tap as real touch
 * events. The scroller test lays out a 100-row list beside a RecyclerViewFastScroller and checks
 * where touches at its bottom end and middle scroll the list.
 */
package scd.lcexpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static scd.lcexpro.StartApp.tap;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import scd.lcexpro.floating.PanelDialog;
import scd.lcexpro.floating.PanelProgress;
import scd.lcexpro.floating.PanelSlide;

/** The dialog and widget classes build from their layouts and show what their setters set. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit creates a new test instance per test method, so every test gets its own freshly set up
     * activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    static List<TextView> texts(View v, List<TextView> out) {
        // TextView is tested first, so Buttons and EditTexts are collected as text views; only
        // other groups are walked into.
        if (v instanceof TextView)
            out.add((TextView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * isShown needs the view and all its ancestors visible and attached to a window. The match is
     * exact and case-sensitive.
     */
    static boolean shows(View root, String text) {
        for (TextView tv : texts(root, new ArrayList<>()))
            if (tv.isShown() && tv.getText().toString().equals(text))
                return true;
        return false;
    }

    @Test
    public void customDialogItemRowCallsListenerWithIndexAndDismisses() {
        CustomDialog cd = new CustomDialog(mActivity, CustomDialog.MODE_DEFAULT);
        // The one-element array lets the lambda write the index back; -1 means the listener never
        // ran.
        int[] picked = {-1};
        // The second item has a null subtitle, so the row must also build without one.
        cd.setItems(new String[]{"first", "second"}, new String[]{"sub", null}, (d, which) -> picked[0] = which);
        cd.show();
        View root = cd.getWindow().getDecorView();
        // get() throws NoSuchElementException if no text view holds "second".
        TextView second = texts(root, new ArrayList<>()).stream()
                .filter(tv -> tv.getText().toString().equals("second")).findFirst().get();
        // The tap goes to the row, which is the text's parent; the cast throws if that parent is
        // not a LinearLayout.
        tap((LinearLayout) second.getParent());
        assertEquals(1, picked[0]);
        assertFalse(cd.isShowing());
    }

    @Test
    public void dialogsAndWidgetsShowWhatTheirSettersSet() {
        CustomDialog input = new CustomDialog(mActivity, CustomDialog.MODE_INPUT);
        input.setSubtitle("Subtitle");
        input.setMessage("Message");
        input.setEditText("typed");
        input.show();
        assertTrue(shows(input.getWindow().getDecorView(), "Subtitle"));
        assertTrue(shows(input.getWindow().getDecorView(), "Message"));
        // getEditText returns the field's text as a String, so it compares directly with what
        // setEditText was given.
        assertEquals("typed", input.getEditText());

        CustomProgress progress = new CustomProgress(mActivity);
        progress.setMessage("Loading");
        progress.show();
        assertTrue(shows(progress.getRootView(), "Loading"));

        PanelProgress panelProgress = new PanelProgress(mActivity);
        panelProgress.setMessage("Working");
        panelProgress.show();
        assertTrue(shows(panelProgress.getRootView(), "Working"));

        PanelDialog panel = new PanelDialog(mActivity);
        // PanelDialog is a view, not a dialog, so it is made the activity's content to be attached
        // and shown.
        mActivity.setContentView(panel);
        panel.setTitle("Panel title");
        panel.setMessage("Panel message");
        panel.show(PanelDialog.MODE_DEFAULT);
        assertTrue(shows(panel, "Panel title"));
        assertTrue(shows(panel, "Panel message"));
        // Switching to progress mode, calling clear(true) and switching back must leave the
        // progress view gone.
        panel.show(PanelDialog.MODE_PROGRESS);
        panel.clear(true);
        panel.show(PanelDialog.MODE_DEFAULT);
        assertEquals(View.GONE, panel.findViewById(R.id.progress).getVisibility());

        PanelSlide slide = new PanelSlide(mActivity);
        mActivity.setContentView(slide);
        slide.setLabel("Level");
        // An empty listener is passed; this test only checks the labels.
        slide.setItemList(new String[]{"Verbose", "Debug"}, v -> { });
        slide.show();
        assertTrue(shows(slide, "Level"));
        assertTrue(shows(slide, "Debug"));

        ButtonBar bar = new ButtonBar(mActivity);
        mActivity.setContentView(bar);
        int[] clicked = {-1};
        bar.addButton("one");
        bar.addButton("two");
        // The listener is set after both buttons are added; the index it reports matches the child
        // index tapped below.
        bar.setOnItemClickListener((v, which) -> clicked[0] = which);
        bar.changeButtonLabel(1, "Changed");
        assertTrue(shows(bar, "Changed"));
        tap(bar.getChildAt(1));
        assertEquals(1, clicked[0]);
    }

    @Test
    public void fastScrollerTouchScrollsToItsShareOfTheList() {
        // the list and the scroller stand 40 px below the top, 250 px high; 100 rows of 25 px
        FrameLayout root = new FrameLayout(mActivity);
        // With 100 rows of 25 px in a 250 px tall list, the content is 2500 px and ten rows fit at
        // once.
        RecyclerView rv = new RecyclerView(mActivity);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(mActivity);
                // -1 is MATCH_PARENT, so every row spans the list's width and is exactly 25 px
                // high.
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, 25));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 100;
            }
        });
        RecyclerViewFastScroller scroller = new RecyclerViewFastScroller(mActivity);
        scroller.setRecyclerView(rv);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, 250);
        lp.topMargin = 40;
        root.addView(rv, lp);
        // The scroller is a 40 px strip at the end edge, over the list's right side and level with
        // it.
        lp = new FrameLayout.LayoutParams(40, 250, Gravity.END);
        lp.topMargin = 40;
        root.addView(scroller, lp);
        mActivity.setContentView(root);
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();

        // y is in the scroller's own coordinates, so 250 is its bottom edge and must bring the
        // last row, 99, fully into view.
        touch(scroller, 250); // the bottom end
        assertEquals(99, lm.findLastCompletelyVisibleItemPosition());
        // 125 is half of 250, so the list scrolls to half of 100 rows, putting row 50 first.
        touch(scroller, 125); // the middle
        assertEquals(50, lm.findFirstVisibleItemPosition());
    }

    /**
     * Only a down event is sent, with no up; the idle before it lets layout settle, and the idle
     * after runs any scroll it posted.
     */
    private static void touch(View v, float y) {
        StartApp.idle(100);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        StartApp.idle(100);
    }
}
