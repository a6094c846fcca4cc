/*
 * Builds a share for the current selection. Every selected recording's file path goes into the
 * list, and each one with a non-empty display name adds a text line; both are passed with the app
 * name to SettingsUtil.shareRecordings.
 */
package com.prilavio.toolrecordercallcore;

import com.prilavio.toolrecordercall.R;

import java.util.ArrayList;
import java.util.List;

class ShareTextRunnable implements Runnable {

    final RecordingActionModeCallback owner;

    ShareTextRunnable(RecordingActionModeCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Collect the selected files and a text line per named recording
        List<String> pathsToShare = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (RecordingEntry recording : owner.fragment.selection.getSelected()) {
            pathsToShare.add(recording.getFilePath());
            // A line is a newline, the name, two spaces, the date and time, three spaces, the
            // duration, two spaces, then the lookup key; if every selected recording is unnamed,
            // the text is empty but the paths are still shared.
            if (!"".equals(recording.getDisplayName())) {
                sb.append("\n");
                sb.append(recording.getDisplayName());
                sb.append("  ");
                sb.append(recording.getDateTimeText());
                sb.append("   ");
                sb.append(recording.getFormattedDuration());
                sb.append("  ");
                sb.append(recording.getLookupKey());
            }
        }
        String appName = owner.fragment.getResources().getString(R.string.app_name);
        SettingsUtil.shareRecordings(owner.fragment.getActivity(), appName, sb.toString(), pathsToShare);
    }
}
