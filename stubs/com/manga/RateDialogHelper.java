// Stand-in for com.manga.RateDialogHelper, the "rate us" dialog of a third-party SDK bundle that
// no registry serves. A small working dialog: the user's answer is recorded in the
// "apprater" preferences through the editor it is given ("dontshowagain" for Rate and No thanks,
// "click_later" for Later), so the caller lets back through afterwards.
package com.manga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateDialogHelper {

    /**
     * exit: the dialog was asked for on leaving the screen, so the activity finishes once the user
     * has answered.
     */
    public static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor, final boolean exit) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(activity, editor, "dontshowagain", exit);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                            // no store app on the device
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(activity, editor, "click_later", exit);
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(activity, editor, "dontshowagain", exit);
                    }
                })
                .show();
    }

    private static void answer(Activity activity, SharedPreferences.Editor editor, String key, boolean exit) {
        if (editor != null) {
            editor.putBoolean(key, true);
            editor.commit();
        }
        if (exit) {
            activity.finish();
        }
    }
}
