package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.contact.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    FakeContactsProvider.install();
    FakeContactsProvider.add(7, "Alice", "lk-alice", "5551234");
    FakeContactsProvider.add(8, "Bob", "lk-bob", "");
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ActivityController<ContactActivity> open(String type) {
    ActivityController<ContactActivity> c = Robolectric.buildActivity(ContactActivity.class,
        new Intent(app, ContactActivity.class).putExtra("type", type)).setup();
    idle();
    return c;
  }

  private static RecyclerView list(ContactActivity a) {
    RecyclerView rv = (RecyclerView) a.fragment.getView();
    rv.measure(0, 0);
    rv.layout(0, 0, 480, 800);
    return rv;
  }

  private static String rowName(ContactActivity a, int pos) {
    return ((TextView) list(a).findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.contact_name)).getText().toString();
  }

  /** Picks a contact through the + button and the contacts picker. */
  private static void pick(ContactActivity a, long id, String lookupKey) {
    a.findViewById(R.id.fab).performClick();
    Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, picker.getAction());
    shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(ContactsContract.Contacts.getLookupUri(id, lookupKey)));
    idle();
  }

  private Map<Long, ContactEntry> stored(String table) {
    RecordingsManager db = new RecordingsManager(app, 1);
    try {
      return db.getContactMap(table);
    } finally {
      db.closeDatabase();
    }
  }

  @Test
  public void addAContactToTheIgnoreListAndDeleteIt() {
    ContactActivity a = open("contacts_to_ignore").get();
    assertEquals(app.getString(R.string.ignoreContactsTitle), a.getTitle().toString());
    pick(a, 7, "lk-alice");
    assertEquals(1, list(a).getAdapter().getItemCount());
    assertEquals("Alice", rowName(a, 0));
    assertEquals(1, stored("contacts_to_ignore").size());

    // Long press selects; the action mode's Delete removes it.
    list(a).findViewHolderForAdapterPosition(0).itemView.performLongClick();
    RoboMenu menu = new RoboMenu(a);
    a.fragment.onCreateActionMode(null, menu);
    ((RoboMenuItem) menu.getItem(0)).click();
    idle();
    assertEquals(0, list(a).getAdapter().getItemCount());
    assertEquals(0, stored("contacts_to_ignore").size());
  }

  @Test
  public void everyListTypeAndTheNoPhoneDialog() {
    String[][] types = {
        { "contacts_to_record", app.getString(R.string.recordContactsTitle) },
        { "contacts_to_autosave", app.getString(R.string.autoSaveContactsTitle) },
        { "contacts_list_spam", app.getString(R.string.spam) },
        { "contacts_list_alert", app.getString(R.string.reminders) } };
    for (String[] type : types) {
      ContactActivity a = open(type[0]).get();
      assertEquals(type[1], a.getTitle().toString());
      assertEquals(type[0], type[0].startsWith("contacts_list") ? View.GONE : View.VISIBLE,
          a.findViewById(R.id.fab).getVisibility());
    }
    ContactActivity a = open("contacts_to_record").get();
    pick(a, 8, "lk-bob");
    assertEquals(0, list(a).getAdapter().getItemCount());
    assertNotNull(a.getSupportFragmentManager().getFragments().stream()
        .filter(f -> f instanceof ContactFragment.NoContactPhoneDialog).findFirst().orElse(null));
    pick(a, 7, "lk-alice");
    assertEquals(1, stored("contacts_to_record").size());
  }

  @Test
  public void spamEntryDialogChecksTheName() {
    RecordingsManager db = new RecordingsManager(app, 1);
    db.getAlerts().insertContact("5550000", 1, "Spammer");
    db.getAlerts().insertContact("5551111", 0, "Call back");
    db.closeDatabase();
    ContactActivity a = open("contacts_list_spam").get();
    assertEquals(1, list(a).getAdapter().getItemCount());
    assertEquals("Spammer", rowName(a, 0));
    list(a).findViewHolderForAdapterPosition(0).itemView.performClick();
    idle();
    android.app.DialogFragment dialog = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("filter_contact");
    View root = dialog.getDialog().findViewById(R.id.callerNameText).getRootView();
    ((EditText) root.findViewById(R.id.callerNameText)).setText("X");
    root.findViewById(R.id.okButton).performClick();
    assertEquals(View.VISIBLE, root.findViewById(R.id.errorMsg).getVisibility());
    ((EditText) root.findViewById(R.id.callerNameText)).setText("Robo caller");
    root.findViewById(R.id.okButton).performClick();
    idle();
    assertEquals("Robo caller", rowName(a, 0));
    db = new RecordingsManager(app, 1);
    Contact saved = db.getAlerts().findContact(app, "5550000");
    db.closeDatabase();
    assertEquals("Robo caller", saved.getName());
    assertEquals(1, saved.getType());
  }
}
