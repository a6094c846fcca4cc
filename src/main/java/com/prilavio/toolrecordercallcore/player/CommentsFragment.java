/*
 * Shows and edits a recording's comment subject and body. onCreateView loads both from
 * RecordingsManager for the intent's id, and onResume snapshots the trimmed texts. onPause hands
 * the current texts to AppConfig.runWithCloudSyncAndExtra only when either differs from that
 * snapshot. The edit fields and the latest instance are kept in static fields, so the static
 * getters read whichever view was inflated last.
 */
package com.prilavio.toolrecordercallcore.player;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.AppConfig;

public class CommentsFragment extends Fragment {

    /**
     * These are static, so getSubjectText and getBodyText read the fields of the most recently
     * created view, whichever instance created it.
     */
    public static EditText subjectEdit;
    private static EditText bodyEdit;
    public static CommentsFragment instance;

    int contactId = 0;

    private RecordingsManager commentsHelper = null;
    private String savedSubject = "";
    private String savedBody = "";

    /**
     * Returns an empty string until some instance has inflated its view, so the comparisons in
     * onPause and onResume have a string to work with.
     */
    public static String getBodyText() {
        if (bodyEdit == null) return "";
        return bodyEdit.getText().toString();
    }

    public static String getSubjectText() {
        if (subjectEdit == null) return "";
        return subjectEdit.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.comments_fragment, null);
        commentsHelper = new RecordingsManager(getActivity());
        // The recording id comes from the host intent's "id" extra and is 0 when absent; it keys
        // both the reads here and the save in onPause.
        contactId = getActivity().getIntent().getIntExtra("id", 0);

        subjectEdit = (EditText) root.findViewById(R.id.editTextCommentSubjectFragment);
        bodyEdit = (EditText) root.findViewById(R.id.editTextCommentBodyFragment);
        // The database is opened only for the two reads and closed again before the fields are
        // filled.
        commentsHelper.reopenWritable();
        String commentSubject = commentsHelper.getCommentSubject(contactId);
        String comment = commentsHelper.getComment(contactId);
        commentsHelper.closeDatabase();
        if ("" != commentSubject) subjectEdit.setText(commentSubject);
        if ("" != comment) bodyEdit.setText(comment);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save only when the text differs from what was shown on resume
        boolean commentChanged = false;
        // Leading or trailing spaces alone don't count as a change: a snapshot of "Call back" and
        // a field holding "Call back " trim to equal strings, so nothing is saved.
        commentChanged |= !getSubjectText().trim().equals(savedSubject.trim());
        commentChanged |= !getBodyText().trim().equals(savedBody.trim());
        if (commentChanged) {
            Context context = getActivity().getBaseContext();
            // The untrimmed current texts are passed on, not the trimmed forms used for the
            // comparison.
            AppConfig.runWithCloudSyncAndExtra(context, commentsHelper, contactId, getSubjectText(), getBodyText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView has filled the fields, so opening the page and leaving it
        // unchanged does not trigger a save.
        savedSubject = getSubjectText().trim();
        savedBody = getBodyText().trim();
    }

}
