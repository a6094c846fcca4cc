/*
 * Next button handler that moves forward, records agreement, or ends the intro, depending on the
 * current page's button type.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

final class NextButtonClickListener implements View.OnClickListener {
    final IntroductionActivity introActivity;

    NextButtonClickListener(IntroductionActivity activity) {
        this.introActivity = activity;
    }

    @Override
    public void onClick(View v) {
        int pageNum = this.introActivity.viewPager.getCurrentItem();
        IntroPage page = this.introActivity.introManager.getPage(pageNum);
        if(page.getButtonType() == IntroPageManager.IntroButtonType.AGREE) {
            SettingsUtil.writeBooleanPref(this.introActivity, "user_agree_to_terms", true);
            this.introActivity.goToNextPage(pageNum);
        } else if(page.getButtonType() != IntroPageManager.IntroButtonType.DONE && page.getButtonType() != IntroPageManager.IntroButtonType.OK) {
            this.introActivity.goToNextPage(pageNum);
        } else {
            // onClick runs on the UI thread, where runOnUiThread executes the runnable at once, so
            // the AppConfig.serviceClass activity is started before finish is called.
            this.introActivity.runOnUiThread(new OpenIntentRunnable(this));
            this.introActivity.finish();
        }

    }
}
