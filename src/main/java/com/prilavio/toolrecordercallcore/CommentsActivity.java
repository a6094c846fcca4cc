/*
 * Edits the subject and body of the comment attached to one recording, chosen by the "id" intent
 * extra. onResume reloads the recording and the stored comment text each time. The exit paths,
 * back and the home button, compare the fields with what was loaded, and unsaved edits are handled
 * by the remembered exit mode, which can ask, save or discard. onPause also passes any unsaved
 * text to AppConfig.runWithCloudSyncAndExtra. Database reads and writes reopen the
 * RecordingsManager and close it afterwards.
 */
package com.prilavio.toolrecordercallcore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.overlay.Overlay;
import com.prilavio.toolrecordercallcore.overlay.OverlayFactory;

public class CommentsActivity extends AppCompatActivity
{

    private EditText subjectField;
    private EditText bodyField;

    private RecordingsManager database;

    private String savedSubject;
    private String savedBody;

    private int recordingId;
    private RecordingEntry recording;

    private Overlay adController;

    private boolean fromDetails;

    @SuppressWarnings("unused")
    private int separatorResId;

    private int exitMode;

    public CommentsActivity()
    {
        recordingId = 0;

        subjectField = null;
        bodyField = null;

        database = null;

        savedSubject = "";
        savedBody = "";

        adController = null;

        fromDetails = false;
    }

