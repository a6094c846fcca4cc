/*
 * Contract for a cloud storage backend: connection and login state, cache clearing, per-recording
 * upload, download, update and delete, listing of remote recordings, and syncing them against a
 * local list. clearCache, delete and download report failure through CloudException.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.app.ProgressDialog;

import com.prilavio.toolrecordercallcore.RecordingEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public interface CloudProvider
{
	boolean isAvailable();
	void connect();
	boolean isConnected();
	boolean isLoggedIn();
	void reconnect();
	boolean isEnabled();
	void clearCache() throws CloudException;
	int getType();
	void upload( RecordingEntry entry );
	void delete( RecordingEntry entry ) throws CloudException;
	void logout();
	void updateRecording( RecordingEntry entry, Object extra );
	void download( RecordingEntry entry, File localDir, boolean rename, ProgressDialog onDownload ) throws CloudException, FileNotFoundException;
	List< RecordingEntry > list();
	boolean isSyncing();
	
	void syncRecordings( List< RecordingEntry > localList );
}
