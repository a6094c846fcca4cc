/*
 * Intro page that locks swiping until recording permissions are granted, and offers a button that
 * asks for them through PermissionsClickListener. refreshState unlocks rightward swipes once
 * either permission check passes, then tells refreshListener to refresh. getTitleRes and
 * isNavigable both follow the no-contacts check. updateButtonState greys the button out once the
 * full permission set is held.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.PermissionUtils;

public class GivePermissionsPage extends IntroPage {
    private Button givePermissionsButton;

    public GivePermissionsPage(AppCompatActivity activity, View view, int pager, int total) {
        // Swiping starts at NONE, and only refreshState can open it up.
        super(activity, view, CustomViewPager.SwipeDirection.NONE, pager, total);
        givePermissionsButton = (Button) getView().findViewById(R.id.button_give_permissions);

        // Runs during construction, so permissions granted before the page was built unlock it at
        // once.
        refreshState();
        if (givePermissionsButton != null) {
            givePermissionsButton.setOnClickListener(new PermissionsClickListener(this, activity));
        }
    }

    @Override
    public int getTitleRes() {
        return PermissionUtils.hasRecordingPermissionsNoContacts(context)
                ? R.color.intro_button_text
                : R.color.drawerListItemTitleColorLight;
    }

    @Override
    public boolean isNavigable() {
        return PermissionUtils.hasRecordingPermissionsNoContacts(context);
    }

    public void refreshState() {
        if (PermissionUtils.hasRecordingPermissions(context)
                || PermissionUtils.hasRecordingPermissionsNoContacts(context)) {
            direction = CustomViewPager.SwipeDirection.RIGHT;
            // With full permissions done stays false, and with only the no-contacts set it becomes
            // true; both cases allow the rightward swipe.
            done = !PermissionUtils.hasRecordingPermissions(context);
            refreshListener.refresh();
        }
    }

    public void updateButtonState() {
        if (givePermissionsButton != null) {
            // The disabled look here uses the grey drawable and grey text, while the enabled
            // branch sets only the drawable.
            if (PermissionUtils.hasRecordingPermissions(context)) {
                givePermissionsButton.setEnabled(false);
                givePermissionsButton.setBackgroundResource(
                        R.drawable.intro_button_disabled);
                givePermissionsButton.setTextColor(context.getResources().getColor(
                        android.support.design.R.color.material_grey_100));
            } else {
                givePermissionsButton.setEnabled(true);
                givePermissionsButton.setBackgroundResource(
                        R.drawable.intro_button_enabled);
            }
        }
    }
}
