/*
 * Shows device log output in a floating window. A background thread runs logcat, through su when
 * that shell answers with uid=0 and directly otherwise, and passes each line to a main-looper
 * Handler. The Handler adds every line to logBuffer, and adds it to the displayed itemList only
 * when the line passes the current filter and the view is not paused. Filtering, clearing and
 * restoring rebuild itemList from logBuffer through listFilter, and clearPoint hides whatever
 * arrived before the last clear. A four-button bar drives pause, recording to a timestamped file,
 * a filter text box and a settings menu, the last two shown in a sliding panel; settings are read
 * from and stored in one SharedPreferences file.
 */
package scd.lcexpro.floating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import scd.lcexpro.LibLog;
import scd.lcexpro.R;

/*
 * Floating window (view) of Logcat Manager
 */
public class LcMan extends LinearLayout {

    /**
     * Window that hosts this view. It is null until assignUIWindow runs, and the title helpers do
     * nothing while it is null.
     */
    public StandOutUIWindow mWindow;

    /**
     * Preferences file that holds the settings keys below; every LcMan opens it under the same
     * name, so they all share it.
     */
    private final SharedPreferences mPrefs;
    private static final String LC_PREFS       = "LC_preferences";
    private static final String LC_LOGLEVEL    = "LC_level";
    private static final String LC_LOGFILTER   = "LC_filter";
    private static final String LC_LOGFLTR_CS  = "LC_fltr_cs";
    private static final String LC_THEME       = "LC_theme";
    private static final String LC_BACKGROUND  = "LC_background";
    private static final String LC_TEXTSIZE    = "LC_textsize";

    private final Context mContext;
    public  int mWindowId;

    /**
     * Background value given to every list item. The value 9, which is also the default when none
     * is stored, makes launchLogcat recolor the top and bottom lines.
     */
    private int skin = 0;
    /**
     * Every line the reader delivers, including lines that fail the filter and lines that arrive
     * while paused; listFilter rebuilds the visible list from it.
     */
    private List<LcMan_ListItem> logBuffer;
    /**
     * Lines the adapter currently shows. The handler appends to it, and it is replaced by a new
     * list when a filter or restore rebuilds it.
     */
    private List<LcMan_ListItem> itemList;
    private LcMan_ListAdapter adapter;
    private ListView listview;
    public  ProgressLine progressLine;
    /**
     * Process the reader thread reads from, either a su shell that runs logcat or logcat itself;
     * stopLogcat destroys it.
     */
    private Process pLogcat = null;
    /**
     * Set by stopLogcat and cleared by startLogcat; the reader loop ends once it is true.
     */
    private boolean stopLogcat;
    private Thread logcatThread; // the reader that startLogcat started last
    /**
     * While true, the reader still buffers every line but sends none to the visible list.
     */
    private boolean pauseLogcat;
    /**
     * True whenever recording is off; the handler writes a line only while this is false and
     * fwLogcat is set.
     */
    private boolean stopRecLogcat = true;
    /**
     * Index into the six levels of actionLogcatLevel and into the level letters passed to logcat;
     * 2 selects Info.
     */
    private int     logcatPriorityLevel = 2;
    /**
     * Substring a line must contain to be shown; an empty value lets all lines through.
     */
    private String  logSubFilter = "";
    private boolean logSubFilterCS = true;
    private FileWriter fwLogcat = null;
    private int     logCount = 0;
    /**
     * Number of buffered lines hidden by the last clear; listFilter skips that many entries from
     * the start of logBuffer.
     */
    private int     clearPoint = 0;
    /**
     * When true, the handler still adds lines but does not notify the adapter, so the list does
     * not redraw.
     */
    public  boolean stopListRefresh = false;

    private ImageView barBtn0;   // Pause / Transmit(Play/Pause)
    private ImageView barBtn1;   // Record
    private ImageView barBtn2;   // Filter
    private ImageView barBtn3;   // Settings
    /**
     * Id of the bar button last released inside its bounds, or -1 after the panel closes; a second
     * tap on the same panel button closes the panel.
     */
    private int barBtnId = -1;

    private PanelSlide mPanelSlide;

