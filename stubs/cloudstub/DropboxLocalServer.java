// Stand-in for Dropbox's servers, for runs and tests on this machine (see the class comment).
package cloudstub;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands in for Dropbox's servers (api.dropboxapi.com and content.dropboxapi.com): a small
 * working replacement of the Dropbox API v2 calls the app makes through dropbox-core-sdk —
 * files/create_folder, files/delete, files/list_folder, files/list_folder/continue (JSON RPC) and
 * files/upload, files/download (content calls with the Dropbox-API-Arg header). Files live in a
 * local folder; the server listens on 127.0.0.1 on an ephemeral port and speaks plain HTTP/1.1.
 * It is written over a plain socket because the SDK reads the "dropbox-api-result" header under
 * that exact lower-case name, which com.sun.net.httpserver would rewrite.
 *
 * A run starts it with start(folder, token) and sets the app's setting "dropbox_base_url" to
 * getBaseUrl(); the app's stored token ("dropbox_auth_key") must equal token. Paths are matched
 * without regard to case, as on Dropbox; uploads overwrite in either write mode; listings come in
 * pages of PAGE_SIZE entries.
 */
public final class DropboxLocalServer
{
	public static final int PAGE_SIZE = 1;

	private final ServerSocket socket;
	private final File root;
	private final String token;
	private volatile boolean stopped;

	private DropboxLocalServer( File root, String token ) throws IOException
	{
		this.root = root;
		this.token = token;
		socket = new ServerSocket( 0, 50, InetAddress.getByName( "127.0.0.1" ) );
	}