    /**
     * Stores the mode as a string because loadExitMode reads it with getString and parses it;
     * storing an int under the same key would make that getString throw ClassCastException.
     */
    final void saveExitMode(int exitMode)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putString("save_on_comment_edit_exit", String.valueOf(exitMode));
        editor.commit();
	}

    /**
     * With back-to-details set, this relaunches the details screen for the same recording with
     * back-to-main added. finish runs at the end in every case, so this activity closes whether or
     * not that launch happened.
     */
    final void navigateBack()
    {
    	if(fromDetails)
    	{
            try
            {
                database.reopenWritable();
                Intent intent = RecordingDetailsActivity.buildLaunchIntent(this, database.getRecording(recordingId));
                if (intent != null)
                {
                    intent.putExtra("back-to-main", true);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppLog.error("CommentsActivity", "Failed to start activity", e);
                        finish();
                    }
                } else {
                    finish();
                }
            }
            finally
            {
                // Closing in finally releases the database even if looking up the recording or
                // building the intent throws.
                database.closeDatabase();
            }
    	}
    	finish();
	}

    /**
     * Reads the recording fresh from the database and reports its active flag; a missing recording
     * counts as not saved, which sends handleExit on to the unsaved-changes check.
     */
    private boolean isCommentSaved()
    {
        try
        {
            database.reopenWritable();
            RecordingEntry recording = database.getRecording(recordingId);

            if (recording != null)
            {
                return recording.isActive();
            }
        }
        finally
        {
            database.closeDatabase();
        }
        return false;
    }

    /**
     * Compares the trimmed field text with the trimmed loaded values, so whitespace at either end
     * does not count: for example, "Call " against "Call" is unchanged. Before loadComment has
     * found the fields, the answer is false.
     */
    private boolean hasUnsavedChanges()
    {
        return subjectField != null && bodyField != null
                ? !subjectField.getText().toString().trim().equals(savedSubject.trim()) ||
                !bodyField.getText().toString().trim().equals(savedBody.trim())
                : false;
    }

    private void loadExitMode()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With no stored choice the mode is 0, which shows the save dialog on exit.
        exitMode = Integer.parseInt(preferences.getString("save_on_comment_edit_exit", "0"));
    }

    /**
     * The Yes and No buttons and the remember checkbox report to listener objects that each
     * receive this activity.
     */
    private void showSaveDialog()
    {
        final MutableDialog dialog = new MutableDialog(this);
        dialog.setMuteText(getString(R.string.remember_my_decision));
        dialog.setMessage(getString(R.string.save_this_recording));
        dialog.setTitle(getString(R.string.save));
        dialog.setOkButton(getString(R.string.yes), new SaveOkListener(this, dialog));
        dialog.setCancelButton(getString(R.string.no), new SaveCancelListener(this, dialog));
        dialog.setMuteListener(new MuteCheckedListener(this));
        dialog.show();
    }

    final void saveComment()
    {
        UtilsIntentService.saveRecordingToDatabase(this, database, recordingId);
    }

    /**
     * A new RecordingsManager is made on each call, but the recording is read again only when the
     * intent's id differs from the one already loaded. An id that finds no recording finishes the
     * activity before any view is touched.
     */
    private void loadComment()
    {
        database = new RecordingsManager(this);

        Intent intent = getIntent();
        if(intent.getIntExtra("id", 0) != recordingId)
        {
            recording = null;
            // The id is updated before the lookup, so a failed lookup still leaves the id that was
            // tried.
            recordingId = intent.getIntExtra("id", 0);

            try
            {
                database.reopenReadable();
                recording = database.getRecording(recordingId);

                if (recording == null) {
                    finish();
                    return;
                }

                recording.resolveNameQuietly(this);
            }
            finally
            {
                database.closeDatabase();
            }
        }

        // Read on every resume, so navigateBack follows the flag of the current intent.
        fromDetails = intent.getBooleanExtra("back-to-details", false);

        subjectField = (EditText) findViewById(R.id.editTextCommentSubject);
        bodyField = (EditText) findViewById(R.id.editTextCommentBody);

        View mainLayout = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        database.reopenWritable();
        savedSubject = database.getCommentSubject(recordingId);
        savedBody = database.getComment(recordingId);
        database.closeDatabase();
        if ("" != savedSubject) {
            subjectField.setText(savedSubject);
        }
        if ("" != savedBody) {
            bodyField.setText(savedBody);
        }

        subjectField.requestFocus();
        // The blurred background is applied only for recordings with lookup details and only when
        // a contact photo loads; otherwise the layout keeps its theme background.
        if(recording != null && !recording.getLookupDetails().isEmpty())
        {
            Bitmap bitmap = RecordingEntry.loadContactPhoto(recording.getLookupDetails(), getBaseContext(), 2, false);
            if (bitmap != null)
            {
                BlurUtils.applyBackground(this, mainLayout, BlurUtils.blur(bitmap, 50));
            }
        }
    }

    /**
     * Picks the exit path in order: an active recording leaves at once, and unchanged fields leave
     * at once. Changed fields go by exitMode: 0 asks, 1 saves and then leaves, and 2 leaves
     * without saving. Any other mode value does nothing, so the activity stays open.
     */
    private void handleExit()
    {
        if (isCommentSaved())
        {
            navigateBack();
        }
        else if (hasUnsavedChanges())
        {
            switch (exitMode)
            {
            default:
                break;

            case 0:
                showSaveDialog();
                break;

            case 1:
                saveComment();
                navigateBack();
                break;

            case 2:
                navigateBack();
                break;
            }
        }
        else
        {
            navigateBack();
        }
    }

    @Override
    public void onBackPressed()
    {
        handleExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The theme is applied before super.onCreate so that the window and views are created with
    	// it.
    	SettingsUtil.applyTheme(this);
        super.onCreate(savedInstanceState);

        if(AppConfig.proFeaturesEnabled) {
            Window window = getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Reads the separator resource from the current theme; the TypedArray is recycled straight
        // after, as that API requires.
        TypedArray attributes = getTheme().obtainStyledAttributes(new int[]{R.attr.separatorBackgroundColor});
        separatorResId = attributes.getResourceId(0, 0);
        attributes.recycle();

        setContentView(R.layout.comments);
        SettingsUtil.applyToolbarStyle(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        PreferenceManager.getDefaultSharedPreferences(this);
        // The overlay is hidden as soon as it is created and shown again in onDestroy, while its
        // pause and resume follow the activity's own.
        adController = OverlayFactory.create(this, PreferenceManager.getDefaultSharedPreferences(this), (ViewGroup) findViewById(R.id.adMobView));
        adController.hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportActionBar().setTitle(R.string.comment);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        adController.show();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Home goes through handleExit like back, and the event still reaches the superclass,
        // whose result is returned.
        if (id == android.R.id.home) {
            handleExit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {

        adController.pause();
        super.onPause();

        // hasUnsavedChanges returns false while the fields are null, so this branch reads the
        // EditTexts only after loadComment has set them.
        if (hasUnsavedChanges())
        {
            AppConfig.runWithCloudSyncAndExtra(getBaseContext(), database, recordingId, subjectField.getText().toString(), bodyField.getText().toString());
        }
    }

    @Override
    protected void onResume()
    {
    	RecordingNotification.getInstance(this).cancelNewCallNotification();
        adController.resume();
        // The exit mode is reloaded on every resume, before loadComment, so a choice remembered in
        // the dialog applies to the next exit.
        loadExitMode();
        super.onResume();
        loadComment();
    }


}