    /**
     * Inflates the layout into this view and attaches it to main_layout. It then reads the stored
     * background and filter before launchLogcat starts reading, so the first reader already
     * applies the saved filter.
     */
    public LcMan(Context context, FrameLayout main_layout, int wId) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lcman, this, true);

        main_layout.addView(this);

        mContext = context;
        mWindowId = wId;

        mPrefs = mContext.getSharedPreferences(LC_PREFS, Context.MODE_PRIVATE);
        skin = mPrefs.getInt(LC_BACKGROUND, 9);

        progressLine = findViewById(R.id.line_progress);

        logSubFilter = mPrefs.getString(LC_LOGFILTER, "");
        // When nothing is stored, the field keeps its default of true, which means case-sensitive.
        logSubFilterCS = mPrefs.getBoolean(LC_LOGFLTR_CS, logSubFilterCS);

        launchLogcat();
    }

    /**
     * Builds fresh lists and a fresh adapter, wires the list view and the bar, and starts the
     * reader. initializeBar must run before startLogcat, because startLogcat sets the pause
     * button's icon.
     */
    public void launchLogcat() {

        if (skin == 9) {
            findViewById(R.id.line_top).setBackgroundColor(0xFF6EB4F0);   // Blue
            findViewById(R.id.line_bottom).setBackgroundColor(0xFF6EB4F0);
            findViewById(R.id.layout_bar).setBackgroundColor(0x00000000); // Transparent
        }

        // The stored level replaces the field only when one exists; otherwise the current value, 2
        // at first, stays.
        logcatPriorityLevel = mPrefs.getInt(LC_LOGLEVEL, logcatPriorityLevel);

        logBuffer = new ArrayList<>();
        itemList = new ArrayList<>();
        adapter = new LcMan_ListAdapter(mContext, itemList, 1);

        listview = findViewById(R.id.lcman_list);
        listview.setItemsCanFocus(false);
        listview.setFastScrollEnabled(true);
        listview.setAdapter(adapter);

        initializeBar();

        mPanelSlide = findViewById(R.id.panelSlide);

        startLogcat();
    }

    /**
     * Applies the stored theme. Themes 1 to 3 each pick their own border drawables and colors, and
     * any other value uses the default case. The colors go into static FloatingTheme fields, so
     * they hold for anything that reads those fields after this call.
     */
    public void assignUIWindow(StandOutUIWindow w) {
        mWindow = w;

        int theme = mPrefs.getInt(LC_THEME, 0);

        switch (theme) {
            case 1:
                mWindow.frameResId = R.drawable.standout_border_dark;
                mWindow.focusResId = R.drawable.standout_border_dark_focused;
                FloatingTheme.textColor = rColor(R.color.color_text_primary_light);
                FloatingTheme.textColorSecondary = rColor(R.color.color_text_secondary_light);
                FloatingTheme.textColorUI = rColor(R.color.color_text_primary_light);
                FloatingTheme.bgColor = rColor(R.color.color_background_primary_dark);
                FloatingTheme.bgColorUI = 0xC8000000;
                break;
            case 2:
                mWindow.frameResId = R.drawable.standout_border_daop;
                mWindow.focusResId = R.drawable.standout_border_daop_focused;
                FloatingTheme.textColor = rColor(R.color.color_text_primary_light);
                FloatingTheme.textColorSecondary = rColor(R.color.color_text_secondary_light);
                FloatingTheme.textColorUI = rColor(R.color.color_text_primary_light);
                FloatingTheme.bgColor = rColor(R.color.color_background_primary_dark);
                FloatingTheme.bgColorUI = rColor(R.color.color_background_primary_dark);
                break;
            case 3:
                mWindow.frameResId = R.drawable.standout_border_op;
                mWindow.focusResId = R.drawable.standout_border_op_focused;
                FloatingTheme.textColor = rColor(R.color.color_text_primary_dark);
                FloatingTheme.textColorSecondary = rColor(R.color.color_text_secondary_dark);
                FloatingTheme.textColorUI = rColor(R.color.color_text_secondary_dark);
                FloatingTheme.bgColor = rColor(R.color.color_background_secondary_light);
                FloatingTheme.bgColorUI = rColor(R.color.color_background_secondary_light);
                break;
            default:
                mWindow.frameResId = R.drawable.standout_border;
                mWindow.focusResId = R.drawable.standout_border_focused;
                FloatingTheme.textColor = rColor(R.color.color_text_primary_light);
                FloatingTheme.textColorSecondary = rColor(R.color.color_text_secondary_light);
                FloatingTheme.textColorUI = rColor(R.color.color_text_primary_light);
                FloatingTheme.bgColor = rColor(R.color.color_background_secondary_light);
                FloatingTheme.bgColorUI = 0xE64F4F4F;
                break;
        }

        // Themes 4 and above turn the focus indicator off and themes up to 3 turn it on, and the
        // flag changes only when it differs. For example, theme 5 with the flag clear sets it, and
        // the content then uses the default frameResId.
        boolean indicatorDisabled = StandOutUtils.isSet(mWindow.flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE);

        if (theme >= 4 && !indicatorDisabled) {
            mWindow.flags |= StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
        }
        if (theme <= 3 && indicatorDisabled) {
            mWindow.flags &= ~StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
        }

        int resId = StandOutUtils.isSet(mWindow.flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE)
                ? mWindow.frameResId : mWindow.focusResId;
        mWindow.findViewById(R.id.content).setBackgroundResource(resId);
        setTitleColor(FloatingTheme.textColorUI);
    }

    /**
     * Reads the window's title text, or returns null until a window is assigned.
     */
    public String getTitle() {
        String title = null;
        if (mWindow != null) {
            TextView textview = mWindow.findViewById(R.id.title);
            title = textview.getText().toString();
        }
        return title;
    }

    public void setTitle(String text) {
        if (mWindow != null) {
            TextView textview = mWindow.findViewById(R.id.title);
            textview.setText(text);
        }
    }

    private void setTitleColor(int color) {
        if (mWindow != null) {
            TextView textview = mWindow.findViewById(R.id.title);
            textview.setTextColor(color);
        }
    }

    /**
     * Sets the four bar icons and gives every button the same touch listener, which tells the
     * buttons apart by view id.
     */
    public void initializeBar() {
        barBtn0 = findViewById(R.id.bar_btn0); // Pause/Transmit
        barBtn0.setImageResource(R.drawable.ic_btn_pause);
        barBtn0.setOnTouchListener(btn_OnTouchListener);
        barBtn1 = findViewById(R.id.bar_btn1); // Record
        barBtn1.setImageResource(R.drawable.ic_btn_record);
        barBtn1.setOnTouchListener(btn_OnTouchListener);
        barBtn2 = findViewById(R.id.bar_btn2); // Filter
        barBtn2.setImageResource(R.drawable.ic_btn_search);
        barBtn2.setOnTouchListener(btn_OnTouchListener);
        barBtn3 = findViewById(R.id.bar_btn3); // Settings
        barBtn3.setImageResource(R.drawable.ic_btn_settings);
        barBtn3.setOnTouchListener(btn_OnTouchListener);
    }
    /**
     * Handles presses directly instead of through click listeners. Down highlights the button, a
     * move out of the button removes the highlight, and up inside the button's own bounds runs its
     * action.
     */
    private final View.OnTouchListener btn_OnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundColor(0xFF00A0D0);
                return true;
            }
            else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                // The drawing rect is in the view's own coordinates, as are the event's x and y,
                // so the containment test tells whether the finger is still over the button.
                Rect rect = new Rect();          // For Touch-Move and Touch-Cancel
                view.getDrawingRect(rect);
                if (!rect.contains((int)e.getX(), (int) e.getY()))
                    view.setBackgroundColor(Color.TRANSPARENT);
                view.invalidate();
                return true;
            }
            else if (e.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundColor(Color.TRANSPARENT);
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                if (rect.contains((int)e.getX(), (int) e.getY())) { // Check in rect
                    int id = view.getId();
                    // Tapping the filter or settings button again while its panel is open closes
                    // the panel instead of rebuilding it. The pause and record buttons always run
                    // their toggle.
                    if (id == barBtnId && id != barBtn0.getId() && id != barBtn1.getId()) {
                        actionClear();
                        view.invalidate();
                        return true;
                    }
                    if (id == barBtn0.getId()) {
                        actionLogcatToggle();
                    }
                    if (id == barBtn1.getId()) {
                        actionLogcatToggleRec();
                    }
                    if (id == barBtn2.getId()) {
                        actionLogcatFilter();
                    }
                    if (id == barBtn3.getId()) {
                        actionMenuSettings();
                    }
                    // Remembered so that the next tap on the same button closes the panel.
                    barBtnId = id;
                }
                view.invalidate();
                return true;
            }
            else {
                // Any other action, such as a cancel, only drops the highlight.
                view.setBackgroundColor(Color.TRANSPARENT);
                view.invalidate();
                return true;
            }
        }
    };

    /**
     * After this, the next tap on any panel button opens its panel again instead of closing it.
     */
    private void actionClear() {
        // Stop other actions i.e. switch button
        barBtnId = -1;
        // Clear PanelSlide
        mPanelSlide.clear(false);
    }
    /**
     * Pausing changes only what is displayed; the reader keeps running and keeps buffering lines.
     */
    private void actionLogcatToggle() {
        if (!pauseLogcat) {
            pauseLogcat();
        } else {
            resumeLogcat();
        }
    }
    private void actionLogcatToggleRec() {
        // An open writer means recording is on, so its presence decides which way to switch.
        if (fwLogcat != null) {
            stopRecLogcat();
        } else {
            startRecLogcat();
        }
    }
    private void actionLogcatFilter() {
        // The tag marks that textWatcher is already attached, so reopening the panel does not add
        // it a second time and each edit filters only once.
        if (mPanelSlide.getTextboxView().getTag() == null) {
            mPanelSlide.getTextboxView().addTextChangedListener(textWatcher);
            mPanelSlide.getTextboxView().setTag("textWatcher");
        }
        String ok_message = rString(R.string.dialog_ok);
        mPanelSlide.clear(true);
        mPanelSlide.setTextbox(logSubFilter);
        mPanelSlide.setLabel(R.string.lc_filter);
        mPanelSlide.setButton(
                DialogInterface.BUTTON_POSITIVE,
                ok_message,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        actionClear();
                    }
                });
        mPanelSlide.show();
    }
    private void actionMenuSettings() {

        // The tag of a tapped row is its index in this array, which the switch below maps to the
        // four sub-panels.
        String[] items = new String[] {
                "priority level",
                "text size",
                "clear log list",
                "restore log list"
        };

        final int[] iconRes = new int[] {
                R.drawable.ic_btn_check,
                R.drawable.ic_btn_tsize,
                R.drawable.ic_btn_clear,
                R.drawable.ic_btn_back
        };

        mPanelSlide.clear(true);

        mPanelSlide.setItemList(items, iconRes, new View.OnClickListener() {
            public void onClick(View v) {
                switch ((Integer)v.getTag()) {
                    case 0: actionLogcatLevel();    break;
                    case 1: actionLogcatTextsize(); break;
                    case 2: actionLogcatClear();    break;
                    case 3: actionLogcatRestore();  break;
                    default: break;
                }
            }
        });

        mPanelSlide.show();
    }

    /**
     * Item positions match logcatPriorityLevel, so the current level shows as checked. Picking a
     * level stores it and restarts the reader so the new level takes effect.
     */
    private void actionLogcatLevel() {
        String[] items = new String[] {
                "Verbose (show all)",
                "Debug",
                "Info (default)",
                "Warning",
                "Error",
                "Fatal (highest priority)"
        };
        int checkedPosition = logcatPriorityLevel;
        String cancel_message = rString(R.string.cancel);
        mPanelSlide.clear(true);
        mPanelSlide.setLabel(R.string.lc_level);
        mPanelSlide.setCheckList(items, checkedPosition, new View.OnClickListener() {
            public void onClick(View v) {
                actionClear();
                logcatPriorityLevel = (Integer)v.getTag();
                mPrefs.edit().putInt(LC_LOGLEVEL, logcatPriorityLevel).commit();
                // The reader restarts only when a process exists. reloadLogcat also stops
                // recording and empties both lists.
                if (pLogcat != null)
                    reloadLogcat();
            }
        });
        mPanelSlide.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                cancel_message,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        actionClear();
                    }
                });
        mPanelSlide.show();
    }
    private void actionLogcatTextsize() {
        String[] items = new String[] {
                "Tiny",
                "Small",
                "Medium",
                "Large"
        };
        // Sizes step by two from 10, so positions 0 to 3 store 10, 12, 14 and 16. A stored size
        // maps back by range: 13 checks Medium and 20 checks Large.
        int ts = mPrefs.getInt(LC_TEXTSIZE, 14);
        int checkedPosition = 0;
        if (ts > 10) {
            if (ts <= 12) {
                checkedPosition = 1;
            } else if (ts <= 14) {
                checkedPosition = 2;
            } else {
                checkedPosition = 3;
            }
        }
        String cancel_message = rString(R.string.cancel);
        mPanelSlide.clear(true);
        mPanelSlide.setLabel(R.string.lc_textsize);
        mPanelSlide.setCheckList(items, checkedPosition, new View.OnClickListener() {
            public void onClick(View v) {
                actionClear();
                int pos = (Integer)v.getTag();
                int textsize = pos * 2 + 10;
                mPrefs.edit().putInt(LC_TEXTSIZE, textsize).commit();
                adapter.notifyDataSetChanged();
            }
        });
        mPanelSlide.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                cancel_message,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        actionClear();
                    }
                });
        mPanelSlide.show();
    }
    /**
     * Confirming hides everything received so far without deleting it. clearPoint becomes the
     * buffer size, for example 500, so later filters start at the 501st line, and restore can
     * bring everything back.
     */
    private void actionLogcatClear() {
        String[] items = new String[] {
                rString(R.string.lc_clear_message)
        };
        String cancel_message = rString(R.string.cancel);
        String confirm_message = rString(R.string.confirm);
        mPanelSlide.clear(true);
        mPanelSlide.setLabel(R.string.lc_clear_list);
        // The single row only shows the message; tapping it does nothing.
        mPanelSlide.setItemList(items, new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        mPanelSlide.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                cancel_message,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        actionClear();
                    }
                });
        mPanelSlide.setButton(
                DialogInterface.BUTTON_POSITIVE,
                confirm_message,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        actionClear();
                        clearPoint = logBuffer.size();
                        itemList.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
        mPanelSlide.show();
    }
    /**
     * Confirming resets clearPoint to 0 and rebuilds the visible list from the whole buffer, using
     * the stored filter and case setting.
     */
    private void actionLogcatRestore() {
        String[] items = new String[] {
                rString(R.string.lc_restore_message)
        };
        String cancel_message = rString(R.string.cancel);
        String confirm_message = rString(R.string.confirm);
        mPanelSlide.clear(true);
        mPanelSlide.setLabel(R.string.lc_restore_list);
        mPanelSlide.setItemList(items, new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        mPanelSlide.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                cancel_message,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        actionClear();
                    }
                });
        mPanelSlide.setButton(
                DialogInterface.BUTTON_POSITIVE,
                confirm_message,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        actionClear();
                        clearPoint = 0;
                        logSubFilter = mPrefs.getString(LC_LOGFILTER, "");
                        logSubFilterCS = mPrefs.getBoolean(LC_LOGFLTR_CS, logSubFilterCS);
                        itemList = listFilter(logBuffer, logSubFilter, logSubFilterCS, clearPoint);
                        adapter.setList(itemList);
                        adapter.notifyDataSetChanged();
                    }
                });
        mPanelSlide.show();
    }
    /**
     * Each edit of the panel's text box filters the list immediately.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterLogcat(s);
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };
    /**
     * Trims the text, stores it as the filter and rebuilds itemList from logBuffer. The reader
     * thread reads the new filter on its next pass, so it applies to lines that arrive afterward.
     */
    public void filterLogcat(CharSequence s) {
        logSubFilter = s.toString().trim();
        logSubFilterCS = mPrefs.getBoolean(LC_LOGFLTR_CS, logSubFilterCS);
        mPrefs.edit().putString(LC_LOGFILTER, logSubFilter).commit();
        // The field is replaced, so lines the handler appends later go into the new list.
        itemList = listFilter(logBuffer, logSubFilter, logSubFilterCS, clearPoint);
        adapter.setList(itemList);
        adapter.notifyDataSetChanged();
    }
    /**
     * Items whose position in list is below clearPoint are skipped. For example, clearPoint 3
     * drops the first three entries. An empty filter keeps every remaining item, and a null
     * filter returns list itself. An item whose text throws is left out.
     */
    public List<LcMan_ListItem> listFilter(List<LcMan_ListItem> list, String filter, boolean casesensitive, int clearPoint) {
        if (filter == null) return list;

        List<LcMan_ListItem> filtered = new ArrayList<>();

        if (!casesensitive)
            filter = filter.toLowerCase(Locale.getDefault());

        int position = 0;
        for (LcMan_ListItem item : list) {
            if (position >= clearPoint) {
                try {
                    String extract = item.getText();
                    if (!casesensitive)
                        extract = extract.toLowerCase(Locale.getDefault());
                    // String.contains returns true for an empty filter, which is how an empty
                    // filter keeps every item.
                    if (extract.contains(filter))
                        filtered.add(item);
                } catch (Exception ignored) {
                    continue;
                }
            }
            position++;
        }
        return filtered;
    }
    /**
     * Runs on the main looper, so list and adapter changes made from reader messages happen on the
     * UI thread. Message 0 carries a line to show, 2 a line to buffer only, and 1 a request to
     * scroll to the last row.
     */
    private static class LogcatHandler extends Handler {
        private final LcMan lcMan;
        LogcatHandler(LcMan lcMan)
        {
            super(Looper.getMainLooper());
            this.lcMan = lcMan;
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                String string = (String) msg.obj;
                // Record ALL logBuffer even it's paused
                lcMan.logBuffer.add(new LcMan_ListItem(string, null, lcMan.skin));
            }
            // The buffer and the visible list each get their own item object. A failed file write
            // is swallowed, and the line is then already in both lists.
            if (msg.what == 0) {
                try {
                    String string = (String) msg.obj;
                    // Always record all logBuffer for search/filter
                    lcMan.logBuffer.add(new LcMan_ListItem(string, null, lcMan.skin));
                    // Add current item and update...
                    lcMan.itemList.add(new LcMan_ListItem(string, null, lcMan.skin));
                    // ...unless stopListRefresh
                    if (!lcMan.stopListRefresh)
                        lcMan.adapter.notifyDataSetChanged();
                    // Write to file unless stopRecLogcat
                    if (!lcMan.stopRecLogcat && lcMan.fwLogcat != null)
                        lcMan.fwLogcat.write(string+"\n\n");
                } catch (Exception ignored) {
                }
            }
            if (msg.what == 1) {
                // Selecting the last position scrolls the list to its newest line.
                lcMan.listview.setSelection(lcMan.listview.getCount() - 1);
            }
        }
    }
    /**
     * One handler per view; it holds this instance, so messages reach the lists of the view that
     * started the reader.
     */
    private final LogcatHandler logcatHandler = new LogcatHandler(this);

    /**
     * The flags are reset before the thread starts. A reader left over from stopLogcat is no
     * longer logcatThread, so it ends instead of running on with them.
     */
    public void startLogcat() {
        stopLogcat = false;
        pauseLogcat = false;
        barBtn0.setImageResource(R.drawable.ic_btn_pause);
        // The thread body compares itself with logcatThread, so only the most recently started
        // reader keeps running.
        logcatThread = new Thread() {
            @Override
            public void run() {
                // From API 16 on, try reading logcat through su (uid=0)
                BufferedReader bufInput = null;
                boolean suSuccess = false;
                boolean isJellyBeanUp = false;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN )
                    isJellyBeanUp = true;
                // The single-pass do-while lets each su failure break out to the direct-logcat
                // fallback with suSuccess still false.
                do {
                    if (!isJellyBeanUp) break;
                    try {
                        // su starts as an interactive shell. bufInput reads its output: first the
                        // reply to id, then logcat output if that reply shows root.
                        pLogcat = Runtime.getRuntime().exec(new String[] { "su" });
                        bufInput = new BufferedReader(new InputStreamReader(pLogcat.getInputStream()));
                    } catch (Exception e1) {
                        break;
                    }
                    try {
                        pLogcat.getOutputStream().write("id\n".getBytes());
                        pLogcat.getOutputStream().flush();
                        int timeout = 0;
                        // Polls every 100 ms for the reply to "id". It gives up after about 30
                        // seconds (301 polls), which leaves suSuccess false.
                        while (!bufInput.ready() && timeout <= 30000) {
                            Thread.sleep(100);
                            timeout += 100;
                        }
                        if (bufInput.ready()) {
                            String reply = bufInput.readLine();
                            if (reply != null && reply.contains("uid=0")) {
                                pLogcat.getOutputStream().write(("logcat *:" + "VDIWEF".charAt(logcatPriorityLevel) + "\n").getBytes());
                                pLogcat.getOutputStream().flush();
                                suSuccess = true;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } while (false);
                // A reader stopped during the su setup ends here: stopLogcat already destroyed its
                // process, and pLogcat may now be a newer reader's.
                if (stopLogcat || logcatThread != this)
                    return;

                // When su was tried but gave no root reply, the shell is told to exit, its streams
                // are closed and the process is destroyed before the fallback.
                if (isJellyBeanUp && !suSuccess) {
                    try {
                        pLogcat.getOutputStream().write("exit\n".getBytes());
                        pLogcat.getOutputStream().flush();
                    } catch (Exception ignored) {
                    }
                    try {
                        pLogcat.getOutputStream().close();
                        bufInput.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        pLogcat.destroy();
                    } catch (Exception ignored) {
                    }
                    pLogcat = null;
                }
                // Fallback for releases before API 16 and for a failed su: logcat runs directly
                // with the same level filter, and its output is read.
                if (!suSuccess) {
                    try {
                        pLogcat = Runtime.getRuntime().exec(new String[] { "logcat", "*:" + "VDIWEF".charAt(logcatPriorityLevel) });
                        bufInput = new BufferedReader(new InputStreamReader(pLogcat.getInputStream()));
                    } catch (Exception ignored) {
                    }
                }
                try {
                    // Each pass reads every line that is ready and then sleeps 100 ms. The filter
                    // is read once per pass, so an edit applies from the next pass on.
                    while (!stopLogcat && logcatThread == this) {
                        String substr;
                        if (logSubFilterCS)
                            substr = logSubFilter;
                        else
                            substr = logSubFilter.toLowerCase();
                        int count = 0;
                        while (bufInput.ready()) {
                            if (stopLogcat) break;
                            String mesg = bufInput.readLine();
                            // Lines that fail the filter, and every line while paused, go only to
                            // the buffer as message 2 and are not counted. They appear in the list
                            // only when listFilter rebuilds it.
                            if ((!logSubFilter.isEmpty() &&
                                    ((logSubFilterCS && !mesg.contains(substr)) ||
                                            (!logSubFilterCS && !mesg.toLowerCase().contains(substr)))) || pauseLogcat) {
                                Message.obtain(logcatHandler, 2, mesg).sendToTarget();
                                continue;
                            }
                            Message.obtain(logcatHandler, 0, mesg).sendToTarget();
                            logCount++;
                            // Trace: count starts at 0 and is checked before it grows, so the
                            // first scroll inside a batch comes on the 102nd shown line and then
                            // every 101 lines.
                            if (count > 100) {
                                // scrollToBottom on every 100 lines
                                Message.obtain(logcatHandler, 1).sendToTarget();
                                count = 0;
                            }
                            count++;
                        }
                        Thread.sleep(100);
                        // After a batch that showed at least one line, one more scroll message
                        // keeps the view at the bottom.
                        if (count > 0)
                            Message.obtain(logcatHandler, 1).sendToTarget();
                    }
                } catch (Exception ignored) {
                }
            }
        };
        logcatThread.start();
    }

    /**
     * Stops recording and the reader, then empties both lists, so a reader started afterward
     * begins with an empty display.
     */
    public void stopAll() {
        stopRecLogcat();
        stopLogcat();
        logBuffer.clear();
        itemList.clear();
    }
    /**
     * Used only after a level change, so the restarted reader builds its logcat filter from the
     * new level.
     */
    private void reloadLogcat() { // on changed logcatPriorityLevel (re-init recLogcat is not performed)
        stopAll();
        startLogcat();
    }
    /**
     * Only the flag and the icon change; the reader keeps sending lines, which go to the buffer
     * alone.
     */
    public void pauseLogcat() {
        pauseLogcat = true;
        barBtn0.setImageResource(R.drawable.ic_btn_play);
    }
    public void resumeLogcat() {
        pauseLogcat = false; // Resume getting the logs
        barBtn0.setImageResource(R.drawable.ic_btn_pause);
        // Resuming to scrollToBottom will be done in next message
    }
    /**
     * Destroying the process ends the output the reader is reading. Together with the flag, this
     * ends the reader's loop.
     */
    public void stopLogcat() {
        stopLogcat = true;
        barBtn0.setImageResource(R.drawable.ic_btn_play);
        if (pLogcat != null) {
            pLogcat.destroy();
            pLogcat = null;
        }
    }
    /**
     * Opens a file in LibLog's log directory named Log_ plus a local timestamp in the form
     * year-month-day_hour-minute-second. Every part after the year is padded to two digits, so
     * month 3 becomes 03. It then writes a header line with the current date and time.
     */
    private void startRecLogcat() {
        boolean ok = false;
        do {
            String recDir = LibLog.getLogDir();
            // Without a directory there is no recording; the code below restores the plain icon.
            if (recDir == null) break;
            Calendar cal = new GregorianCalendar();
            String timestamp = "" + cal.get(Calendar.YEAR);
            timestamp += "-" + (cal.get(Calendar.MONTH)+1 <= 9? "0":"") + ( cal.get(Calendar.MONTH)+1);
            timestamp += "-" + (cal.get(Calendar.DAY_OF_MONTH) <= 9? "0":"") + cal.get(Calendar.DAY_OF_MONTH);
            timestamp += "_" + (cal.get(Calendar.HOUR_OF_DAY) <= 9? "0":"") + cal.get(Calendar.HOUR_OF_DAY);
            timestamp += "-" + (cal.get(Calendar.MINUTE) <= 9? "0":"") + cal.get(Calendar.MINUTE);
            timestamp += "-" + (cal.get(Calendar.SECOND) <= 9? "0":"") + cal.get(Calendar.SECOND);

            // The directory is joined without a separator, so it is used exactly as returned, as a
            // prefix.
            String path = recDir + "Log_" + timestamp + ".txt";
            try {
                fwLogcat = new FileWriter(path);
                DateFormat df = DateFormat.getDateTimeInstance();
                String now = df.format(new Date());
                fwLogcat.write("---- " + now + " ----\n\n");
            } catch (Exception e) {
                // A file whose header could not be written is closed and dropped.
                try {
                    fwLogcat.close();
                } catch (Exception ignored) {
                }
                fwLogcat = null;
                break;
            }
            ok = true;
        } while (false);
        if (!ok) {
            stopRecLogcat = true;
            barBtn1.setImageResource(R.drawable.ic_btn_record);
            return;
        }
        // Recording starts only here, once the header is written; from now on the handler appends
        // each shown line followed by a blank line.
        stopRecLogcat = false;
        barBtn1.setImageResource(R.drawable.ic_btn_record_red);
    }
    /**
     * Writes a closing time line and closes the file, even when that line fails. fwLogcat becomes
     * null either way.
     */
    private void stopRecLogcat() {
        stopRecLogcat = true;
        barBtn1.setImageResource(R.drawable.ic_btn_record);
        if (fwLogcat != null) {
            try {
                DateFormat df = DateFormat.getDateTimeInstance();
                String now = df.format(new Date());
                try {
                    fwLogcat.write("---- " + now + " ----\n");
                } finally {
                    fwLogcat.close();
                }
            } catch (Exception ignored) {
            }
            fwLogcat = null;
        }
    }

    public void onReceiveData(int id, int dataType, Bundle data) {

    }

    /**
     * Looks up a string resource through this view's resources.
     */
    public String rString(int id) {
        return getResources().getString(id);
    }

    /**
     * Resolves a color resource with the context given at construction; assignUIWindow uses it for
     * every theme color.
     */
    private int rColor(int id) {
        return ContextCompat.getColor(mContext, id);
    }

    public Drawable rDrawable(int id) {
        return ContextCompat.getDrawable(mContext, id);
    }
}
