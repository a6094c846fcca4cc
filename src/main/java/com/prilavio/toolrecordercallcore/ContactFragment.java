/*
 * Shows a list of contacts from an AutosaveChooser store chosen by the list type passed to
 * newInstance, and lets the user add more through the system contact picker. onCreate builds the
 * RecordingsManager and store and sets the title, onAttach captures the host as
 * OnContactSelectedListener, and onCreateView feeds the store's contacts to a ContactListAdapter
 * in a RecyclerView. A picked contact comes back through onActivityResult to lookupContact, which
 * adds its lookup key to the store and rebuilds the store and adapter via reloadAdapter. Long
 * selection runs an action mode with a delete item, and its end clears the adapter selection.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.contact.Contact;
import com.prilavio.toolrecordercallcore.contact.ContactAlertDialog;
import com.prilavio.toolrecordercallcore.contact.ContactDao;

import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnContactSelectedListener}
 * interface.
 */
public class ContactFragment extends android.support.v4.app.Fragment implements ContactListAdapter.SelectionListener, ActionMode.Callback, ContactAlertDialog.ContactAlertListener {

    /**
     * Values of 1 or less give a vertical list; larger values give a grid with that many columns.
     */
    private int columnCount = 1;
    /**
     * Key from the arguments that picks both the store type and the activity title.
     */
    private String listType;
    private OnContactSelectedListener listener;
    ContactListAdapter adapter;
    /**
     * Built once in onCreate and reused both to rebuild the store and to supply the alerts DAO.
     */
    private RecordingsManager contactSource;
    /**
     * Replaced by a new instance on every reloadAdapter call, so no other object should hold on to
     * an old one.
     */
    private AutosaveChooser contactStore;
    private RecyclerView recyclerView;

    /**
     * Non-null only between startActionMode2 and closeActionMode.
     */
    private android.view.ActionMode actionMode;

    /**
     * Outcomes of lookupContact; only NO_PHONE_NUMBER leads to visible feedback, in
     * onActivityResult.
     */
    enum ContactLookupResult {
        OK,
        NO_CONTACT,
        NO_PHONE_NUMBER,
        NO_PERMISSION
    }

