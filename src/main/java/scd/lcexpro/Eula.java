/*
 * Shows a licence dialog that cannot be cancelled until a stored flag says it was accepted. Accept
 * writes the flag, which makes later calls return at once. Decline stores nothing and finishes the
 * calling activity, so the dialog appears again the next time show runs.
 */
package scd.lcexpro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the licence agreement on the first start, until it is accepted.
 */
public class Eula {

    /**
     * Only the presence of this key is tested; the stored true value is never read back.
     */
    private static final String LCEX_PREF_EULA_ACCEPTED = "lcex_eula_accepted";

    static void show(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The flag is only ever written by Accept, so its absence means it was never accepted.
        if (prefs.contains(LCEX_PREF_EULA_ACCEPTED))
            return;
        CustomDialog cd = new CustomDialog(activity, CustomDialog.MODE_DEFAULT);
        cd.setTitle(activity.getResources().getString(R.string.eula_title));
        cd.setMessage(activity.getResources().getString(R.string.eula_text));
        // Only the buttons close it: Decline must not be bypassed with the back key.
        cd.setCancelable(false);
        cd.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.eula_accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the flag is on disk before the dialog is
                        // dismissed and a quick restart still skips the dialog.
                        prefs.edit().putBoolean(LCEX_PREF_EULA_ACCEPTED, true).commit();
                        dialog.dismiss();
                    }
                });
        cd.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.eula_decline),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is finished without storing anything, so the next start
                        // shows the agreement again.
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        cd.show();
    }
}
