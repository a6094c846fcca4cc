/*
 * Click handler that, on any click, asks the RecorderService.CallerInfoOverlay it was built with
 * to remove its caller-info view.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ButtonClickListener2 implements View.OnClickListener {
    final RecorderService.CallerInfoOverlay dialogCallback;

    ButtonClickListener2(RecorderService.CallerInfoOverlay dialogCallback) {
        this.dialogCallback = dialogCallback;
    }

    @Override
    public void onClick(View v) {
        dialogCallback.removeCallerInfoView();
    }
}
