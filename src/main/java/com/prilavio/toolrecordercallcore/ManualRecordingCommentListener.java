package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Comment button of the manual recording dialog: opens the comment editor for the recording of
 * the current call.
 */
class ManualRecordingCommentListener implements View.OnClickListener {
    final ManualRecordingDialog manager;
    final Context context;

    ManualRecordingCommentListener(ManualRecordingDialog manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        RecorderService service = RecorderService.getInstance();
        // Nothing to comment on until the service has a recording for this call.
        if (service == null || service.recordingId == 0) {
            return;
        }
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("id", service.recordingId);
        context.startActivity(intent);
    }
}
