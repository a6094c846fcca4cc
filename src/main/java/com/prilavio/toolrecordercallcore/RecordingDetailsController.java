package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the contact set grid (ContactSetFragment): photo and name. Tapping or long-pressing
 * a cell reports the contact to the listener; in selection mode 0 it is also the contact chosen
 * in ContactSetPopActivity.
 */
public class RecordingDetailsController extends RecyclerView.Adapter<RecordingDetailsController.ViewHolder> {

    private final Activity activity;
    private final List<ContactEntry> contacts;
    private final ContactFragment.OnContactSelectedListener listener;
    private final int selectionMode;

    public RecordingDetailsController(Activity activity, List<ContactEntry> contacts,
                                      ContactFragment.OnContactSelectedListener listener, int selectionMode) {
        this.activity = activity;
        this.contacts = contacts != null ? contacts : new ArrayList<ContactEntry>();
        this.listener = listener;
        this.selectionMode = selectionMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_set_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactEntry entry = contacts.get(position);
        holder.itemView.setTag(entry);
        holder.photoView.setTag(entry);

        String name = entry.getName();
        holder.nameView.setText(name != null && !name.isEmpty() ? name : entry.getPhoneNumber());

        Bitmap photo = null;
        if (entry instanceof ContactInfo) {
            photo = RecordingEntry.loadContactPhoto(((ContactInfo) entry).getLookupKey(), activity, 1);
        }
        if (photo != null) {
            holder.photoView.setImageBitmap(photo);
        } else {
            holder.photoView.setImageResource(R.drawable.ic_contact_big);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void onClick(View view) {
        onRecordingAction(view);
    }

    void onRecordingAction(View view) {
        ContactEntry entry = (ContactEntry) view.getTag();
        if (entry == null) return;

        if (listener != null) {
            listener.onContactSelected(entry);
        }
        if (selectionMode == 0 && activity instanceof ContactSetPopActivity) {
            ((ContactSetPopActivity) activity).selectContact(entry);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photoView;
        final TextView nameView;

        ViewHolder(View view) {
            super(view);
            photoView = (ImageView) view.findViewById(R.id.contact_set_photo);
            nameView = (TextView) view.findViewById(R.id.contact_set_item_name);
            view.setOnClickListener(new ItemClickListener(RecordingDetailsController.this));
            view.setOnLongClickListener(new ItemLongClickListener(RecordingDetailsController.this));
            photoView.setOnClickListener(new DetailsClickListener(RecordingDetailsController.this));
        }
    }
}
