package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prilavio.toolrecordercall.R;

/**
 * Small window to give a recording its contact: the contact set grid (ContactSetFragment), the
 * contacts picker, or a typed name. A chosen contact comes back as RESULT_OK with extra
 * "contact_id"; a typed name as RESULT_OK with "result" 15.
 */
public class ContactSetPopActivity extends AppCompatActivity {

    private int selectionMode;
    private View gridContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_set_pop);

        selectionMode = getIntent().getIntExtra("selection_mode", 0);
        gridContainer = findViewById(R.id.contact_set_container);

        EditText nameText = (EditText) findViewById(R.id.contact_set_name);
        ((Button) findViewById(R.id.contact_set_close)).setOnClickListener(new ContactSetCloseListener(this));
        ((Button) findViewById(R.id.contact_set_edit)).setOnClickListener(new ContactSetPopEditListener(this));
        ((Button) findViewById(R.id.contact_set_save)).setOnClickListener(new ContactSetSaveListener(this, nameText));
        ((Button) findViewById(R.id.contact_set_done)).setOnClickListener(new ContactSetSaveFinishListener(this, nameText));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contact_set_container, new ContactSetFragment())
                    .commit();
        }
    }

    int getSelectionMode() {
        return selectionMode;
    }

    /**
     * An empty contact set hides the grid.
     */
    void setItemCount(int count) {
        gridContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    void selectContact(ContactEntry contact) {
        Intent result = new Intent();
        result.putExtra("contact_id", contact.getId());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * The contact picked in the contacts picker is handed on to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != ContactLookup.PICK_CONTACT || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) return;

        long contactId = ContactLookup.getContactId(this, data.getData());
        if (contactId > 0) {
            Intent result = new Intent();
            result.putExtra("contact_id", contactId);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
