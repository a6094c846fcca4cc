package com.prilavio.toolrecordercallcore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The recordings of a list: the loaded ones, the ones the search text lets through (the displayed
 * list, addressed by position) and the selected ones.
 */
public class RecordingSelection
{
    private ArrayList<RecordingEntry> recordings = new ArrayList<RecordingEntry>();
    private ArrayList<RecordingEntry> displayed = new ArrayList<RecordingEntry>();
    private ArrayList<RecordingEntry> selected = new ArrayList<RecordingEntry>();
    private String filter = "";

    public RecordingSelection()
    {
    }

    /**
     * Replaces the loaded recordings (null empties the list). The current search text is applied
     * again and selected recordings that are no longer loaded are dropped.
     */
    public synchronized void setRecordings( ArrayList<RecordingEntry> recordings )
    {
        this.recordings = recordings != null ? recordings : new ArrayList<RecordingEntry>();
        selected.retainAll(this.recordings);
        displayed = buildFiltered(filter);
    }

    /**
     * Number of displayed recordings.
     */
    public synchronized int size()
    {
        return displayed.size();
    }

    /**
     * Displayed recording at a position.
     */
    public synchronized RecordingEntry getRecording( int position )
    {
        return displayed.get(position);
    }

    /**
     * The displayed recordings.
     */
    public synchronized List<RecordingEntry> getSelectedRecordings()
    {
        return new ArrayList<RecordingEntry>(displayed);
    }

    /**
     * Shows only the recordings whose name, number, call subject or comment contains the text
     * (ignoring case).
     *
     * @return  True if the displayed list changed.
     */
    public synchronized boolean applyFilter( CharSequence text )
    {
        String newFilter = text == null ? "" : text.toString().trim().toLowerCase(Locale.getDefault());
        ArrayList<RecordingEntry> filtered = buildFiltered(newFilter);
        filter = newFilter;

        if ( filtered.equals(displayed) )
            return false;

        displayed = filtered;
        return true;
    }

    private ArrayList<RecordingEntry> buildFiltered( String text )
    {
        if ( text.length() == 0 )
            return new ArrayList<RecordingEntry>(recordings);

        ArrayList<RecordingEntry> filtered = new ArrayList<RecordingEntry>();

        for ( RecordingEntry rec : recordings )
        {
            if ( contains(rec.getDisplayName(), text) || contains(rec.getNote(), text)
                    || contains(rec.getPhoneNumber(), text) || contains(rec.getLookupKey(), text)
                    || contains(rec.getPhotoUri(), text) )
                filtered.add(rec);
        }

        return filtered;
    }

    private static boolean contains( String value, String text )
    {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(text);
    }

    public synchronized int selectedCount()
    {
        return selected.size();
    }

    public int getSelectedCount()
    {
        return selectedCount();
    }

    public synchronized boolean hasSelection()
    {
        return !selected.isEmpty();
    }

    /**
     * The selected recordings, in the order they were selected.
     */
    public synchronized List<RecordingEntry> getSelected()
    {
        return new ArrayList<RecordingEntry>(selected);
    }

    public List<RecordingEntry> getItems()
    {
        return getSelected();
    }

    public List<RecordingEntry> getSelectedItems()
    {
        return getSelected();
    }

    /**
     * True if a selected recording has a copy in the cloud.
     */
    public synchronized boolean hasSyncedRecordings()
    {
        for ( RecordingEntry rec : selected )
        {
            if ( rec.isPlayable() )
                return true;
        }

        return false;
    }

    /**
     * Selects every displayed recording.
     */
    public synchronized void selectAll()
    {
        for ( RecordingEntry rec : displayed )
        {
            if ( !selected.contains(rec) )
                selected.add(rec);
        }
    }

    public synchronized void clear()
    {
        selected.clear();
    }

    /**
     * @return  True if the recording is selected afterwards.
     */
    public synchronized boolean toggleSelection( RecordingEntry recording )
    {
        if ( selected.remove(recording) )
            return false;

        selected.add(recording);
        return true;
    }

    /**
     * Selects or deselects the displayed recording at a position.
     */
    public synchronized void setSelected( int position, boolean isSelected )
    {
        if ( position < 0 || position >= displayed.size() )
            return;

        RecordingEntry rec = displayed.get(position);

        if ( isSelected )
        {
            if ( !selected.contains(rec) )
                selected.add(rec);
        }
        else
            selected.remove(rec);
    }

    public synchronized boolean isSelectedAt( int position )
    {
        return position >= 0 && position < displayed.size() && selected.contains(displayed.get(position));
    }
}
