package com.prilavio.toolrecordercallcore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the contacts provider, which is empty under Robolectric: a few contacts with
 * one number each, answered for the phone lookup, contact (lookup) and phone URIs.
 */
public class FakeContactsProvider extends ContentProvider {
  private static final List<String[]> contacts = new ArrayList<>(); // id, name, lookup key, number

  /** Registers the provider (empty) for this test. */
  public static void install() {
    contacts.clear();
    Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
  }

  public static void add(long id, String name, String lookupKey, String number) {
    contacts.add(new String[] { String.valueOf(id), name, lookupKey, number });
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    List<String> path = uri.getPathSegments();
    String key = path.isEmpty() ? null : path.get(path.size() - 1);
    if (path.contains("lookup") && path.size() > 2) key = path.get(2);
    if (args != null && args.length > 0) key = args[0];
    if (projection == null) projection = new String[] { "_id", "display_name", "lookup", "data1", "has_phone_number" };
    MatrixCursor c = new MatrixCursor(projection);
    for (String[] contact : contacts) {
      boolean match = path.get(0).equals("phone_lookup") ? contact[3].equals(key)
          : key == null || key.equals(contact[0]) || key.equals(contact[2]) || path.get(0).equals("contacts") && path.size() == 1 && args == null;
      if (!match) continue;
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        switch (projection[i]) {
          case "_id": case "contact_id": row[i] = Long.parseLong(contact[0]); break;
          case "display_name": row[i] = contact[1]; break;
          case "lookup": row[i] = contact[2]; break;
          case "data1": case "number": row[i] = contact[3]; break;
          case "has_phone_number": row[i] = contact[3].isEmpty() ? 0 : 1; break;
          default: row[i] = null;
        }
      }
      c.addRow(row);
    }
    return c;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
