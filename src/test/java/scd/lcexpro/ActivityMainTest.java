/*
 * Drives ActivityMain under Robolectric through its drawer, back button and permission callback,
 * then checks which fragment is current, which activity or service was started next, and what was
 * written to the default SharedPreferences. The static helpers prefs, launch and drawer are also
 * used by the other test classes. launch builds and sets up the activity, and accepts the EULA
 * only when its preference key is still absent. drawer selects a navigation entry and lets the
 * main looper settle. Each test stops logcat afterwards, so no capture carries into the next test.
 */
package scd.lcexpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static scd.lcexpro.StartApp.idle;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * UI settings, info and note, back and quit, and the denied notification permission, through
 * ActivityMain; and the settings rule they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * LibLog keeps its logcat state in static fields, so stopping it after every test keeps one
     * test's capture from reaching the next.
     */
    @After
    public void tearDown() {
        LibLog.stopLogcat();
    }

    /**
     * Tests seed settings through this store and read back what the app wrote, so assertions here
     * compare against the same preferences the screens change.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches ActivityMain; the EULA is accepted through its dialog on the first start. */
    public static ActivityController<ActivityMain> launch(Intent intent) {
        // The key is read before setup because accepting the EULA is what stores it. On a second
        // launch within one test the dialog is not expected, so acceptEula runs only on a first
        // start.
        boolean firstStart = !prefs().contains("lcex_eula_accepted");
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        if (firstStart)
            StartApp.acceptEula();
        // Gives work posted during start-up, such as the dialog closing and the first fragment
        // appearing, time to run before the caller looks at the screen.
        idle(300);
        return c;
    }

    /** Picks a drawer entry as a tap on it does. */
    public static void drawer(ActivityMain a, int itemId) {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Opening without animation puts the drawer in the open state that a real tap would start
        // from.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle(300);
        // the app closes the drawer animated, which never settles here: end it at once
        drawer.closeDrawer(GravityCompat.START, false);
    }

    @Test
    public void uiSettingsThemeRestartsAndModeIsReadByLogcat() {
        ActivityMain a = launch(null).get();
        // The default of -1 makes a missing key fail the check. The app stores 0 here because the
        // Robolectric configuration is not in night mode.
        assertEquals(0, prefs().getInt(ActivityMain.LCEX_PREF_THEME, -1)); // system is not in night mode
        drawer(a, R.id.nav_ui);
        // Choosing the floating mode and going back to logcat must show the floating action menu
        // (fam) and hide the bottom bar, so the logcat screen reads the mode on its return.
        a.findViewById(R.id.rb_mode_flt).performClick();
        a.onBackPressed();
        idle(300);
        assertTrue(a.mCurFragment instanceof FragmentLogcat);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fam).getVisibility());
        assertEquals(View.GONE, a.getBottomBar().getVisibility());

        drawer(a, R.id.nav_ui);
        // Picking the dark theme finishes this activity and starts a new one. That started intent
        // is launched again below to prove the stored theme is applied on the restart.
        a.findViewById(R.id.rb_theme_dark).performClick();
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        ActivityMain b = launch(restart).get();
        assertEquals(R.style.AppThemeDark, b.getThemeResId());
    }

    @Test
    public void infoLinkOpensNoteWithCopying() throws Exception {
        ActivityMain a = launch(null).get();
        drawer(a, R.id.nav_info);
        TextView overview = a.findViewById(R.id.info_tvoverview);
        Spanned text = (Spanned) overview.getText();
        // The link is found by its visible text. Asking for spans that cover only its first
        // character should match exactly one ClickableSpan.
        int at = text.toString().indexOf("StandOut library");
        ClickableSpan[] links = text.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(overview);

        Intent note = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityNote.class.getName(), note.getComponent().getClassName());
        ActivityNote n = Robolectric.buildActivity(ActivityNote.class, note).setup().get();
        // The note must show the whole COPYING asset unchanged, compared as a decoded string.
        String copying = new String(a.getAssets().open("COPYING").readAllBytes());
        assertEquals(copying, ((TextView) n.findViewById(R.id.note_content)).getText().toString());
    }

    @Test
    public void backGoesToLogcatThenExitsAndQuitHandsRecorderToService() {
        ActivityMain a = launch(null).get();
        drawer(a, R.id.nav_dmesg);
        // The first back press leaves dmesg for logcat; the second, from logcat, finishes the
        // activity.
        a.onBackPressed();
        idle(300);
        assertTrue(a.mCurFragment instanceof FragmentLogcat);
        a.onBackPressed();
        assertTrue(a.isFinishing());

        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier service starts, so getNextStartedService below can only return the one
        // caused by this quit.
        shadowOf(app).clearStartedServices();
        ActivityController<ActivityMain> c = launch(null);
        // Recording must be on for the quit to hand the recorder over; the call has to report
        // success.
        assertTrue(LibLog.connectLogcatRecorder(true));
        drawer(c.get(), R.id.nav_quit);
        assertTrue(c.get().isFinishing());
        // The service is started when the activity pauses, not at the quit tap itself, so the
        // controller is paused before the check.
        c.pause();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LcexService.class.getName(), service.getComponent().getClassName());
        // Turns the recorder off so it does not stay connected into later tests.
        LibLog.disconnectLogcatRecorder();
    }

    @Test
    public void deniedNotificationShowsSettingsDialogAndIsRemembered() {
        // With overlay drawing allowed, the floating entry goes on to ask for the notification
        // permission, which is the request examined below.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityMain a = launch(null).get();
        drawer(a, R.id.nav_floating);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // Feeds a denial back as the system would. The activity then shows a CustomDialog pointing
        // to settings and appends the permission plus a comma to PERMISSION_DENIED_BEFORE, giving
        // "android.permission.POST_NOTIFICATIONS,".
        a.onRequestPermissionsResult(ActivityMain.PERMISSION_REQUEST_CODE_NOTIF_FLOAT, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.perm_denied_notification_flt_settings),
                dialog.getMessageTextView().getText().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS + ",",
                prefs().getString(ActivityMain.PERMISSION_DENIED_BEFORE, ""));
    }

    @Test
    public void settingsListChoiceStoresLabelAndSetsPendingFlag() {
        ActivityMain a = launch(null).get();
        drawer(a, R.id.nav_settings);
        FragmentSettings fs = (FragmentSettings) a.mCurFragment;
        // The static flag is cleared first, so the assertion below can only pass if this choice
        // set it.
        FragmentLogcat.PENDING_BUFFERSIZE_REQUEST = false;
        ListPreference size = fs.findPreference(a.getString(R.string.preferences_buffer_size));
        fs.onDisplayPreferenceDialog(size);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the second list entry must store "5000", set PENDING_BUFFERSIZE_REQUEST so the
        // logcat screen applies the size later, and close the dialog.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals("5000", prefs().getString(a.getString(R.string.preferences_buffer_size), ""));
        assertTrue(FragmentLogcat.PENDING_BUFFERSIZE_REQUEST);
        assertTrue(!dialog.isShowing());
    }
}
