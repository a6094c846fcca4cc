package com.prilavio.toolrecordercallcore;

import android.content.Context;

import com.prilavio.toolrecordercall.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Date sections of a recordings list: the first recording of each calendar day gets the day as
 * its section title (today, yesterday, or the date).
 */
public class SectionHelper
{
    private final Context context;
    private HashMap<Integer, String> sectionTitles = new HashMap<Integer, String>();

    public SectionHelper( Context context )
    {
        this.context = context;
    }

    /**
     * Recomputes the sections for the recordings in display order.
     */
    public void refresh( List<RecordingEntry> recordings )
    {
        HashMap<Integer, String> titles = new HashMap<Integer, String>();
        Calendar previous = null;

        for ( RecordingEntry rec : recordings )
        {
            if ( rec == null || rec.getDate() == null )
                continue;

            Calendar day = Calendar.getInstance();
            day.setTime(rec.getDate());

            if ( previous == null || previous.get(Calendar.YEAR) != day.get(Calendar.YEAR)
                    || previous.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR) )
                titles.put(rec.getRecordingId(), getTitle(rec));

            previous = day;
        }

        sectionTitles = titles;
    }

    /**
     * @return  The section title if the recording starts a section, else null.
     */
    public String getSectionTitle( int recordingId )
    {
        return sectionTitles.get(recordingId);
    }

    private String getTitle( RecordingEntry rec )
    {
        long difference = TimeUtil.getDifference(rec.getDate().getTime(), Calendar.DAY_OF_YEAR);

        if ( difference == 0 )
            return context.getString(R.string.today);
        else if ( difference == -1 )
            return context.getString(R.string.yesterday);

        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(rec.getDate());
    }
}
