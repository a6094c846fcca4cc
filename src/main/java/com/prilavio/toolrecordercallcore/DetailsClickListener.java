/*
 * Click handler that passes every click, with its view, to RecordingDetailsController.onClick, so
 * the handling itself lives in the controller.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class DetailsClickListener implements View.OnClickListener {
    final RecordingDetailsController controller;

    DetailsClickListener(RecordingDetailsController controller) {
        this.controller = controller;
    }

    public void onClick(View view) {
        controller.onClick(view);
    }
}
