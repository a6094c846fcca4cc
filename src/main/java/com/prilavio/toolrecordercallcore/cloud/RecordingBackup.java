/*
 * Saves the inbox and saved recording lists to a backup file on external storage and restores
 * them. backup writes a JSON document with inbox, saved, the inbox limit and a pro flag to
 * recs.bak, gzip-encoded by default. The directory depends on AppConfig.hasProFeatures.
 * restoreBackup reads that file, or the one in the non-pro directory when asked, into the inbox,
 * saved, inboxMaxRecLimit and pro fields. getInbox, getSaved and saveInboxLimit read those fields,
 * so they hold data only after a restore. On restore, entries outside the recording directory or
 * missing on disk are dropped.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.Context;
import android.os.Environment;
import android.util.Base64OutputStream;
import android.util.Log;

import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

public class RecordingBackup
{
	/**
	 * 0 is plain text, 1 is gzip (the default) and 2 is Base64. readBackup gunzips only when the
	 * value is 1 and reads any other value as plain text.
	 */
	protected int format = 1;
	private Context context;
	
	/**
	 * Null until readBackup assigns it.
	 */
	private List< RecordingEntry > inbox;
	private List< RecordingEntry > saved;
	/**
	 * Stays 0 until a restore, and 0 makes saveInboxLimit write nothing.
	 */
	private int inboxMaxRecLimit;
	/**
	 * The pro flag read from the restored file, as distinct from the current build's setting.
	 */
	boolean pro;
	
	public RecordingBackup( Context context )
	{
		this.context = context;
	}
	
	/**
	 * Encodes the whole document into memory first and only then copies it to the stream. Returns
	 * the number of encoded bytes.
	 */
	private int writeBackup( OutputStream stream, List< RecordingEntry > inbox, List< RecordingEntry > saved ) throws JSONException, IOException
	{
		org.json.simple.JSONObject json = new org.json.simple.JSONObject();
		json.put( "version", "2.1" );
		// Records the writing build's pro setting in the file.
		json.put( "pro", AppConfig.hasProFeatures );
		
		JSONArray inboxRecords = new JSONArray();
		for( RecordingEntry recording : inbox )
		{
			org.json.simple.JSONObject jobj = new org.json.simple.JSONObject();
			putRecording( recording, jobj );
			inboxRecords.put( jobj );
		}
		
		json.put( "inbox", inboxRecords );
		
		JSONArray savedRecordings = new JSONArray();
		for( RecordingEntry recording : saved )
		{
			org.json.simple.JSONObject jobj = new org.json.simple.JSONObject();
			putRecording( recording, jobj );
			savedRecordings.put( jobj );
		}
		
		json.put( "saved", savedRecordings );
		
		// Stores the current inbox limit, so a restore can raise the limit on the restoring side.
		putInboxLimit( json );
		
		PrintWriter writer = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		switch( format )
		{
		case 0:
			writer = new PrintWriter( bos );
			break;
		case 1:
			writer = new PrintWriter( new GZIPOutputStream( bos ) );
			break;
		case 2:
			writer = new PrintWriter( new Base64OutputStream( bos, android.util.Base64.NO_WRAP ) );
			break;
		}
		
		writer.print( json.toString() );
		Log.d( "CRBackup", json.toString() );
		// Closing finishes the GZIP trailer, so the byte count has to be read after close to
		// include every byte.
		writer.close();
		
		int byteCount = bos.size();
		// Copies the finished bytes to the caller's stream without closing it. The caller owns the
		// stream.
		bos.writeTo( stream );
		return byteCount;
	}
	
	/**
	 * Checks only the directory for the current build's pro setting, never the non-pro one.
	 */
	public static boolean backupExists()
	{
		String dir = getBackupDir();
		File f = new File( getBackupFile( dir ) );
		return f.exists();
	}

	private static String getBackupDir()
	{
		// Pro and non-pro builds use different hidden directories, so their backups are kept
		// apart.
		return new Formatter().format( "%s/%s", 
				Environment.getExternalStorageDirectory().getPath(), 
				AppConfig.hasProFeatures ? 
				".appliqato/.callrecorderpro/backup" :
				".appliqato/.callrecorder/backup" ).toString();
	}
	
	private static String getPublicBackupDir()
	{
		// Always the non-pro directory, whatever the build. In a non-pro build it is the same path
		// as getBackupDir.
		return new Formatter().format( "%s/%s", 
				Environment.getExternalStorageDirectory().getPath(), 
				".appliqato/.callrecorder/backup" ).toString();
	}

	
	private void putRecording( RecordingEntry recording, org.json.simple.JSONObject jobj )
	{
		// Same keys as the cloud list, minus version and metapath. On restore, filepath is
		// preferred over path.
		jobj.put( "path", recording.getRemotePath() );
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

	private void putInboxLimit( org.json.simple.JSONObject json )
	{
		json.put( "inbox_max_rec_limit", SettingsUtil.getInboxMaxLimit( context ) );
	}

	/**
	 * Only ever raises the limit, and the value is stored as a string preference. For example,
	 * with a current limit of 50, a restored 100 writes "100", while a restored 30 or 0 leaves 50
	 * in place.
	 */
	public void saveInboxLimit()
	{
		int currentLimit = SettingsUtil.getInboxMaxLimit( context );
		if ( ( inboxMaxRecLimit > 0 ) && ( inboxMaxRecLimit > currentLimit ) )
			SettingsUtil.writeStringPref( context, "inbox_max_rec_limit", new Integer( inboxMaxRecLimit ).toString() );
	}

	/**
	 * Unlike the cloud list parser, entries whose file is missing on disk are also skipped. Kept
	 * entries get state 0 and empty remote and metadata paths.
	 */
	private List< RecordingEntry > parseRecordings(JSONArray recArray) throws JSONException
	{
		List< RecordingEntry > entries = new ArrayList< RecordingEntry >();

		for ( int i = 0; i < recArray.length(); i++ )
		{
			JSONObject json = new JSONObject( recArray.getString( i ) );

			String fileName = json.getString( "path" );
			try
			{
				// filepath is optional, and path is the fallback. The other keys read with plain
				// getters are required, and a missing one aborts the whole parse.
				fileName = json.getString( "filepath" );
			}
			catch ( JSONException e )
			{
			}

			String phoneNumber = json.getString( "phonenumber" );
			Date date = new Date( json.getLong( "date" ) );
			String duration = !json.isNull( "duration" ) ? json.getString( "duration" ) : "";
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
				Log.d( "CRBackup", "No external attribute", e );
			}

			// Older entries without this key take the current BuiltInRecorder.mode.
			int fileLocation = BuiltInRecorder.mode;
			try
			{
				fileLocation = json.getInt( "recording_file_location" );
			}
			catch( JSONException e )
			{
				Log.d( "CRBackup", "No external attribute", e );
			}
			
			String baseDir = SettingsUtil.getRecordingPath( context );
			// Adds a slash only when fileName lacks one. With base /sdcard/rec, both "a.amr" and
			// "/a.amr" give /sdcard/rec/a.amr.
			String absolute = baseDir + ( fileName.startsWith( "/" ) ? "" : "/" ) + fileName;
			if ( !isWithinDir( baseDir, absolute ) )
				continue;
			// The existence check uses the storage-resolved form of the path, while the entry
			// keeps the joined path.
			if ( !new File( SettingsUtil.resolveStoragePath( absolute ) ).exists() )
				continue;
			entries.add( new RecordingEntry( "", absolute, phoneNumber,
					date.getTime(), (int) callType, durationInMillis, subject, body, 
					0,
					"", "", editable,
					callDirection, fileLocation ) );
		}

		return entries;
	}

	public static String getBackupFile( String dir )
	{
		// Appends recs.bak to the given directory, e.g. "/x/backup" becomes "/x/backup/recs.bak".
		return new Formatter().format( "%s/%s", dir, "recs.bak" ).toString();
	}

	public List< RecordingEntry > getInbox()
	{
		// Returns the list from the last restore, or null before any restore.
		return inbox;
	}

	public List< RecordingEntry > getSaved()
	{
		// Returns the list from the last restore, or null before any restore.
		return saved;
	}

	/**
	 * Returns false only when the file is absent. Parse and IO errors propagate.
	 */
	public boolean restoreBackup( boolean fromPublic ) throws IOException, JSONException, org.json.simple.parser.ParseException
	{
		try
		{
			// Logs the backup date, which is null when the file is absent.
			Log.d( "CRBackup", String.valueOf( getBackupDate( fromPublic ) ) );
			// Builds the same path as getBackupFile on the chosen directory.
			File backupFile = new File( new Formatter().format( "%s/%s", 
					fromPublic ? getPublicBackupDir() : getBackupDir(), "recs.bak" ).toString() );
			if ( backupFile.exists() )
			{
				InputStream stream = new FileInputStream( backupFile );
				try
				{
					readBackup( stream );
				}
				finally
				{
					// Closing in finally releases the file even when reading or parsing throws.
					stream.close();
				}
				return true;
			}
		}
		catch ( Throwable e )
		{
			// Passes the original exception on unchanged, so callers can catch the declared
			// checked types.
			throw rethrow( e );
		}
		
		return false;
	}
	
	/**
	 * Assigns the fields in order. If inbox_max_rec_limit or pro is missing, the exception comes
	 * after inbox and saved have already been replaced.
	 */
	private void readBackup( InputStream stream ) throws Throwable
	{
		// Parsing with json-simple, then again with org.json from the re-serialised text, gives
		// access to typed getters.
		org.json.simple.JSONObject jsBuilder = (org.json.simple.JSONObject)new org.json.simple.parser.JSONParser().parse( 
				new InputStreamReader( ( format == 1 ) ? new GZIPInputStream( stream ) : stream ) );
		
		JSONObject json = new JSONObject( jsBuilder.toJSONString() );

		inbox = parseRecordings( json.getJSONArray("inbox") );
		saved = parseRecordings( json.getJSONArray("saved") );
		inboxMaxRecLimit = json.getInt( "inbox_max_rec_limit" );
		pro = json.getBoolean( "pro" );
	}
	
	/**
	 * Returns the file's last-modified time, or null when no backup file exists in the chosen
	 * directory.
	 */
	public static Date getBackupDate( boolean fromPublic )
	{
		String backupFile = 
			getBackupFile( fromPublic ? getPublicBackupDir() : getBackupDir() );
		File f = new File( backupFile );
		if ( f.exists() )
		{
			return new Date( f.lastModified() );
		}
		return null;
	}

	/**
	 * Overwrites any existing recs.bak. The mkdirs result is ignored, so a directory failure
	 * surfaces from FileOutputStream and is rethrown.
	 */
	public void backup( List< RecordingEntry > inbox, List< RecordingEntry > saved ) throws IOException, JSONException
	{
		try
		{
			String backupDir = getBackupDir();
			new File( backupDir ).mkdirs();
			
			FileOutputStream backupStream = new FileOutputStream( getBackupFile( backupDir ) );
			try
			{
				writeBackup( backupStream, inbox, saved );
			}
			finally
			{
				// Closed in finally, so the file handle is released even when encoding fails.
				backupStream.close();
			}
		}
		catch ( Throwable e )
		{
			throw rethrow( e );
		}
	}

	/**
	 * Canonical paths resolve ".." and links, and an empty baseDir means the root. The added
	 * separator stops /sdcard/rec from matching /sdcard/records. An IOException counts as outside.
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
