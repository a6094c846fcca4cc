/*
 * Shows a list of recordings chosen by the launching intent's action. parseIntent maps the action
 * to a list type and title, and for history also puts the phone number in args. onCreate passes
 * these to a new RecordingListFragment, creating one only when none was restored in the container.
 * With no intent or no action the activity finishes before any fragment is made.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.prilavio.toolrecordercall.R;

public class RecordingListActivity extends AbstractRecordingActivity {
  private RecordingListFragment fragment;
  
  private int listType;
  
  private Bundle args;
  
  private String title;
  
  private void parseIntent() {
    Intent intent = getIntent();
    if (intent == null) {
      finish();
      return;
    }
    String action = intent.getAction();
    if (action == null) {
      finish();
      return;
    }
    // Any other action leaves listType at 0 and title null, with empty args.
    this.args = new Bundle();
    if (action.equals("history")) {
      this.listType = 2;
      this.title = "History";
      String str = intent.getStringExtra("phone-number");
      // finish only flags the activity; parsing continues, and onCreate stops on isFinishing.
      if (str == null)
        finish(); 
      this.args.putString("phone-number", str);
    } else if (action.equals("inbox")) {
      this.listType = 0;
      this.title = "Inbox";
    } else if (action.equals("saved")) {
      this.listType = 1;
      this.title = "Saved";
    } else if (action.equals("trash")) {
      this.listType = 3;
      this.title = "Trash";
    } else if (action.equals("spam")) {
      this.listType = 4;
      this.title = "Spam";
    } else if (action.equals("alert")) {
      this.listType = 5;
      this.title = "Alert";
    } 
  }
  
  @Override
  protected void refreshList() {
    this.fragment.refresh();
  }
  
  @Override
  protected void onCreate(Bundle bundle) {
    // The theme is applied before super.onCreate and setContentView so that the inflated views use
    // it.
    SettingsUtil.applyTheme(this);
    super.onCreate(bundle);
    setContentView(R.layout.activity_recording_list);
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    parseIntent();
    if (isFinishing())
      return;
    // After recreation the framework restores the fragment, so it is looked up instead of adding a
    // second one.
    if (bundle != null)
      this.fragment = (RecordingListFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if (this.fragment == null) {
      this.fragment = RecordingListFragment.newInstance(this.listType, this.title, this.args);
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.fragmentContainer, this.fragment);
      fragmentTransaction.commit();
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // The trash list (type 3) sets SettingsUtil mode 0 on every resume.
    if (this.listType == 3)
      SettingsUtil.setMode(0);
  }
}
