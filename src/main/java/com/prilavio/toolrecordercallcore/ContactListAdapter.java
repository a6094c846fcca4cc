package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.contact.Contact;
import com.prilavio.toolrecordercallcore.contact.ContactAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of ContactFragment: name and number. A long press starts the selection (for deleting);
 * while it is on, taps toggle rows. Otherwise a tap opens a spam/reminder entry for editing, or
 * reports a phone contact to the host.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ViewHolder> {

    public interface SelectionListener {
        void closeActionMode();

        void startActionMode2();
    }

    private final Activity activity;
    private final SelectionListener selectionListener;
    private final List<ContactEntry> contacts;
    private final ContactAlertDialog.ContactAlertListener alertListener;
    private final ContactFragment.OnContactSelectedListener contactListener;
    private final List<ContactEntry> selected = new ArrayList<ContactEntry>();

    public ContactListAdapter(Activity activity, SelectionListener selectionListener, List<ContactEntry> contacts,
                              ContactAlertDialog.ContactAlertListener alertListener,
                              ContactFragment.OnContactSelectedListener contactListener) {
        this.activity = activity;
        this.selectionListener = selectionListener;
        this.contacts = contacts != null ? contacts : new ArrayList<ContactEntry>();
        this.alertListener = alertListener;
        this.contactListener = contactListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ContactEntry entry = contacts.get(position);
        holder.entry = entry;

        String name = entry.getName();
        String number = entry.getFormattedNumber() != null ? entry.getFormattedNumber() : entry.getPhoneNumber();
        holder.nameView.setText(name != null && !name.isEmpty() ? name : number);
        holder.numberView.setText(number != null ? number : "");

        holder.itemView.setBackgroundColor(selected.contains(entry)
                ? ContextCompat.getColor(activity, R.color.contact_selected_background) : 0);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    /**
     * The list as it stays after deleting the selected rows.
     */
    List<ContactEntry> getUnselectedContacts() {
        List<ContactEntry> rest = new ArrayList<ContactEntry>(contacts);
        rest.removeAll(selected);
        return rest;
    }

    private void toggle(ContactEntry entry) {
        if (!selected.remove(entry)) {
            selected.add(entry);
        }
        if (selected.isEmpty()) {
            selectionListener.closeActionMode();
        }
        notifyDataSetChanged();
    }

    private void open(ContactEntry entry) {
        if (entry instanceof Contact) {
            ContactAlertDialog dialog = new ContactAlertDialog();
            Bundle args = new Bundle();
            args.putSerializable("contact", (Contact) entry);
            dialog.setArguments(args);
            dialog.setListener(alertListener);
            dialog.show(activity.getFragmentManager(), "filter_contact");
        } else if (contactListener != null) {
            contactListener.onContactSelected(entry);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView nameView;
        final TextView numberView;
        ContactEntry entry;

        ViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.contact_name);
            numberView = (TextView) view.findViewById(R.id.contact_number);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (!selected.isEmpty()) {
                toggle(entry);
            } else {
                open(entry);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (selected.isEmpty()) {
                selectionListener.startActionMode2();
            }
            toggle(entry);
            return true;
        }
    }
}
