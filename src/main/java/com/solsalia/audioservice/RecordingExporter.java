package com.solsalia.audioservice;

import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.solsalia.audioservice.api.AudioSource;
import com.solsalia.audioservice.api.ExportCallback;
import com.solsalia.audioservice.api.Exporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MediaService's engine: names each call recording by its start time and adds the finished file
 * to the recordings database, as the app's own recorder does.
 */
public class RecordingExporter implements Exporter {

    private RecordingsManager database;

    @Override
    public void attach(MediaService service) {
        database = new RecordingsManager(service, 1);
    }

    @Override
    public String encodeFile(AudioSource source) {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    @Override
    public void setCallback(ExportCallback session) {
        database.addRecordingNow("", ((RecordingSession) session).fileName, "", 0, "");
    }

    @Override
    public void destroy() {
        database.closeDatabase();
    }
}
