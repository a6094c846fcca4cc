package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * The underlined direction label of a row with no number: opens the contact chooser for that
 * recording (the result arrives in RecordingListFragment.onActivityResult).
 */
class ContactButtonListener implements View.OnClickListener
{
    final RecordingListFragment.RecordingAdapter adapter;
    final RecordingEntry recording;

    ContactButtonListener(RecordingListFragment.RecordingAdapter adapter, RecordingEntry recording)
    {
        this.adapter = adapter;
        this.recording = recording;
    }

    @Override
    public void onClick(View view)
    {
        RecordingListFragment fragment = adapter.fragment;

        RecordingListFragment.setSelectedRecording(recording);
        ContactLookup.editContact(fragment.getActivity(), fragment, recording, ContactSetFragment.contactSource, 1);
    }
}
