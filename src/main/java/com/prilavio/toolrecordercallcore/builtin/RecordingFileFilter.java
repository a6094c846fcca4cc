/*
 * Selects audio files modified after the last stored import time and remembers the newest such
 * time, which BuiltInRecorder stores as the cutoff for the next scan. The cutoff is read from
 * preferences once, in the constructor, and File.listFiles calls accept once per directory entry.
 */
package com.prilavio.toolrecordercallcore.builtin;

import android.content.Context;

import com.prilavio.toolrecordercallcore.SettingsUtil;

import java.io.File;
import java.io.FileFilter;

public class RecordingFileFilter implements FileFilter {
	private static final String[] audioExtensions = {".aac", ".mp3", ".wav", ".ogg", ".midi", ".3gp", ".mp4", ".m4a", ".amr", ".flac"};

	private Context context = null;
	private File latestFile;
	private long latestTime = 0;
	private long sinceTime;

	public RecordingFileFilter(Context context) {
		this.sinceTime = SettingsUtil.readLongPref(context, "built_in_recorder_last_recording_date", 0L);
		// Starting from the cutoff makes getLatestTime return the cutoff unchanged when no file is
		// accepted.
		this.latestTime = this.sinceTime;
	}

	private void remember(long lastModifiedTime, File f) {
		if (this.latestTime < lastModifiedTime) {
			this.latestTime = lastModifiedTime;
			this.latestFile = f;
		}
	}

	@Override
	public boolean accept(File pathname) {
		long lastModifiedTime = pathname.lastModified();

		// The test is strictly newer, so a file modified exactly at the cutoff, such as the newest
		// file of the previous scan, is not imported twice.
		if (lastModifiedTime > this.sinceTime && this.hasAudioExtension(pathname)) {
			remember(lastModifiedTime, pathname);
			return true;
		}

		return false;
	}

	public long getLatestTime() {
		return this.latestTime;
	}

	/**
	 * Case-insensitive suffix test, so "CALL.M4A" matches ".m4a".
	 */
	public boolean hasAudioExtension(File f) {
		for (int i = 0; i < audioExtensions.length; ++i) {
			if (f.getName().toLowerCase().endsWith(audioExtensions[i])) {
				return true;
			}
		}

		return false;
	}
}
