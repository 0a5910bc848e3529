/*
 * Shows two pairs of radio buttons, one for theme and one for UI mode, and passes the user's
 * choice to ActivityMain. The initial checks come from the default shared preferences, where a
 * missing value counts as 1. Each pair is kept mutually exclusive by hand in one shared listener,
 * so the buttons need not share a group. onCreateView must set mPrefs and mRootView before
 * initialize() runs, because initialize reads both.
 */
package scd.lcexpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

public class FragmentUISettings extends Fragment  {

    private static final String LCEX_PREF_THEME = "lcex_theme";
    private static final String LCEX_PREF_UIMODE = "lcex_uimode";

    private SharedPreferences mPrefs;
    private View mRootView;
    private RadioButton rbThemeLight;
    private RadioButton rbThemeDark;
    private RadioButton rbUIModeFlt;
    private RadioButton rbUIModeBar;

    /**
     * Acts only when a button becomes checked. Unchecking its partner fires this listener again
     * with checked false, and that call matches nothing. Light maps to applyTheme(0) and dark to
     * applyTheme(1); rbUIModeFlt maps to applyUIMode(0) and rbUIModeBar to applyUIMode(1). When
     * the fragment is detached and activity is null, nothing happens, not even the partner
     * uncheck.
     */
    private final CompoundButton.OnCheckedChangeListener rbCheckedChangedListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            ActivityMain activity = ((ActivityMain)getActivity());
            if (activity != null) {
                if (compoundButton.equals(rbThemeLight) && checked) {
                    rbThemeDark.setChecked(false);
                    activity.applyTheme(0);
                    return;
                }
                if (compoundButton.equals(rbThemeDark) && checked) {
                    rbThemeLight.setChecked(false);
                    activity.applyTheme(1);
                    return;
                }
                if (compoundButton.equals(rbUIModeFlt) && checked) {
                    rbUIModeBar.setChecked(false);
                    activity.applyUIMode(0);
                    return;
                }
                if (compoundButton.equals(rbUIModeBar) && checked) {
                    rbUIModeFlt.setChecked(false);
                    activity.applyUIMode(1);
                    return;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // With readAgain false, defaults from fragment_settings are written only the first time,
        // so values the user has already changed are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_settings, false);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mRootView = inflater.inflate(R.layout.fragment_ui_settings, container, false);
        setHasOptionsMenu(true);
        initialize();
        return mRootView;
    }

    public void initialize() {
        ActivityMain activity = (ActivityMain) getActivity();
        activity.setTitle(getResources().getString(R.string.preferences_ui_title));
        activity.expandToolbar();
        activity.hideSearchbox();
        activity.collapseFabMenu();
        activity.hideFabMenu();
        activity.hideBottomBar();
        activity.allowToolbarScroll(false);

        // A missing value defaults to 1, so on first run the dark and bar buttons start checked.
        int theme = mPrefs.getInt(LCEX_PREF_THEME, 1);
        int uiMode = mPrefs.getInt(LCEX_PREF_UIMODE, 1);

        rbThemeLight = mRootView.findViewById(R.id.rb_theme_light);
        // The checked state is set before the listener is attached, so restoring it does not call
        // applyTheme or applyUIMode.
        rbThemeLight.setChecked(theme == 0);
        rbThemeLight.setOnCheckedChangeListener(rbCheckedChangedListener);

        rbThemeDark = mRootView.findViewById(R.id.rb_theme_dark);
        rbThemeDark.setChecked(theme == 1);
        rbThemeDark.setOnCheckedChangeListener(rbCheckedChangedListener);

        rbUIModeFlt = mRootView.findViewById(R.id.rb_mode_flt);
        rbUIModeFlt.setChecked(uiMode == 0);
        rbUIModeFlt.setOnCheckedChangeListener(rbCheckedChangedListener);

        rbUIModeBar = mRootView.findViewById(R.id.rb_mode_bar);
        rbUIModeBar.setChecked(uiMode == 1);
        rbUIModeBar.setOnCheckedChangeListener(rbCheckedChangedListener);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_ui_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