    /**
     * Packs the arguments under the same keys onCreate reads back; the store is created only when
     * arguments are present.
     */
    public static ContactFragment newInstance(int columnCount, String listType) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putString("list-type", listType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ContactFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the addContact item.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
            listType = getArguments().getString("list-type");

            contactSource = new RecordingsManager(getContext());
            contactStore = AutosaveChooser.create(getContext(), listType, contactSource);

            // A list type not named here leaves the activity title unchanged.
            switch (listType) {
                case "contacts_to_ignore":
                    getActivity().setTitle(R.string.ignoreContactsTitle);
                    break;
                case "contacts_to_record":
                    getActivity().setTitle(R.string.recordContactsTitle);
                    break;
                case "contacts_to_autosave":
                    getActivity().setTitle(R.string.autoSaveContactsTitle);
                    break;
                case "contacts_list_alert":
                    getActivity().setTitle(R.string.reminders);
                    break;
                case "contacts_list_spam":
                    getActivity().setTitle(R.string.spam);
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.addContact) {
            // The picker's answer arrives later in onActivityResult.
            launchContactPicker();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
             recyclerView = (RecyclerView) view;
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                // For example, a column count of 3 lays the contacts out three per row.
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // The list is read once here; later changes reach the screen only through
            // reloadAdapter.
            List<ContactEntry> contactList = contactStore.getContacts();
            // The fragment fills two constructor slots because it implements both the adapter's
            // selection listener and the alert listener; listener is whatever onAttach stored.
            adapter = new ContactListAdapter((Activity)context, this, contactList, this, listener);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails early on attach so a host without the callback is caught before any item click.
        if (context instanceof OnContactSelectedListener) {
            listener = (OnContactSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to a detached activity.
        listener = null;
    }

    @Override
    public void closeActionMode() {
        // The null check lets this be called when no action mode is running, as reloadAdapter
        // does.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public void setContacts(List<ContactEntry> contacts) {
        // Writes through the current store, then reloadAdapter rebuilds the store and reads the
        // list back from the new instance.
        contactStore.setContacts(contacts);
        reloadAdapter();
    }

    private void reloadAdapter() {
        // Ends any selection first, since the adapter it refers to is about to be replaced.
        closeActionMode();
        // A fresh store is created and initialized rather than reusing the old one, so the list
        // read below comes from that new instance.
        contactStore = AutosaveChooser.create(getContext(), listType, contactSource);
        contactStore.initialize(this.getContext());
        List<ContactEntry> contactList = contactStore.getContacts();
        adapter = new ContactListAdapter((Activity)this.getActivity(), this, contactList, this, listener);
        // Needs recyclerView, which is set only when onCreateView inflated a RecyclerView root.
        recyclerView.setAdapter(adapter);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnContactSelectedListener {
        void onContactSelected(ContactEntry contact);
    }

    @Override
    public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
        // The delete item handles its own click through the listener attached in
        // onCreateActionMode.
        return false;
    }

    @Override
    public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
        // Single delete entry with group, id and order all 0.
        menu.add(0, 0, 0, R.string.delete)
                .setIcon(R.drawable.ic_list_delete)
                .setOnMenuItemClickListener(new MenuItemClickListener(this));
        return true;
    }

    @Override
    public void onDestroyActionMode(android.view.ActionMode mode) {
        // Runs however the mode ends, so the adapter never keeps a stale selection.
        adapter.clearSelection();
    }

    @Override
    public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
        // The menu built in onCreateActionMode never changes afterwards.
        return false;
    }

    @Override
    public void startActionMode2() {
        // Kept so closeActionMode can finish this same mode later.
        actionMode = getActivity().startActionMode(this);
    }

    void launchContactPicker() {
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Request code 0; onActivityResult checks neither the request nor the result code.
        startActivityForResult(pickContact, 0);
    }

    public static class NoContactPhoneDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.contact_has_no_phone_number);
            // OK button gets its own listener object bound to this dialog.
            builder.setPositiveButton(R.string.ok, new NoPhoneDialogClickListener(this));

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result; when the picker is cancelled and data is null, data.getData()
        // throws inside lookupContact and the result is NO_CONTACT, with no dialog.
        ContactLookupResult res = lookupContact(data);
        if (res == ContactFragment.ContactLookupResult.NO_PHONE_NUMBER) {
            // The dialog is posted to the UI thread through a runnable bound to this fragment.
            getActivity().runOnUiThread(new ShowNoPhoneDialogRunnable(this));
        }
    }

    protected ContactLookupResult lookupContact(Intent data) {
        // Without contacts permission the lookup stops before touching the content resolver.
        if (!PermissionUtils.hasContactsPermission(getActivity())) {
            return ContactLookupResult.NO_PERMISSION;
        }
        // Query the picked contact
        Cursor phoneCursor;
        try {
            // A null projection asks for every column of the picked contact's row.
            phoneCursor = getActivity().getContentResolver().query(data.getData(), null,
                    null, null, null);
        } catch (NullPointerException e) {
            Log.e("ContactFragment", "Can't get contact info", e);
            return ContactLookupResult.NO_CONTACT;
        }
        // Only the first row is read; an empty cursor skips this block and still returns OK
        // without adding anything.
        if (phoneCursor.moveToNext()) {
            // Get the lookup key of the contact
            String lookup = phoneCursor.getString(phoneCursor.getColumnIndex(
                    ContactsContract.Contacts.LOOKUP_KEY));
            // Whether the contact has at least one phone number
            int hasPhone = phoneCursor.getInt(phoneCursor.getColumnIndex(
                    ContactsContract.Contacts.HAS_PHONE_NUMBER));
            Log.d("ContactFragment", hasPhone > 0 ? "Has phone number" : "NO PHONR NUMBER!!!!!!");
            // For example, HAS_PHONE_NUMBER of 0 closes the cursor and reports NO_PHONE_NUMBER
            // without storing the contact.
            if (hasPhone <= 0) {
                phoneCursor.close();
                return ContactLookupResult.NO_PHONE_NUMBER;
            }
            // The lookup key is stored, then the store and adapter are rebuilt so the new contact
            // shows.
            contactStore.addLookupKey(lookup);
            reloadAdapter();
        }

        // Close the cursor
        phoneCursor.close();
        return ContactLookupResult.OK;
    }

    /**
     * Implements one of the listener interfaces above, handing out the alerts DAO from the shared
     * RecordingsManager.
     */
    @Override
    public ContactDao getContactDao() {
        // Alerts come from the RecordingsManager built in onCreate.
        return contactSource.getAlerts();
    }

    @Override
    public void onContactSaved(Contact contact) {
        // Redraws the existing adapter from its current list without rebuilding the store.
        adapter.notifyDataSetChanged();
    }

}
