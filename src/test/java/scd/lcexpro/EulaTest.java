package scd.lcexpro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The EULA on the first start: Accept keeps it from showing again, Decline leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    @After
    public void tearDown() {
        LibLog.stopLogcat();
    }

    static AlertDialog shownEula() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        return eula;
    }

    static void click(AlertDialog eula, int button) {
        eula.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptedEulaIsNotShownAgain() {
        try (ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup()) {
            AlertDialog eula = shownEula();
            click(eula, AlertDialog.BUTTON_POSITIVE);
            assertFalse(eula.isShowing());
            c.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(eula, ShadowDialog.getLatestDialog());
            assertFalse(c.get().isFinishing());
        }
    }

    @Test
    public void declineFinishes() {
        try (ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup()) {
            click(shownEula(), AlertDialog.BUTTON_NEGATIVE);
            assertTrue(c.get().isFinishing());
        }
    }
}
