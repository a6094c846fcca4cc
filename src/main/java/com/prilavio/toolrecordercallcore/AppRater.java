/*
 * Shows a rate-the-app dialog once a stored usage counter reaches a stored threshold. maybeShow
 * loads the default shared preferences into static fields and compares "rate_counter" with
 * "rate_counter_threshold". When the dialog is due, it hands one Editor to showDialog, which
 * passes it to the click and cancel listeners that react to the user's choice.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

public class AppRater {
    /**
     * Assigned only in maybeShow and read by showDialog. A showDialog call made before any
     * maybeShow call has no resources to read the button strings from.
     */
    private static Resources resources;
    static SharedPreferences prefs;

    public static void maybeShow(final Context context) {
        resources = context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Missing keys default to 0 and 400, so with fresh preferences 0 >= 400 is false and no
        // dialog appears.
        int counter = prefs.getInt("rate_counter", 0);
        int threshold = prefs.getInt("rate_counter_threshold", 400);
        if (counter >= threshold) {
            showDialog(context, editor);
        }
    }

    public static void showDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        final String appPackage = AppConfig.getEnvironment().getStorePackage();
        // With no store package the method returns before any view is built or shown.
        if (appPackage == null) {
            return;
        }
        // The title, the message and the first button switch together between the pro and the
        // standard strings.
        dialog.setTitle((AppConfig.proFeaturesEnabled) ? R.string.app_rater_rate_pro : R.string.app_rater_rate);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText((AppConfig.proFeaturesEnabled) ? R.string.if_you_enjoy_using_pro : R.string.if_you_enjoy_using);
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText((!AppConfig.proFeaturesEnabled) ? R.string.app_rater_rate : R.string.app_rater_rate_pro);
        b1.setOnClickListener(new AppRaterClickListener(appPackage, mContext, editor, dialog));
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText(resources.getString(R.string.app_rater_remind_me_later));
        b2.setOnClickListener(new RemindLaterListener(editor, dialog));
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText(resources.getString(R.string.app_rater_no_thanks));
        b3.setOnClickListener(new NoThanksListener(editor, dialog));
        ll.addView(b3);

        dialog.setContentView(ll);
        // Cancelling the dialog is reported to a listener that receives only the editor, not the
        // dialog.
        dialog.setOnCancelListener(new RateCancelListener(editor));
        dialog.show();
    }
}