	public static DropboxLocalServer start( File root, String token ) throws IOException
	{
		root.mkdirs();
		final DropboxLocalServer server = new DropboxLocalServer( root, token );
		Thread acceptor = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				server.acceptLoop();
			}
		}, "dropbox-local-server" );
		acceptor.setDaemon( true );
		acceptor.start();
		return server;
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	/**
	 * The file that holds the Dropbox path (for example "/.metadata/saved.meta"), found without
	 * regard to case; a missing file gives the path as written.
	 */
	public File file( String dropboxPath )
	{
		File f = root;
		for ( String part : dropboxPath.split( "/" ) )
		{
			if ( part.isEmpty() )
			{
				continue;
			}
			File next = new File( f, part );
			String[] names = f.list();
			if ( names != null )
			{
				for ( String name : names )
				{
					if ( name.equalsIgnoreCase( part ) )
					{
						next = new File( f, name );
						break;
					}
				}
			}
			f = next;
		}
		return f;
	}

	public void stop()
	{
		stopped = true;
		try
		{
			socket.close();
		}
		catch ( IOException e )
		{
			// closing
		}
	}

	private void acceptLoop()
	{
		while ( !stopped )
		{
			try
			{
				final Socket client = socket.accept();
				Thread t = new Thread( new Runnable()
				{
					@Override
					public void run()
					{
						serve( client );
					}
				}, "dropbox-local-connection" );
				t.setDaemon( true );
				t.start();
			}
			catch ( IOException e )
			{
				// stopped
			}
		}
	}

	/**
	 * A JSON object that keeps its keys in order: the SDK wants ".tag" first.
	 */
	private static class Obj extends LinkedHashMap< String, Object >
	{
		String toJSONString()
		{
			return JSONObject.toJSONString( this );
		}
	}

	private static class Reply
	{
		int status = 200;
		String contentType = "application/json";
		byte[] body = new byte[0];
		String result;
	}

	private void serve( Socket client )
	{
		try
		{
			InputStream in = new BufferedInputStream( client.getInputStream() );
			OutputStream out = client.getOutputStream();
			while ( true )
			{
				String requestLine = readLine( in );
				if ( requestLine == null || requestLine.isEmpty() )
				{
					break;
				}
				Map< String, String > headers = new HashMap<>();
				String line;
				while ( ( line = readLine( in ) ) != null && !line.isEmpty() )
				{
					int i = line.indexOf( ':' );
					headers.put( line.substring( 0, i ).trim().toLowerCase( Locale.US ), line.substring( i + 1 ).trim() );
				}
				byte[] body = readBody( in, headers );
				String path = requestLine.split( " " )[ 1 ];
				Reply reply = handle( path, headers, body );
				StringBuilder head = new StringBuilder();
				head.append( "HTTP/1.1 " ).append( reply.status ).append( reply.status == 200 ? " OK" : " Error" ).append( "\r\n" );
				head.append( "Content-Type: " ).append( reply.contentType ).append( "\r\n" );
				head.append( "Content-Length: " ).append( reply.body.length ).append( "\r\n" );
				if ( reply.result != null )
				{
					head.append( "dropbox-api-result: " ).append( reply.result ).append( "\r\n" );
				}
				head.append( "\r\n" );
				out.write( head.toString().getBytes( StandardCharsets.UTF_8 ) );
				out.write( reply.body );
				out.flush();
				if ( "close".equalsIgnoreCase( headers.get( "connection" ) ) )
				{
					break;
				}
			}
			client.close();
		}
		catch ( IOException e )
		{
			// connection dropped
		}
	}

	private static String readLine( InputStream in ) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ( ( c = in.read() ) != -1 && c != '\n' )
		{
			if ( c != '\r' )
			{
				line.write( c );
			}
		}
		if ( c == -1 && line.size() == 0 )
		{
			return null;
		}
		return new String( line.toByteArray(), StandardCharsets.UTF_8 );
	}

	private static byte[] readBody( InputStream in, Map< String, String > headers ) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ( "chunked".equalsIgnoreCase( headers.get( "transfer-encoding" ) ) )
		{
			int size;
			while ( ( size = Integer.parseInt( readLine( in ).split( ";" )[ 0 ].trim(), 16 ) ) > 0 )
			{
				copy( in, body, size );
				readLine( in );
			}
			while ( !readLine( in ).isEmpty() )
			{
				// trailers
			}
		}
		else if ( headers.containsKey( "content-length" ) )
		{
			copy( in, body, Integer.parseInt( headers.get( "content-length" ) ) );
		}
		return body.toByteArray();
	}

	private static void copy( InputStream in, OutputStream out, int size ) throws IOException
	{
		byte[] buffer = new byte[ 8192 ];
		while ( size > 0 )
		{
			int n = in.read( buffer, 0, Math.min( size, buffer.length ) );
			if ( n < 0 )
			{
				throw new IOException( "truncated body" );
			}
			out.write( buffer, 0, n );
			size -= n;
		}
	}

	private synchronized Reply handle( String endpoint, Map< String, String > headers, byte[] body )
	{
		Reply reply = new Reply();
		try
		{
			if ( !( "Bearer " + token ).equals( headers.get( "authorization" ) ) )
			{
				return error( reply, 401, tag( "invalid_access_token" ) );
			}
			String argText = headers.containsKey( "dropbox-api-arg" ) ? headers.get( "dropbox-api-arg" )
					: new String( body, StandardCharsets.UTF_8 );
			JSONObject arg = (JSONObject) new JSONParser().parse( argText );
			switch ( endpoint )
			{
			case "/2/files/create_folder":
				return createFolder( reply, (String) arg.get( "path" ) );
			case "/2/files/delete":
				return delete( reply, (String) arg.get( "path" ) );
			case "/2/files/list_folder":
				return list( reply, (String) arg.get( "path" ), 0 );
			case "/2/files/list_folder/continue":
			{
				String cursor = (String) arg.get( "cursor" );
				int i = cursor.indexOf( ':' );
				return list( reply, cursor.substring( i + 1 ), Integer.parseInt( cursor.substring( 0, i ) ) );
			}
			case "/2/files/upload":
				return upload( reply, (String) arg.get( "path" ), body );
			case "/2/files/download":
				return download( reply, (String) arg.get( "path" ) );
			default:
				reply.status = 404;
				reply.contentType = "text/plain";
				reply.body = ( "Unknown endpoint " + endpoint ).getBytes( StandardCharsets.UTF_8 );
				return reply;
			}
		}
		catch ( Exception e )
		{
			reply.status = 400;
			reply.contentType = "text/plain";
			reply.body = ( "Bad request: " + e ).getBytes( StandardCharsets.UTF_8 );
			return reply;
		}
	}

	private Reply createFolder( Reply reply, String path )
	{
		File f = file( path );
		if ( f.exists() )
		{
			return error( reply, 409, nested( "path", nested( "conflict", tag( f.isDirectory() ? "folder" : "file" ) ) ) );
		}
		f.mkdirs();
		return json( reply, metadata( path, f, false ) );
	}

	private Reply delete( Reply reply, String path )
	{
		File f = file( path );
		if ( path.isEmpty() || !f.exists() )
		{
			return error( reply, 409, nested( "path_lookup", tag( "not_found" ) ) );
		}
		Obj meta = metadata( path, f, true );
		deleteTree( f );
		return json( reply, meta );
	}

	private Reply list( Reply reply, String path, int offset )
	{
		File f = file( path );
		if ( !f.isDirectory() )
		{
			return error( reply, 409, nested( "path", tag( f.exists() ? "not_folder" : "not_found" ) ) );
		}
		String[] names = f.list();
		Arrays.sort( names );
		JSONArray entries = new JSONArray();
		int end = Math.min( names.length, offset + PAGE_SIZE );
		for ( int i = offset; i < end; i++ )
		{
			entries.add( metadata( path + "/" + names[ i ], new File( f, names[ i ] ), true ) );
		}
		Obj result = new Obj();
		result.put( "entries", entries );
		result.put( "cursor", end + ":" + path );
		result.put( "has_more", end < names.length );
		return json( reply, result );
	}

	private Reply upload( Reply reply, String path, byte[] content ) throws IOException
	{
		File f = file( path );
		if ( f.isDirectory() )
		{
			Obj failed = tag( "path" );
			failed.put( "reason", nested( "conflict", tag( "folder" ) ) );
			failed.put( "upload_session_id", "" );
			return error( reply, 409, failed );
		}
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream( f );
		try
		{
			out.write( content );
		}
		finally
		{
			out.close();
		}
		return json( reply, metadata( path, f, true ) );
	}

	private Reply download( Reply reply, String path ) throws IOException
	{
		File f = file( path );
		if ( !f.isFile() )
		{
			return error( reply, 409, nested( "path", tag( f.exists() ? "not_file" : "not_found" ) ) );
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream( f );
		try
		{
			copy( in, content, (int) f.length() );
		}
		finally
		{
			in.close();
		}
		reply.contentType = "application/octet-stream";
		reply.body = content.toByteArray();
		reply.result = metadata( path, f, true ).toJSONString();
		return reply;
	}

	/**
	 * Metadata of a file or folder as Dropbox writes it; the display path is the one asked for.
	 */
	private Obj metadata( String path, File f, boolean tagged )
	{
		Obj meta = new Obj();
		if ( tagged )
		{
			meta.put( ".tag", f.isDirectory() ? "folder" : "file" );
		}
		meta.put( "name", f.getName() );
		meta.put( "id", "id:" + Integer.toHexString( path.toLowerCase( Locale.US ).hashCode() ) );
		meta.put( "path_lower", path.toLowerCase( Locale.US ) );
		meta.put( "path_display", path );
		if ( !f.isDirectory() )
		{
			SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );
			format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
			String time = format.format( new Date( f.lastModified() ) );
			meta.put( "client_modified", time );
			meta.put( "server_modified", time );
			meta.put( "rev", String.format( Locale.US, "%012x", f.lastModified() ) );
			meta.put( "size", f.length() );
		}
		return meta;
	}

	private static Obj tag( String tag )
	{
		Obj o = new Obj();
		o.put( ".tag", tag );
		return o;
	}

	private static Obj nested( String tag, Obj value )
	{
		Obj o = tag( tag );
		o.put( tag, value );
		return o;
	}

	private static Reply error( Reply reply, int status, Obj error )
	{
		Obj o = new Obj();
		o.put( "error_summary", status + "/" + error.get( ".tag" ) );
		o.put( "error", error );
		reply.status = status;
		return json( reply, o );
	}

	private static Reply json( Reply reply, Obj o )
	{
		reply.body = o.toJSONString().getBytes( StandardCharsets.UTF_8 );
		return reply;
	}

	private static void deleteTree( File f )
	{
		File[] children = f.listFiles();
		if ( children != null )
		{
			for ( File child : children )
			{
				deleteTree( child );
			}
		}
		f.delete();
	}
}
