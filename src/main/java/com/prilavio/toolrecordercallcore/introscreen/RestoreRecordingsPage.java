/*
 * Optional intro page that offers to restore a recording list. Swiping is free and done is set at
 * once. The button opens the restore flow through RestoreClickListener. The page shows a SKIP
 * button type until disableRestoreButton switches it to NEXT and greys out the restore button.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.prilavio.toolrecordercall.R;

public class RestoreRecordingsPage extends IntroPage {
    private Button restoreButton;

    public RestoreRecordingsPage(AppCompatActivity activity, View view, int pager, int total) {
        // SKIP is the starting button type, which lets the user pass this page without restoring.
        super(activity, view, CustomViewPager.SwipeDirection.ALL, IntroPageManager.IntroButtonType.SKIP, pager, total);
        done = true;

        restoreButton = (Button) getView().findViewById(R.id.button_restore_recording_list);

        if (restoreButton != null) {
            restoreButton.setOnClickListener(new RestoreClickListener(this, activity));
        }
    }

    public void disableRestoreButton() {
        // buttonType changes even when the layout has no restore button, so the page still shows
        // NEXT afterwards.
        buttonType = IntroPageManager.IntroButtonType.NEXT;

        if (restoreButton != null) {
            restoreButton.setEnabled(false);
            restoreButton.setBackgroundResource(
                    R.drawable.intro_button_disabled);
            restoreButton.setTextColor(context.getResources().getColor(android.support.design.R.color.material_grey_100));
        }
    }
}
