/*
 * Hosts a ContactFragment for the list type given in the "type" extra, with up navigation and a
 * floating action button. On first creation the fragment is added. After recreation, the fragment
 * that the fragment manager restored is looked up instead, so a second copy is not stacked. Clicks
 * on the button go to FabClickListener, and the button is hidden for the alert and spam contact
 * lists.
 */
package com.prilavio.toolrecordercallcore;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.prilavio.toolrecordercall.R;

public class ContactActivity extends AppCompatActivity implements
        ContactFragment.OnContactSelectedListener
{

    ContactFragment fragment;

    @Override
    protected void onCreate(Bundle bundle)
    {
        SettingsUtil.applyTheme(this);
        super.onCreate(bundle);
        String type = getIntent().getStringExtra("type");
        setContentView(R.layout.activity_contact);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // bundle is non-null only after recreation, when the fragment manager has already restored
        // the fragment into the content container.
        if (bundle == null) {
            fragment = ContactFragment.newInstance(1, type);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.support.design.R.id.content, fragment)
                    .commit();
        } else {
            fragment = (ContactFragment) getSupportFragmentManager()
                    .findFragmentById(android.support.design.R.id.content);
        }
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new FabClickListener(this));
        // The two case labels fall through to the same hide, and any other type leaves the button
        // visible.
        switch(type) {
            case "contacts_list_alert":
            case "contacts_list_spam": {
                floatingActionButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onContactSelected(ContactEntry contactEntry)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up finishes the activity instead of opening a parent screen, which returns to
            // whichever screen started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
