/*
 * Hosts the app's main screen. It reads a light or dark theme from preferences before inflating
 * the layout, then wires up the toolbar, a floating action menu, a bottom button bar and a
 * navigation drawer, and opens the log section first. Drawer picks and back presses go through the
 * setFragment* methods, which set mCurFragment at once and leave the view swap to switchContent,
 * whose transaction runs 250ms later. Buttons pass their view ids or indexes to the current
 * FragmentLogcat, and the clear button also accepts a double tap. Lifecycle callbacks start
 * LcexService when the activity leaves the screen with the recorder connected, and stop it on
 * return, unless a theme restart is flagged.
 */
package scd.lcexpro;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import scd.lcexpro.floating.StandOutWindow;
import scd.lcexpro.floating.WinMan;

/**
 * Registered as its own drawer listener in initializeNavigationDrawer, so onNavigationItemSelected
 * receives every drawer tap.
 */
public class ActivityMain extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Stored as an int: 0 picks the light style and any other value the dark one. Reads default to
     * 1, and onCreate seeds the value from the system night mode on first launch.
     */
    public static final String LCEX_PREF_THEME = "lcex_theme";
    public static final String LCEX_PREF_UIMODE = "lcex_uimode";
    /**
     * Set to true just before a theme restart. While it is true, onPause and onDestroy neither
     * start LcexService nor stop the fragment's work. onDestroy clears it again, so it covers a
     * single teardown.
     */
    private static final String LCEX_PREF_FAST_RESTART = "lcex_fast_restart";
    /**
     * Preference key whose value lists denied permission names, each followed by a comma.
     */
    public static final String PERMISSION_DENIED_BEFORE = "PERM_DENIED_BEFORE";
    /**
     * Receives the filter extra of an ACTION_REC intent; this class only writes it.
     */
    private static final String LCEX_PREF_TBOXFILTER = "lcex_tboxfilter";

    /**
     * 22 comes back from the overlay settings screen through onActivityResult. 23 and 24 tag
     * notification permission requests, and only 23 retries the floating window once it is
     * granted.
     */
    public static final int PERMISSION_REQUEST_CODE_DRAW_OVERLAY = 22;
    public static final int PERMISSION_REQUEST_CODE_NOTIF_FLOAT = 23;
    public static final int PERMISSION_REQUEST_CODE_NOTIF_REC = 24;

    /**
     * The floating tag names no fragment: setFragment sends it to startFloatingLogcat instead of a
     * transaction, and switchContent never looks it up.
     */
    private static final String TAG_FLOATING_LOGCAT = "floating_logcat";
    private static final String TAG_FRAGMENT_LOGCAT = "logcat";
    private static final String TAG_FRAGMENT_PERAPP = "perapp";
    private static final String TAG_FRAGMENT_SAVED_LIST = "saved_list";
    private static final String TAG_FRAGMENT_SAVED_LOG = "saved_log";
    private static final String TAG_FRAGMENT_DMESG = "dmesg";
    private static final String TAG_FRAGMENT_SETTINGS = "settings";
    private static final String TAG_FRAGMENT_UI_SETTINGS = "ui_settings";
    private static final String TAG_FRAGMENT_INFO = "info";


    /**
     * Bound to the main looper; switchContent posts its delayed fragment transactions here.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * One FragmentLogcat reused on every return to the log section, so its state survives
     * switches; setFragmentLogcat creates it lazily.
     */
    public Fragment mLogFragment;
    /**
     * The section most recently chosen. It is assigned before switchContent's delayed commit, so
     * for up to 250ms it may not be attached yet.
     */
    public Fragment mCurFragment;
    private SharedPreferences mPrefs;

    private Toolbar mToolbar;
    private CharSequence mTitle;

    private FloatingActionsMenu mFloatingActionsMenu;
    private FloatingActionButton mFab1;
    private FloatingActionButton mFab2;
    private FloatingActionButton mFab3;
    private FloatingActionButton mFab4;
    private FloatingActionButton mFab5;
    /**
     * Cross-fades the FAB frame between transparent and translucent black as the menu expands and
     * collapses.
     */
    private TransitionDrawable mDimBackground;
    private FrameLayout mFabFrameLayout;
    /**
     * Button indexes 0 to 4 follow the addButton order in initializeBottomBar.
     */
    private ButtonBar mButtonBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Default values are written first, so later reads of the settings find them. The false
        // argument skips this once defaults have been applied.
        PreferenceManager.setDefaultValues(this, R.xml.fragment_settings, false);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On first launch the theme follows the system: night mode yes stores 1 (dark), otherwise
        // 0 (light). commit writes synchronously, before the read below.
        if (!mPrefs.contains(LCEX_PREF_THEME)) {
            boolean darkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            mPrefs.edit().putInt(LCEX_PREF_THEME, darkTheme ? 1 : 0).commit();
        }

        if (mPrefs.getInt(LCEX_PREF_THEME, 1) == 0)
            setTheme(R.style.AppThemeLight);
        else setTheme(R.style.AppThemeDark);

        // setTheme must run before super.onCreate and setContentView; otherwise the views are
        // inflated with the default theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Installed after setContentView, because the insets listener looks up the drawer, app
        // bar, toolbar and coordinator views.
        handleEdgeToEdge();

        initializeToolbar();

        // Only two values reach initializeFAB: portrait gives 0 and landscape 2. Any other
        // orientation, such as undefined, stays 0 and uses the portrait buttons.
        int orientation = getResources().getConfiguration().orientation;
        int orientationType = 0;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            orientationType = 0;
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            orientationType = 2;
        initializeFAB(orientationType);

        initializeBottomBar();
        initializeNavigationDrawer();
        // switchContent commits the log fragment 250ms later. The findFragmentByTag calls below
        // therefore return a fragment only when the manager already holds one, as after state
        // restore; otherwise the recorder calls are skipped.
        setLogcat();

        // The background service is stopped while the activity is in front; onPause or onDestroy
        // starts it again if the recorder is still connected.
        if (LcexService.isRunning)
            stopService(new Intent(getApplicationContext(), LcexService.class));

        // ACTION_REC stores an optional filter and connects the recorder; ACTION_STOP disconnects
        // it. Each acts on the log fragment only when it is found.
        String action = getIntent().getAction();
        if (action != null) {
            if (action.equals("scd.lcexpro.ACTION_REC")) {
                String filter = getIntent().getStringExtra("scd.lcexpro.EXTRA_FILTER");
                if (filter != null) {
                    mPrefs.edit().putString(LCEX_PREF_TBOXFILTER, filter).commit();
                }
                FragmentLogcat fl = (FragmentLogcat) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
                if (fl != null) {
                    fl.connectLogcatRecorder(true);
                }
            }
            if (action.equals("scd.lcexpro.ACTION_STOP")) {
                FragmentLogcat fl = (FragmentLogcat) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
                if (fl != null) {
                    fl.disconnectLogcatRecorder(true);
                }
            }
        }

        Eula.show(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the front, so a service started on leaving is stopped again here.
        if (LcexService.isRunning)
            stopService(new Intent(getApplicationContext(), LcexService.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recording moves to LcexService when the activity leaves the front with the recorder
        // connected, unless a theme restart is flagged or the service is already marked running.
        boolean isRecorderConnected = LibLog.isLogcatRecorderConnected();
        boolean isFastRestart = mPrefs.getBoolean(LCEX_PREF_FAST_RESTART, false);
        if (isRecorderConnected &&
                !isFastRestart &&
                !LcexService.isRunning)
            startService(new Intent(getApplicationContext(), LcexService.class));
        FragmentLogcat fl = (FragmentLogcat) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
        if (fl != null) {
            // Without a connected recorder, the fragment's work stops only when the activity is
            // really finishing; a plain pause leaves it running. The wakelock is released on every
            // pause in which the fragment is found.
            if (!isRecorderConnected &&
                    !isFastRestart &&
                    isFinishing())
                fl.stopAll();
            fl.clearWakelock();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handoff is the same as in onPause, but here the fragment's work stops whenever the
        // recorder is disconnected, finishing or not.
        boolean isRecorderConnected = LibLog.isLogcatRecorderConnected();
        boolean isFastRestart = mPrefs.getBoolean(LCEX_PREF_FAST_RESTART, false);
        if (isRecorderConnected &&
                !isFastRestart &&
                !LcexService.isRunning)
            startService(new Intent(getApplicationContext(), LcexService.class));
        // Reset after the read above, so the relaunched activity starts with the flag cleared.
        mPrefs.edit().putBoolean(LCEX_PREF_FAST_RESTART, false).commit();
        FragmentLogcat fl = (FragmentLogcat) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
        if (fl != null) {
            if (!isRecorderConnected &&
                    !isFastRestart)
                fl.stopAll();
            fl.clearWakelock();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps in order: close an open drawer; go from a saved log to the saved list; go
        // from any other non-log section to the log section and check its drawer item; from the
        // log section, hand off or stop recording as exit does, then finish.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (mCurFragment instanceof FragmentSavedLog) {
                setFragment(TAG_FRAGMENT_SAVED_LIST);
            } else {
                if (!(mCurFragment instanceof FragmentLogcat)) {
                    setLogcat();
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    navigationView.setCheckedItem(R.id.nav_logcat);
                } else {
                    // Unlike onPause and onDestroy, this path does not consult the fast-restart
                    // flag.
                    boolean isRecorderConnected = LibLog.isLogcatRecorderConnected();
                    if (isRecorderConnected && !LcexService.isRunning)
                        startService(new Intent(getApplicationContext(), LcexService.class));
                    FragmentLogcat fl = (FragmentLogcat) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
                    if (fl != null) {
                        if (!isRecorderConnected)
                            fl.stopAll();
                        fl.clearWakelock();
                    }
                    finish();
                }
            }
        }
    }

    /**
     * Any exception while opening or reading the raw resource is swallowed. The result can be
     * empty, or hold only the entries read before the failure.
     */
    public Properties loadPropertiesFromRaw(int resourceId) {
        Properties props = new Properties();
        try (InputStream in = getResources().openRawResource(resourceId)) {
            props.load(in);
        } catch (Exception ignore) {
        }
        return props;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is kept in mTitle because onCreateOptionsMenu reapplies it to the toolbar. The
        // action bar is null until setSupportActionBar runs.
        mTitle = title;
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(mTitle);
        }
    }

    public void setLogcat() {
        setFragment(TAG_FRAGMENT_LOGCAT);
    }

    /**
     * Maps a tag to its section; unknown tags do nothing. The saved-log tag is not handled,
     * because that section needs the arguments that setFragmentSavedLog supplies.
     */
    public void setFragment(String tag) {
        if (tag.equals(TAG_FRAGMENT_LOGCAT))
            setFragmentLogcat();
        else if (tag.equals(TAG_FRAGMENT_PERAPP))
            setFragmentPerapp();
        else if (tag.equals(TAG_FLOATING_LOGCAT))
            startFloatingLogcat();
        else if (tag.equals(TAG_FRAGMENT_SAVED_LIST))
            setFragmentSavedList();
        else if (tag.equals(TAG_FRAGMENT_DMESG))
            setFragmentDmesg();
        else if (tag.equals(TAG_FRAGMENT_UI_SETTINGS))
            setFragmentUISettings();
        else if (tag.equals(TAG_FRAGMENT_INFO))
            setFragmentInfo();
        else if (tag.equals(TAG_FRAGMENT_SETTINGS))
            setFragmentSettings();
    }


    private void handleEdgeToEdge() {
        // With decor fitting off, content draws behind the system bars, so the listener below pads
        // and sizes the views itself whenever insets reach the drawer.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View drawerView = findViewById(R.id.nav_view);
        ViewCompat.setOnApplyWindowInsetsListener(drawerView, (v, windowInsets) -> {

            // Only navigation bar insets come from the dispatch; the status bar height is taken
            // from LibUtil.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

            int statusBarHeight = LibUtil.getStatusBarHeight(this);

            DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) v.getLayoutParams();
            // A left inset under 50px leaves the drawer at its content width. A larger one, as
            // with a left-hand navigation bar in landscape, fixes the width at 320dp and pads the
            // drawer by the inset.
            drawerParams.width = insets.left < 50 ? DrawerLayout.LayoutParams.WRAP_CONTENT : LibUtil.dip2pix(this, 320);
            v.setLayoutParams(drawerParams);
            v.setPadding(insets.left, 0, 0, 0);
            ((NavigationView) v).getChildAt(0).setPadding(0, 0, 0, insets.bottom);
            // The overlay view gets exactly the status bar height.
            View overlay = v.findViewById(R.id.nav_view_overlay);
            overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    statusBarHeight));

            // App bar height grows by 46dp while the search box shows. Example: a 72px status bar
            // and a 168px toolbar give height 240 and margin 48, so the app bar is 288px tall, its
            // top padding is 48*3/5 = 28px and the toolbar's top margin is 48px.
            int height = statusBarHeight + LibUtil.getToolbarHeight(this) +
                    (isSearchboxVisible() ? LibUtil.dip2pix(this, 46) : 0);
            int margin = statusBarHeight * 2 / 3;
            View vLayout = findViewById(R.id.appBarLayout);
            vLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, height + margin));
            vLayout.setPadding(0, margin * 3 / 5, 0, vLayout.getPaddingBottom());
            View toolBar = findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolBar.getLayoutParams();
            toolbarParams.topMargin = margin;
            toolBar.setLayoutParams(toolbarParams);

            View vCoordinator = findViewById(R.id.coordinator);
            // The coordinator is padded by all four navigation bar insets, which keeps the content
            // and the FAB clear of that bar.
            vCoordinator.setPadding(insets.left, insets.top, insets.right, insets.bottom);

            // The insets are returned unconsumed, so views further down still receive them.
            return windowInsets;
        });
    }

    public void initializeToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        // setSupportActionBar must come before setTitle and the getSupportActionBar calls below;
        // otherwise they find no action bar.
        mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        setSupportActionBar(mToolbar);
        setTitle(getString(R.string.app_name));
        // Before Lollipop the app bar casts no elevation shadow, so a separate shadow view is
        // shown instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void collapseToolbar() {
        ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(false, true);
    }

    public void expandToolbar() {
        ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(true, true);
    }

    /**
     * true lets the toolbar scroll away and come back on any upward scroll; false pins it. The
     * existing params object is changed in place.
     */
    public void allowToolbarScroll(boolean b) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        if (b)
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        else
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
    }

    public boolean isSearchboxVisible() {
        // Read by the insets listener to decide whether the app bar height includes the 46dp
        // search row.
        return findViewById(R.id.lcex_searchbox).getVisibility() == View.VISIBLE;
    }

    /**
     * The app bar is resized to fit the 46dp search row, and invalidateOptionsMenu has the menu
     * prepared again. Example: a 72px status bar gives margin 72/3*2 = 48.
     */
    public void showSearchbox() {
        findViewById(R.id.lcex_searchbox).setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
        int statusBarHeight = LibUtil.getStatusBarHeight(this);
        int height = statusBarHeight + LibUtil.getToolbarHeight(this) + LibUtil.dip2pix(this, 46);
        int margin = statusBarHeight / 3 * 2;
        findViewById(R.id.appBarLayout)
                .setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, height + margin));
    }

    /**
     * Mirror of showSearchbox without the 46dp row.
     */
    public void hideSearchbox() {
        findViewById(R.id.lcex_searchbox).setVisibility(View.GONE);
        invalidateOptionsMenu();
        int statusBarHeight = LibUtil.getStatusBarHeight(this);
        int height = statusBarHeight + LibUtil.getToolbarHeight(this);
        int margin = statusBarHeight / 3 * 2;
        findViewById(R.id.appBarLayout)
                .setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, height + margin));
    }

    public EditText getSearchboxEditText() {
        return findViewById(R.id.lcex_tbox);
    }

    public ImageView getSearchboxClearButton() {
        return findViewById(R.id.lcex_tclr);
    }


    public void initializeFAB(int orientationType) {

        // Layer 0 is transparent and layer 1 black with alpha byte 0x98. Cross-fading fades the
        // first layer out while the second fades in, rather than drawing over it.
        mDimBackground = new TransitionDrawable(
                new Drawable[]{
                        new ColorDrawable(Color.TRANSPARENT),
                        new ColorDrawable(0x98000000)
                });
        mDimBackground.setCrossFadeEnabled(true);
        mFabFrameLayout = findViewById(R.id.fab_layout);
        mFabFrameLayout.setBackgroundDrawable(mDimBackground);

        // Portrait (0, 1) and landscape (2, 3) use separate button sets with _land ids; any other
        // value leaves the FAB fields unset. The clear button gets the tap-counting listener and
        // the others the single-action one.
        switch (orientationType) {
            case 0: // portrait
            case 1:
                mFloatingActionsMenu = findViewById(R.id.fam);
                mFloatingActionsMenu.setOnFloatingActionsMenuUpdateListener(famUpdateListener);
                mFab1 = findViewById(R.id.fab_1);
                mFab1.setIcon(R.drawable.ic_media_pause);
                mFab1.setOnClickListener(fabOnClickListener);
                mFab2 = findViewById(R.id.fab_2);
                mFab2.setIcon(R.drawable.ic_media_record_mod);
                mFab2.setOnClickListener(fabOnClickListener);
                mFab3 = findViewById(R.id.fab_3);
                mFab3.setIcon(R.drawable.ic_menu_preferences);
                mFab3.setOnClickListener(fabOnClickListener);
                mFab4 = findViewById(R.id.fab_4);
                mFab4.setIcon(R.drawable.ic_menu_clear_playlist);
                mFab4.setOnClickListener(fabMultiClickListener);
                mFab5 = findViewById(R.id.fab_5);
                mFab5.setIcon(R.drawable.ic_menu_save);
                mFab5.setOnClickListener(fabOnClickListener);
                break;
            case 2: // landscape
            case 3:
                mFloatingActionsMenu = findViewById(R.id.fam_land);
                mFloatingActionsMenu.setOnFloatingActionsMenuUpdateListener(famUpdateListener);
                mFab1 = findViewById(R.id.fab_1_land);
                mFab1.setIcon(R.drawable.ic_media_pause);
                mFab1.setOnClickListener(fabOnClickListener);
                mFab2 = findViewById(R.id.fab_2_land);
                mFab2.setIcon(R.drawable.ic_media_record_mod);
                mFab2.setOnClickListener(fabOnClickListener);
                mFab3 = findViewById(R.id.fab_3_land);
                mFab3.setIcon(R.drawable.ic_menu_preferences);
                mFab3.setOnClickListener(fabOnClickListener);
                mFab4 = findViewById(R.id.fab_4_land);
                mFab4.setIcon(R.drawable.ic_menu_clear_playlist);
                mFab4.setOnClickListener(fabMultiClickListener);
                mFab5 = findViewById(R.id.fab_5_land);
                mFab5.setIcon(R.drawable.ic_menu_save);
                mFab5.setOnClickListener(fabOnClickListener);
                break;
            default:
                break;
        }
    }

    public FloatingActionsMenu.OnFloatingActionsMenuUpdateListener famUpdateListener =
            new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    // Dims over 250ms and makes any touch on the dimmed frame collapse the menu.
                    // Returning false lets the touch carry on to other handlers.
                    mDimBackground.startTransition(250);
                    mFabFrameLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mFloatingActionsMenu.collapse();
                            return false;
                        }
                    });
                }

                @Override
                public void onMenuCollapsed() {
                    // Reverses the dim and removes the touch hook, so the frame stops reacting to
                    // touches once the menu is closed.
                    mDimBackground.reverseTransition(250);
                    mFabFrameLayout.setOnTouchListener(null);
                }
            };

    public View.OnClickListener fabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored unless the log section is current. The tapped view's id tells the fragment
            // which action to run, and false marks a single tap.
            if (mCurFragment instanceof FragmentLogcat) {
                collapseFabMenu();
                ((FragmentLogcat) mCurFragment).applyAction(v.getId(), false);
            }
        }
    };

    private final View.OnClickListener fabMultiClickListener = new View.OnClickListener() {
        int n_click = 0;

        @Override
        public void onClick(View v) {
            if (mCurFragment instanceof FragmentLogcat) {
                final int fabResId = v.getId();
                // Only the clear-button ids, portrait and landscape, pass this check.
                if (fabResId != R.id.fab_4 && fabResId != R.id.fab_4_land)
                    return;
                // n_click belongs to the listener and is shared by all taps. Example: two taps
                // within 300ms count 2 and run the double action; one tap runs the single action;
                // three or more match neither branch, so nothing runs before the reset.
                n_click++;
                // The tapped logcat fragment is kept, as another section may be shown within 300ms
                final FragmentLogcat logcat = (FragmentLogcat) mCurFragment;
                // 300ms after the first click, the clicks are evaluated and n_click is reset
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        collapseFabMenu();
                        if (n_click == 1)
                            logcat.applyAction(fabResId, false);
                        if (n_click == 2)
                            logcat.applyAction(fabResId, true);
                        n_click = 0;
                    }
                };
                // Only the first tap of a burst schedules the evaluation; later taps just raise
                // the count. The menu collapses when the task runs, not at the tap.
                if (n_click == 1) {
                    new Handler(Looper.getMainLooper()).postDelayed(task, 300);
                }
            }
        }
    };

    /**
     * Ids 1 to 5 select the matching button; other ids are ignored.
     */
    public void setFabDrawable(int id, int drawableId) {
        switch (id) {
            case 1:
                mFab1.setIcon(drawableId);
                break;
            case 2:
                mFab2.setIcon(drawableId);
                break;
            case 3:
                mFab3.setIcon(drawableId);
                break;
            case 4:
                mFab4.setIcon(drawableId);
                break;
            case 5:
                mFab5.setIcon(drawableId);
                break;
        }
    }

    /**
     * Returns whichever menu initializeFAB picked, portrait or landscape.
     */
    public FloatingActionsMenu getFabMenu() {
        return mFloatingActionsMenu;
    }

    public void showFabMenu() {
        mFloatingActionsMenu.setVisibility(View.VISIBLE);
    }

    public void hideFabMenu() {
        mFloatingActionsMenu.setVisibility(View.GONE);
    }

    public void expandFabMenu() {
        mFloatingActionsMenu.expand();
    }

    public void collapseFabMenu() {
        mFloatingActionsMenu.collapse();
    }

    public void initializeBottomBar() {
        mButtonBar = findViewById(R.id.bottom_bar);
        // Translucent dark background; the alpha byte is 0xdf.
        mButtonBar.setBackgroundColor(0xdf2e3a40);
        mButtonBar.resetBottomBar();
        // The order of these calls fixes the indexes the listener receives: 0 pause, 1 record, 2
        // preferences, 3 clear, 4 save.
        mButtonBar.addButton(rDrawable(R.drawable.ic_media_pause), rString(R.string.action_playpause));
        mButtonBar.addButton(rDrawable(R.drawable.ic_media_record_mod), rString(R.string.action_record));
        mButtonBar.addButton(rDrawable(R.drawable.ic_menu_preferences), rString(R.string.action_settings));
        mButtonBar.addButton(rDrawable(R.drawable.ic_menu_clear_playlist), rString(R.string.action_clear));
        mButtonBar.addButton(rDrawable(R.drawable.ic_menu_save), rString(R.string.action_save));
        mButtonBar.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
            int n_click = 0;

            @Override
            public void onItemClick(View v, final int which) {
                // Every index except 3 goes straight to the current fragment as a single action.
                // Index 3 gets the same 300ms tap counting as the clear FAB, without collapsing
                // any menu.
                if (which != 3) {
                    ((FragmentLogcat) mCurFragment).applyBarAction(which, false);
                    return;
                }
                n_click++;
                // The tapped logcat fragment is kept, as another section may be shown within 300ms
                final FragmentLogcat logcat = (FragmentLogcat) mCurFragment;
                // 300ms after the first click, the clicks are evaluated and n_click is reset
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (n_click == 1)
                            logcat.applyBarAction(which, false);
                        if (n_click == 2)
                            logcat.applyBarAction(which, true);
                        n_click = 0;
                    }
                };
                if (n_click == 1) {
                    new Handler(Looper.getMainLooper()).postDelayed(task, 300);
                }
            }
        });
    }

    public ButtonBar getBottomBar() {
        return mButtonBar;
    }

    public void showBottomBar() {
        mButtonBar.setVisibility(View.VISIBLE);
    }

    public void hideBottomBar() {
        mButtonBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_main is inflated only while the drawer is open, and the stored title is put back on
        // the toolbar then; otherwise the default menu handling applies.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            mToolbar.setTitle(mTitle);
        } else {
            return super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        boolean isDrawerOpen = false;
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            isDrawerOpen = true;
        }
        // Every item, including any a fragment added, is hidden while the drawer is open and shown
        // otherwise.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(!isDrawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button, which shows the menu icon set in initializeToolbar, toggles the drawer
        // open or closed.
        if (id == android.R.id.home) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves the app the way back does from the log section: with the recorder connected the
     * service takes over, otherwise the fragment's work stops. The wakelock is released whenever
     * the fragment is found.
     */
    public void exit() {
        boolean isRecorderConnected = LibLog.isLogcatRecorderConnected();
        if (isRecorderConnected && !LcexService.isRunning)
            startService(new Intent(getApplicationContext(), LcexService.class));
        FragmentLogcat fl = (FragmentLogcat) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
        if (fl != null) {
            if (!isRecorderConnected)
                fl.stopAll();
            fl.clearWakelock();
        }
        finish();
    }

    public void initializeNavigationDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_logcat);
        // ColorStateList uses the first spec whose states all match. A checked item therefore
        // always gets the first color, and any other enabled item the second.
        int[][] states = {
                // Checked item
                new int[]{android.R.attr.state_checked},
                // Unchecked states
                new int[]{android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                // Disabled
                new int[]{-android.R.attr.state_enabled}
        };
        int[] iconColors;
        // Theme 0 uses the light palette and any other value the dark one, matching the setTheme
        // choice in onCreate.
        if (mPrefs.getInt(LCEX_PREF_THEME, 1) == 0)
            iconColors = new int[]{
                    0xFF2060B0, 0xFF707070, 0xFF707070, 0xFF707070,
                    // Last one is for disabled
                    0xFF808080
            };
        else
            iconColors = new int[]{
                    0xFF80D0FF, 0xFFC0C0C0, 0xFFC0C0C0, 0xFFC0C0C0,
                    // Last one is for disabled
                    0xFF808080
            };
        navigationView.setItemIconTintList(new ColorStateList(states, iconColors));
        int[] textColors;
        if (mPrefs.getInt(LCEX_PREF_THEME, 1) == 0)
            textColors = new int[]{
                    0xFF2060B0, 0xFF505050, 0xFF505050, 0xFF505050,
                    // Last one is for disabled
                    0xFF808080
            };
        else
            textColors = new int[]{
                    0xFF80D0FF, 0xFFE0E0E0, 0xFFE0E0E0, 0xFFE0E0E0,
                    // Last one is for disabled
                    0xFF808080
            };
        navigationView.setItemTextColor(new ColorStateList(states, textColors));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The perapp and saved-log sections have no drawer entry here. Quit calls finish directly
        // and leaves the service handoff to onPause and onDestroy.
        if (id == R.id.nav_logcat) {
            setFragmentLogcat();
        } else if (id == R.id.nav_floating) {
            startFloatingLogcat();
        } else if (id == R.id.nav_saved) {
            setFragmentSavedList();
        } else if (id == R.id.nav_dmesg) {
            setFragmentDmesg();
        } else if (id == R.id.nav_settings) {
            setFragmentSettings();
        } else if (id == R.id.nav_ui) {
            setFragmentUISettings();
        } else if (id == R.id.nav_info) {
            setFragmentInfo();
        } else if (id == R.id.nav_quit) {
            finish();
        }
        // The drawer closes for every item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The saved list and the saved log share section 3; the perapp tag and unknown tags return -1.
     */
    private int getSectionNumber(String tag) {
        if (tag.equals(TAG_FRAGMENT_LOGCAT))
            return 1;
        else if (tag.equals(TAG_FLOATING_LOGCAT))
            return 2;
        else if (tag.equals(TAG_FRAGMENT_SAVED_LIST))
            return 3;
        else if (tag.equals(TAG_FRAGMENT_SAVED_LOG))
            return 3;
        else if (tag.equals(TAG_FRAGMENT_DMESG))
            return 4;
        else if (tag.equals(TAG_FRAGMENT_SETTINGS))
            return 5;
        else if (tag.equals(TAG_FRAGMENT_UI_SETTINGS))
            return 6;
        else if (tag.equals(TAG_FRAGMENT_INFO))
            return 7;
        return -1;
    }

    private void switchContent(final Fragment fragment, final String tag) {
        // The transaction is posted 250ms later on the main looper. Callers see mCurFragment
        // change at once, and the views swap afterwards.
        Runnable pendingRunnable = new Runnable() {
            @Override
            public void run() {
                String[] tags = {
                        TAG_FRAGMENT_LOGCAT,
                        TAG_FRAGMENT_PERAPP,
                        TAG_FRAGMENT_SAVED_LIST,
                        TAG_FRAGMENT_DMESG,
                        TAG_FRAGMENT_UI_SETTINGS,
                        TAG_FRAGMENT_INFO,
                        TAG_FRAGMENT_SETTINGS,
                        TAG_FRAGMENT_SAVED_LOG
                };
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Fade animations apply to every hide, remove, add and show in this transaction.
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                Fragment fr;
                // The logcat fragment is only hidden, all others are removed
                for (String s : tags) {
                    fr = fm.findFragmentByTag(s);
                    if (fr != null) {
                        if (fr instanceof FragmentLogcat)
                            ft.hide(fr);
                        else
                            ft.remove(fr);
                    }
                }
                // A log fragment already in the manager is shown again with its state intact;
                // every other section, and a log fragment not yet added, is added fresh. Example:
                // log, then settings, then log hides and then shows the same FragmentLogcat.
                fr = fm.findFragmentByTag(tag);
                if (fr == null || !(fragment instanceof FragmentLogcat))
                    ft.add(R.id.container, fragment, tag);
                else
                    ft.show(fragment);
                // commit schedules the transaction rather than running it immediately.
                ft.commit();
            }
        };
        mHandler.postDelayed(pendingRunnable, 250);
    }

    private void setFragmentLogcat() {
        // Returns early when the log section is already current, so repeated picks queue no
        // transactions.
        if (mCurFragment instanceof FragmentLogcat)
            return;
        if (mLogFragment == null)
            mLogFragment = new FragmentLogcat();
        mCurFragment = mLogFragment;
        switchContent(mCurFragment, TAG_FRAGMENT_LOGCAT);
        invalidateOptionsMenu();
    }

    private void setFragmentPerapp() {
        // Every other section is built anew on each switch; a pick of the section already shown is
        // ignored.
        if (mCurFragment instanceof FragmentPerApp)
            return;
        mCurFragment = new FragmentPerApp();
        switchContent(mCurFragment, TAG_FRAGMENT_PERAPP);
        invalidateOptionsMenu();
    }

    private void setFragmentSavedList() {
        if (mCurFragment instanceof FragmentSavedList)
            return;
        mCurFragment = new FragmentSavedList();
        switchContent(mCurFragment, TAG_FRAGMENT_SAVED_LIST);
        invalidateOptionsMenu();
    }

    private void setFragmentDmesg() {
        if (mCurFragment instanceof FragmentDmesg)
            return;
        mCurFragment = new FragmentDmesg();
        switchContent(mCurFragment, TAG_FRAGMENT_DMESG);
        invalidateOptionsMenu();
    }

    private void setFragmentUISettings() {
        if (mCurFragment instanceof FragmentUISettings)
            return;
        mCurFragment = new FragmentUISettings();
        switchContent(mCurFragment, TAG_FRAGMENT_UI_SETTINGS);
        invalidateOptionsMenu();
    }

    private void setFragmentInfo() {
        if (mCurFragment instanceof FragmentInfo)
            return;
        mCurFragment = new FragmentInfo();
        switchContent(mCurFragment, TAG_FRAGMENT_INFO);
        invalidateOptionsMenu();
    }

    public void setFragmentSettings() {
        if (mCurFragment instanceof FragmentSettings)
            return;
        mCurFragment = new FragmentSettings();
        switchContent(mCurFragment, TAG_FRAGMENT_SETTINGS);
        invalidateOptionsMenu();
    }

    /**
     * Unlike the other setters, this one does not check the current section, so each call replaces
     * the shown log. The position, folder and name reach the new fragment as arguments.
     */
    public void setFragmentSavedLog(int position, String logDir, String logName) {
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_POSITION", position);
        bundle.putString("ARG_LOG_DIR", logDir);
        bundle.putString("ARG_LOG_NAME", logName);
        mCurFragment = new FragmentSavedLog();
        mCurFragment.setArguments(bundle);
        switchContent(mCurFragment, TAG_FRAGMENT_SAVED_LOG);
        invalidateOptionsMenu();
    }

    /**
     * The checks run in order, and a failing one returns after asking for its permission.
     * onActivityResult and onRequestPermissionsResult call this method again once the grant
     * arrives, which leads to the confirmation dialog.
     */
    public void startFloatingLogcat() {
        if (!checkDrawOverlaysPermission()) {
            requestDrawOverlaysPermission();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !checkNotificationPermission()) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE_NOTIF_FLOAT);
            return;
        }
        CustomDialog cd = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
        cd.setTitle(getResources().getString(R.string.floating_title));
        cd.setMessage(getResources().getString(R.string.floating_warning));
        cd.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Existing WinMan windows are closed before window 0 is opened.
                        StandOutWindow.closeAll(ActivityMain.this, WinMan.class); // close all WinMan windows
                        StandOutWindow.show(ActivityMain.this, WinMan.class, 0, 0);
                        FragmentLogcat fl = (FragmentLogcat) getSupportFragmentManager()
                                .findFragmentByTag(TAG_FRAGMENT_LOGCAT);
                        // The floating window takes over: the fragment's work stops whatever the
                        // recorder state, and the activity finishes.
                        if (fl != null) {
                            fl.stopAll();
                            fl.clearWakelock();
                        }
                        finish();
                    }
                });
        cd.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        cd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        cd.show();
    }


    private void showThemeDialog() {
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.theme_title);
        // The checked entry is the stored theme index, so the array's order must follow the rule
        // of 0 for light and any other value for dark.
        ad.setSingleChoiceItems(R.array.theme_array, mPrefs.getInt(LCEX_PREF_THEME, 1),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Both values are committed before the relaunch. The new activity then
                        // reads the chosen theme, and the old activity's teardown skips the
                        // service handoff and the stop.
                        mPrefs.edit().putInt(LCEX_PREF_THEME, which).commit();
                        mPrefs.edit().putBoolean(LCEX_PREF_FAST_RESTART, true).commit();
                        Intent refresh = new Intent(ActivityMain.this, ActivityMain.this.getClass());
                        startActivity(refresh);
                        ActivityMain.this.finish();
                    }
                });
        ad.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        ad.show();
    }

    public void applyTheme(int theme) {
        // Same restart as the theme dialog, without asking.
        mPrefs.edit().putInt(LCEX_PREF_THEME, theme).commit();
        mPrefs.edit().putBoolean(LCEX_PREF_FAST_RESTART, true).commit();
        Intent refresh = new Intent(ActivityMain.this, ActivityMain.this.getClass());
        startActivity(refresh);
        ActivityMain.this.finish();
    }

    public void applyUIMode(int uiMode) {
        // Only stored; nothing in this class reads it.
        mPrefs.edit().putInt(LCEX_PREF_UIMODE, uiMode).commit();
    }

    private String rString(int res) {
        return getResources().getString(res);
    }

    private Drawable rDrawable(int res) {
        return ContextCompat.getDrawable(this, res);
    }

    public boolean checkDrawOverlaysPermission() {
        // Overlay drawing needs no runtime grant before API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return android.provider.Settings.canDrawOverlays(this);
        }
    }

    public void requestDrawOverlaysPermission() {
        CustomDialog cd = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
        cd.setTitle(getResources().getString(R.string.floating_title));
        cd.setMessage(getResources().getString(R.string.floating_permission));
        cd.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.floating_takemethere),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system overlay screen for this package. The result returns to
                        // onActivityResult with request code 22.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE_DRAW_OVERLAY);
                    }
                });
        cd.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        cd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        cd.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not examined; the permission itself is checked again.
        if (requestCode == PERMISSION_REQUEST_CODE_DRAW_OVERLAY) {
            // User may not have granted the requested permission, so we need to check if its granted or not.
            if (checkDrawOverlaysPermission()) {
                startFloatingLogcat(); // Permission is granted.
            }
        }
    }


    public boolean checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions count
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the results array are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only a grant for the floating-window request leads on; a grant for 24 has no
            // follow-up here.
            if (requestCode == PERMISSION_REQUEST_CODE_NOTIF_FLOAT)
                startFloatingLogcat();
        } else {
            // Denials are handled only for the two notification codes, and only on API 33 and up.
            if ((requestCode == PERMISSION_REQUEST_CODE_NOTIF_FLOAT ||
                    requestCode == PERMISSION_REQUEST_CODE_NOTIF_REC) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (permissions.length == 0)
                    return;
                // A previous denial plus no rationale means the system will not show the prompt
                // again; code 23 then gets the settings dialog and 24 nothing. Otherwise a first
                // denial is recorded and the dialog for the matching code appears. Example: a
                // first floating denial saves the name and shows the floating message.
                boolean permissionDeniedBefore = wasPermissionDeniedBefore(permissions[0]);
                if (permissionDeniedBefore && !shouldShowRequestPermissionRationale(permissions[0])) {
                    if (requestCode == PERMISSION_REQUEST_CODE_NOTIF_FLOAT)
                        showNotificationSettingsDialog(R.string.perm_denied_notification_flt_settings, requestCode);
                } else {
                    if (!permissionDeniedBefore)
                        savePermissionDeniedBefore(permissions[0]);
                    if (requestCode == PERMISSION_REQUEST_CODE_NOTIF_FLOAT)
                        showNotificationSettingsDialog(R.string.perm_denied_notification_flt_settings,
                                requestCode);
                    else
                        showNotificationSettingsDialog(R.string.perm_denied_notification_rec_settings,
                                requestCode);
                }
            }
        }
    }

    /**
     * Splits the stored list on commas and looks for an exact entry, so a name that is only part
     * of a stored entry does not count.
     */
    private boolean wasPermissionDeniedBefore(String permission) {
        String alreadyDenied = mPrefs.getString(PERMISSION_DENIED_BEFORE, "");
        return Arrays.asList(alreadyDenied.split(",")).contains(permission);
    }

    /**
     * Appends the name plus a trailing comma, once; saving the same name again changes nothing.
     */
    private void savePermissionDeniedBefore(String permission) {
        String alreadyDenied = mPrefs.getString(PERMISSION_DENIED_BEFORE, "");
        if (!Arrays.asList(alreadyDenied.split(",")).contains(permission)) {
            alreadyDenied = alreadyDenied + permission + ",";
            mPrefs.edit().putString(PERMISSION_DENIED_BEFORE, alreadyDenied).commit();
        }
    }

    /**
     * request_id is reused as the request code of the app details screen, so its result reaches
     * onActivityResult as 23 or 24, which no branch there handles.
     */
    private void showNotificationSettingsDialog(int reason_id, final int request_id) {
        CustomDialog cd = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
        cd.setTitle(R.string.perm_denied);
        cd.setMessage(rString(reason_id));
        cd.setCancelable(true);
        cd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        cd.setButton(AlertDialog.BUTTON_NEGATIVE, rString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        cd.setButton(AlertDialog.BUTTON_POSITIVE, rString(R.string.floating_takemethere),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Any exception while opening the settings screen is swallowed.
                        try {
                            startActivityForResult(intent, request_id);
                        } catch (Exception ignore) {
                        }
                    }
                });
        cd.show();
    }


}
