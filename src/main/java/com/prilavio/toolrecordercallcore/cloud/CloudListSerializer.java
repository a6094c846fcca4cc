/*
 * Converts the list of cloud recordings to and from a JSON document holding a "saved" array of
 * per-recording objects. writeList builds the document with json-simple, encodes it according to
 * the format field and writes it to the caller's stream. readList parses the text with
 * json-simple, re-serialises it and parses it again with org.json, so that parseRecordings can use
 * the typed getters. Entries whose path resolves outside the recording directory are dropped on
 * read. Errors in either direction reach the caller unchecked through rethrow.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.Context;
import android.util.Base64OutputStream;
import android.util.Log;

import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudListSerializer
{
	/**
	 * Encoding selector: 0 is plain text, 1 is gzip (the default) and 2 is Base64 without line
	 * wraps. readList gunzips only when the value is 1 and reads any other value as plain text.
	 */
	protected int format = 1;
	protected Context context;
	
	public CloudListSerializer( Context context )
	{
		this.context = context;
	}
	
	/**
	 * Returns 0 after a successful write. Every failure is thrown instead of returned.
	 */
	public int writeList( OutputStream stream, List< RecordingEntry > records )
	{
		try
		{
			org.json.simple.JSONObject json = new org.json.simple.JSONObject();
			json.put( "version", "2.1" );
			
			JSONArray savedRecordings = new JSONArray();
			for( RecordingEntry recording : records )
			{
				org.json.simple.JSONObject jobj = new org.json.simple.JSONObject();
				putRecording( recording, jobj );
				// parseRecordings reads each element back with getString and parses that text
				// again, so the text form of each element is what has to survive the round trip.
				savedRecordings.put( jobj );
			}
			
			json.put( "saved", savedRecordings );
			
			PrintWriter writer = null;
			
			switch( format )
			{
			case 0:
				// Plain mode writes straight to the caller's stream with no encoding layer.
				writer = new PrintWriter( stream );
				break;
			case 1:
				writer = new PrintWriter( new GZIPOutputStream( stream ) );
				break;
			case 2:
				writer = new PrintWriter( new Base64OutputStream( stream, android.util.Base64.NO_WRAP ) );
				break;
			}
			
			Log.d( "DropboxService", 
					new Formatter().format( "Writing cloud list" ).toString() );
			
			writer.print( json.toJSONString() );
			// Closing flushes the GZIP or Base64 encoder and also closes the caller's stream.
			// PrintWriter swallows IO errors, so checkError after close is the only place a write
			// failure shows up.
			writer.close();
			if ( writer.checkError() )
				throw new IOException( "Writing cloud list failed" );
			
			Log.d( "DropboxService", "Writing cloud list - Done" );
		}
		catch ( Throwable e )
		{
			// rethrow throws the original throwable unchanged, checked or not, so callers see the
			// real cause rather than a wrapper.
			throw rethrow( e );
		}
		return 0;
	}

	/**
	 * Builds entries from the "saved" array. Optional keys fall back to defaults, and any entry
	 * whose path leaves the recording directory is skipped.
	 */
	private List< RecordingEntry > parseRecordings( JSONArray recArray ) throws JSONException
	{
		List< RecordingEntry > entries = new ArrayList< RecordingEntry >();

		for ( int i = 0; i < recArray.length(); i++ )
		{
			// Each element is read as a string and parsed as its own object, which handles
			// elements stored as JSON text.
			JSONObject json = new JSONObject( recArray.getString( i ) );
			// metapath, path, phonenumber, date, calltype, comment_subject and comment_body are
			// required. A missing one throws JSONException, which aborts the whole list rather
			// than only that entry.
			String metadataPath = json.getString( "metapath" );
			String path = json.getString( "path" );
			String shortPath = path;
			
			try
			{
				// filepath is optional. When it is absent, shortPath keeps the value of path.
				shortPath = json.getString( "filepath" );
			}
			catch ( JSONException e )
			{
			}

			String phoneNumber = json.getString( "phonenumber" );
			Date date = new Date( json.getLong( "date" ) );
			String duration = !json.isNull( "duration" ) ? json.getString( "duration" ) : "";
			// The numeric recording_duration wins when present. Otherwise the formatted duration
			// text is parsed, and an absent duration gives an empty string to parse.
			int durationInMillis = json.isNull( "recording_duration" ) ? SettingsUtil.parseDurationMillis( duration ) : json
					.getInt( "recording_duration" );
			int editable = !json.isNull( "editable" ) ? json.getInt( "editable" ) : 0;
			long callType = json.getLong( "calltype" );
			String subject = json.getString( "comment_subject" );
			String body = json.getString( "comment_body" );

			// -1 marks an unknown direction when rec_mode is missing.
			int callDirection = -1;
			try
			{
				callDirection = json.getInt( "rec_mode" );
			}
			catch( JSONException e )
			{
				Log.d( "DropboxService", "No external attribute", e );
			}

			// A missing recording_file_location falls back to the current BuiltInRecorder.mode.
			int fileLocation = BuiltInRecorder.mode;
			try
			{
				fileLocation = json.getInt( "recording_file_location" );
			}
			catch( JSONException e )
			{
				Log.d( "DropboxService", "No external attribute", e );
			}
			
			String baseDir = SettingsUtil.getRecordingPath( context );
			
			// Adds a slash only when shortPath lacks one. With base /sdcard/rec, both "a.amr" and
			// "/a.amr" give /sdcard/rec/a.amr.
			String absolute = baseDir + ( shortPath.startsWith( "/" ) ? "" : "/" ) + shortPath;
			// A short path such as "../x.amr" resolves outside baseDir, so that entry is skipped.
			if ( !isWithinDir( baseDir, absolute ) )
				continue;
			
			File localFile = new File( SettingsUtil.resolveStoragePath( absolute ) );
			// State 2 when the resolved local file already exists, 1 when it does not.
			int state = localFile.exists() ? 2 : 1;
			// The joined absolute path becomes the entry's local path. The remote path and the
			// metadata path come straight from the JSON.
			entries.add( new RecordingEntry( "", absolute, phoneNumber,
					date.getTime(), (int) callType, durationInMillis, subject, body, 
					state,
					path, metadataPath, editable, callDirection, fileLocation ) );
		}

		// May be empty when every entry was skipped.
		return entries;
	}

	public List< RecordingEntry > readList( InputStream stream )
	{
		try
		{
			// The json-simple parser reads the stream, and its result is re-serialised so org.json
			// can parse it with typed getters.
			org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject)( new org.json.simple.parser.JSONParser().parse( 
					new InputStreamReader( ( format == 1 ) ? new GZIPInputStream( stream ) : stream ) ) );
			
			JSONObject json = new JSONObject( jsonObject.toJSONString() );
			
			// A missing "saved" key throws JSONException, which is passed on through rethrow.
			List< RecordingEntry > saved = parseRecordings( json.getJSONArray("saved") );
			
			Log.d( "DropboxService", 
					new Formatter().format( "Found %d recordings", 
							saved.size() ).toString() );
			
			Log.d( "DropboxService", json.toString() );
			
			return saved;
		}
		catch ( Throwable e )
		{
			throw rethrow( e );
		}
	}

	/**
	 * Each object also carries its own "version".
	 */
	protected void putRecording( RecordingEntry recording, org.json.simple.JSONObject jobj )
	{
		// Key names have to match those that parseRecordings reads. date is written as epoch
		// milliseconds. recording_duration holds the raw duration and duration the formatted text,
		// so either key can supply the length on read.
		jobj.put( "version", "2.1" );
		jobj.put( "path", recording.getRemotePath() );
		jobj.put( "metapath", recording.getMetadataPath() );
		jobj.put( "filepath", recording.getShortPath() );

		jobj.put( "phonenumber", recording.getPhoneNumber() );
		jobj.put( "date", recording.getDate().getTime() );
		jobj.put( "size", recording.getFormattedSize() );
		jobj.put( "contact", "" );
		jobj.put( "recording_duration", recording.getDuration() );
		jobj.put( "duration", SettingsUtil.formatDuration( recording.getDuration() ) );
		jobj.put( "calltype", recording.getIndex() );
		jobj.put( "comment_subject", recording.getLookupKey() );
		jobj.put( "comment_body", recording.getPhotoUri() );
		jobj.put( "editable", recording.getSyncState() );
		jobj.put( "rec_mode", recording.getCallDirection() );
		jobj.put( "recording_file_location", recording.getSubscriptionId() );
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so the prefix test compares real locations.
	 * An empty baseDir is treated as the root. Appending the separator stops /sdcard/rec from
	 * matching /sdcard/records/x. Any IOException counts as outside.
	 */
	private static boolean isWithinDir( String baseDir, String path )
	{
		try
		{
			String base = new File( baseDir.isEmpty() ? File.separator : baseDir ).getCanonicalPath();
			String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
			return new File( path ).getCanonicalPath().startsWith( prefix );
		}
		catch ( IOException e )
		{
			return false;
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings( "unchecked" )
	private static < T extends Throwable > RuntimeException rethrow( Throwable thrown ) throws T
	{
		// T is erased, so the cast performs no check and the original throwable propagates as is.
		throw (T) thrown;
	}
}
