/*
 * Checks the EULA dialog that ActivityMain shows on its first start. Accepting closes the dialog,
 * and a recreated activity shows no new dialog and keeps running. Declining finishes the activity.
 * shownDialog supplies the dialog currently on screen.
 */
package scd.lcexpro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static scd.lcexpro.StartApp.idle;
import static scd.lcexpro.StartApp.shownDialog;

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

    @Test
    public void acceptedEulaIsNotShownAgain() {
        try (ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup()) {
            AlertDialog eula = shownDialog();
            StartApp.acceptEula();
            assertFalse(eula.isShowing());
            c.recreate();
            idle(0);
            // The latest dialog is still the accepted one, which proves that recreating the
            // activity showed no second EULA.
            assertSame(eula, ShadowDialog.getLatestDialog());
            assertFalse(c.get().isFinishing());
        }
    }

    @Test
    public void declineFinishes() {
        try (ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup()) {
            // The negative button is the decline choice.
            shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(0);
            assertTrue(c.get().isFinishing());
        }
    }
}
