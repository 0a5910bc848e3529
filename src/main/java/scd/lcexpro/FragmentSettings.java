/*
 * Shows the app's logcat settings and swaps the library's stock preference dialogs for its own: a
 * single-choice AlertDialog for list preferences and a CustomDialog text input for edit-text
 * preferences. Each choice is written with a synchronous commit(). It then raises one or more
 * static PENDING_* flags on FragmentLogcat, so that screen can apply the change later. The static
 * key strings are filled in onActivityCreated, which runs before the user can open any dialog.
 * Those keys are what the click handlers compare against. The host activity must be an
 * ActivityMain, because initialize casts to it to set up the toolbar, search box, FAB menu and
 * bottom bar.
 */
package scd.lcexpro;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class FragmentSettings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Preference keys, resolved from string resources in onActivityCreated
    private static String LCEX_PREF_PRIORITY;
    private static String LCEX_PREF_TIMEFILTER;
    private static String LCEX_PREF_BUFFER;
    private static String LCEX_PREF_FORMAT;
    private static String LCEX_PREF_TAGFILTER;
    private static String LCEX_PREF_TBOXOPTION;
    private static String LCEX_PREF_BUFFERSIZE;
    private static String LCEX_PREF_SCROLLING;
    private static String LCEX_PREF_FILESPLIT;
    private static String LCEX_PREF_WAKELOCK;

    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded here, so onCreatePreferences has nothing to do;
        // setHasOptionsMenu(true) is what makes onCreateOptionsMenu get called.
        addPreferencesFromResource(R.xml.fragment_settings);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRootView = getView();
        // The keys are static so the anonymous dialog listeners can compare against them. Until
        // this line runs they are null, and key.equals(null) is simply false.
        LCEX_PREF_PRIORITY = getResources().getString(R.string.preferences_priority_level);
        LCEX_PREF_TIMEFILTER = getResources().getString(R.string.preferences_occurrence_time);
        LCEX_PREF_BUFFER = getResources().getString(R.string.preferences_logcat_buffer);
        LCEX_PREF_FORMAT = getResources().getString(R.string.preferences_logcat_format);
        LCEX_PREF_TAGFILTER = getResources().getString(R.string.preferences_filter_by_tag);
        LCEX_PREF_TBOXOPTION = getResources().getString(R.string.preferences_search_box);
        LCEX_PREF_BUFFERSIZE = getResources().getString(R.string.preferences_buffer_size);
        LCEX_PREF_SCROLLING = getResources().getString(R.string.preferences_scrolling);
        LCEX_PREF_FILESPLIT = getResources().getString(R.string.preferences_split_output);
        LCEX_PREF_WAKELOCK = getResources().getString(R.string.preferences_wakelock);
        initialize();
    }


    /**
     * Puts the activity's chrome into a fixed state for this screen: toolbar expanded and not
     * scrollable, no search box, FAB menu collapsed before it is hidden, and no bottom bar.
     */
    public void initialize() {
        ActivityMain activity = (ActivityMain) getActivity();
        activity.setTitle(getResources().getString(R.string.preferences_title));
        activity.expandToolbar();
        activity.hideSearchbox();
        activity.collapseFabMenu();
        activity.hideFabMenu();
        activity.hideBottomBar();
        activity.allowToolbarScroll(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so it never outlives the
        // visible fragment. Changes are actually handled in the dialog click handlers below.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        return super.onPreferenceTreeClick(preference);
    }


    /**
     * Picks the dialog by preference type. List and edit-text preferences get the app's own
     * dialogs, and every other type falls through to the default.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        final SharedPreferences prefs = preference.getSharedPreferences();
        final String key = preference.getKey();

        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            final CharSequence[] entries = listPreference.getEntries();
            // Reads the stored string, falling back to the preference's current value. If that
            // string is not among the entry values, findIndexOfValue returns -1 and no row is
            // preselected.
            final int clickedDialogEntryIndex = listPreference.findIndexOfValue(
                    prefs.getString(key, listPreference.getValue()));

            AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
            builder.setIcon(preference.getIcon());
            builder.setTitle(preference.getTitle());
            builder.setSingleChoiceItems(entries, clickedDialogEntryIndex,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the label shown at the tapped position. commit() writes
                            // synchronously, so FragmentLogcat sees the new value as soon as it
                            // checks its flags.
                            prefs.edit().putString(key, (String) entries[which]).commit();
                            String warningMessage;

                            // The priority, time, buffer, format and tag-filter keys change which
                            // log lines are read, so they request a full reload. The later keys
                            // each raise a narrower flag; for example, changing the buffer size
                            // sets only PENDING_BUFFERSIZE_REQUEST.
                            if (key.equals(LCEX_PREF_PRIORITY)) {
                                warningMessage = LibLog.isLogcatRecorderConnected() ?
                                        getResources().getString(R.string.settings_recwarning) : getResources().getString(R.string.settings_warning);
                                FragmentLogcat.PENDING_RELOAD_REQUEST = true;
                            }
                            if (key.equals(LCEX_PREF_TIMEFILTER)) {
                                warningMessage = LibLog.isLogcatRecorderConnected() ?
                                        getResources().getString(R.string.settings_recwarning) : getResources().getString(R.string.settings_warning);
                                FragmentLogcat.PENDING_RELOAD_REQUEST = true;
                            }
                            if (key.equals(LCEX_PREF_BUFFER)) {
                                warningMessage = LibLog.isLogcatRecorderConnected() ?
                                        getResources().getString(R.string.settings_recwarning) : getResources().getString(R.string.settings_warning);
                                FragmentLogcat.PENDING_RELOAD_REQUEST = true;
                            }
                            if (key.equals(LCEX_PREF_FORMAT)) {
                                warningMessage = LibLog.isLogcatRecorderConnected() ?
                                        getResources().getString(R.string.settings_recwarning) : getResources().getString(R.string.settings_warning);
                                FragmentLogcat.PENDING_RELOAD_REQUEST = true;
                            }
                            if (key.equals(LCEX_PREF_TBOXOPTION)) {
                                // Defaults to "case sensitive" when unset. Any other stored label
                                // turns case sensitivity off in LibLog immediately, and the flag
                                // asks FragmentLogcat to refilter.
                                String v = prefs.getString(LCEX_PREF_TBOXOPTION, "case sensitive");
                                LibLog.setLogcatCaseSensitive(v.equals("case sensitive"));
                                FragmentLogcat.PENDING_TBOXFILTER_REQUEST = true;
                            }
                            if (key.equals(LCEX_PREF_BUFFERSIZE)) {
                                FragmentLogcat.PENDING_BUFFERSIZE_REQUEST = true;
                            }
                            if (key.equals(LCEX_PREF_SCROLLING)) {
                                FragmentLogcat.PENDING_SCROLLING_REQUEST = true;
                            }
                            if (key.equals(LCEX_PREF_FILESPLIT)) {
                                FragmentLogcat.PENDING_FILESPLIT_REQUEST = true;
                            }
                            if (key.equals(LCEX_PREF_WAKELOCK)) {
                                FragmentLogcat.PENDING_WAKELOCK_REQUEST = true;
                            }

                            // A blank or whitespace-only tag filter is rewritten as "none". For
                            // example, "   " is stored as "none", keeping the stored value
                            // non-empty.
                            if (key.equals(LCEX_PREF_TAGFILTER)) {
                                warningMessage = LibLog.isLogcatRecorderConnected() ?
                                        getResources().getString(R.string.settings_recwarning) : getResources().getString(R.string.settings_warning);
                                String tagFilter = prefs.getString(LCEX_PREF_TAGFILTER, "");
                                if (tagFilter.trim().length() == 0) {
                                    prefs.edit().putString(LCEX_PREF_TAGFILTER, "none").commit();
                                }
                                FragmentLogcat.PENDING_RELOAD_REQUEST = true;
                            }

                            // Tapping a row both saves and closes the dialog, so the list needs no
                            // confirm button; Cancel only dismisses it.
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
            CustomDialog.makeAlertDialogRounded(preference.getContext(), dialog);

        } else if (preference instanceof EditTextPreference) {
            // A stored "none" is shown as an empty field. On confirm the text is trimmed and an
            // empty result is stored as "none", so "  MyTag " becomes "MyTag" and "  " becomes
            // "none". Confirming always requests a reload, whatever the key.
            final String storedText = prefs.getString(key, "");

            CustomDialog dialog = new CustomDialog(preference.getContext(), CustomDialog.MODE_INPUT);
            dialog.setIcon(preference.getIcon());
            dialog.setTitle(preference.getTitle());
            dialog.setSubtitle("");
            dialog.setEditText("none".equals(storedText) ? "" : storedText);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            String s = dialog.getEditText().trim();
                            prefs.edit().putString(key, s.isEmpty() ? "none" : s).commit();
                            FragmentLogcat.PENDING_RELOAD_REQUEST = true;
                            di.dismiss();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                        }
                    });
            dialog.show();
        }
        else {
            // Preference types not handled above keep the library's default dialog behaviour.
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Returns input as a Spannable and calls setSpan with the same span object at every match of
     * s. The search resumes one past each match, so matches can overlap: in "aaa" with s "aa" it
     * visits positions 0 and 1. If s is not found, the text comes back with no span.
     */
    public Spannable setLink(String input, String s, ClickableSpan span) {
        Spannable spannable = SpannableStringBuilder.valueOf(input);
        int length = s.length();
        int pos = input.indexOf(s);
        while (pos >= 0) {
            spannable.setSpan(span, pos, pos + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = input.indexOf(s, pos + 1);
        }
        return spannable;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only inflates menu_settings, and onOptionsItemSelected leaves item handling to the
        // superclass.
        inflater.inflate(R.menu.menu_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
