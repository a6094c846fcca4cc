// Stand-in for Google Drive's servers, for runs and tests on this machine (see the class comment).
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for Google Drive's servers (www.googleapis.com, Drive API v3): a small working
 * replacement of the Drive calls GoogleDriveService makes through google-api-services-drive —
 * files.list with the "'<id>' in parents [and name = '<name>'] and trashed = false" queries,
 * files.get with alt=media, files.create (a folder from metadata, or a file by resumable upload),
 * files.update by resumable upload (PATCH, also as POST with X-HTTP-Method-Override) and
 * files.delete. Files are kept in memory; "root" is the user's Drive. It listens on 127.0.0.1 on
 * an ephemeral port (com.sun.net.httpserver, plain HTTP).
 *
 * A run starts it with start(token) and sets the app's setting "gdrive_root_url" to getRootUrl();
 * every request must carry "Authorization: Bearer <token>", the token that AccountManager hands
 * the app for the chosen account.
 */
public final class DriveLocalServer
{
	private static final Pattern PARENT = Pattern.compile( "'([^']*)' in parents" );
	private static final Pattern NAME = Pattern.compile( "name = '((?:[^'\\\\]|\\\\.)*)'" );

	private static class DriveFile
	{
		String id;
		String name;
		String parent;
		String mimeType;
		byte[] content = new byte[0];
	}

	private final HttpServer server;
	private final String token;
	private final Map< String, DriveFile > files = new LinkedHashMap<>();
	/**
	 * Resumable uploads under way: upload id to the file they fill.
	 */
	private final Map< String, DriveFile > uploads = new HashMap<>();
	private int nextId = 1;

	private DriveLocalServer( String token ) throws IOException
	{
		this.token = token;
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", new HttpHandler()
		{
			@Override
			public void handle( HttpExchange exchange ) throws IOException
			{
				try
				{
					serve( exchange );
				}
				catch ( Exception e )
				{
					reply( exchange, 400, error( 400, "Bad request: " + e ) );
				}
				finally
				{
					exchange.close();
				}
			}
		} );
	}

	public static DriveLocalServer start( String token ) throws IOException
	{
		DriveLocalServer drive = new DriveLocalServer( token );
		drive.server.start();
		return drive;
	}

	public String getRootUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop( 0 );
	}

	/**
	 * Content of the file at "/a/b/c" counted from the Drive's root by names, or null.
	 */
	public synchronized byte[] read( String path )
	{
		DriveFile f = find( path );
		return f == null ? null : f.content;
	}

	/**
	 * Deletes the file at "/a/b/c" (as another client of the Drive would).
	 */
	public synchronized void remove( String path )
	{
		DriveFile f = find( path );
		if ( f != null )
		{
			delete( f );
		}
	}

	public synchronized boolean exists( String path )
	{
		return find( path ) != null;
	}

	private DriveFile find( String path )
	{
		String parent = "root";
		DriveFile found = null;
		for ( String part : path.split( "/" ) )
		{
			if ( part.isEmpty() )
			{
				continue;
			}
			found = null;
			for ( DriveFile f : files.values() )
			{
				if ( f.parent.equals( parent ) && f.name.equals( part ) )
				{
					found = f;
					break;
				}
			}
			if ( found == null )
			{
				return null;
			}
			parent = found.id;
		}
		return found;
	}

	private synchronized void serve( HttpExchange exchange ) throws Exception
	{
		if ( !( "Bearer " + token ).equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) )
		{
			reply( exchange, 401, error( 401, "Invalid Credentials" ) );
			return;
		}
		String method = exchange.getRequestMethod();
		String override = exchange.getRequestHeaders().getFirst( "X-HTTP-Method-Override" );
		if ( override != null )
		{
			method = override;
		}
		String path = exchange.getRequestURI().getPath();
		Map< String, String > query = query( exchange.getRequestURI().getRawQuery() );
		InputStream in = exchange.getRequestBody();
		if ( "gzip".equalsIgnoreCase( exchange.getRequestHeaders().getFirst( "Content-Encoding" ) ) )
		{
			in = new GZIPInputStream( in );
		}
		byte[] body = readAll( in );

		if ( query.containsKey( "upload_id" ) )
		{
			DriveFile f = uploads.remove( query.get( "upload_id" ) );
			if ( f == null )
			{
				reply( exchange, 404, error( 404, "Upload not found" ) );
				return;
			}
			f.content = body;
			files.put( f.id, f );
			reply( exchange, 200, describe( f ) );
			return;
		}
		if ( path.equals( "/drive/v3/files" ) && method.equals( "GET" ) )
		{
			reply( exchange, 200, list( query.get( "q" ) ) );
			return;
		}
		if ( path.equals( "/drive/v3/files" ) && method.equals( "POST" ) )
		{
			DriveFile f = newFile( (JSONObject) new JSONParser().parse( new String( body, StandardCharsets.UTF_8 ) ) );
			files.put( f.id, f );
			reply( exchange, 200, describe( f ) );
			return;
		}
		if ( path.equals( "/upload/drive/v3/files" ) && method.equals( "POST" ) )
		{
			DriveFile f = body.length == 0 ? new DriveFile() :
					newFile( (JSONObject) new JSONParser().parse( new String( body, StandardCharsets.UTF_8 ) ) );
			startUpload( exchange, f );
			return;
		}
		if ( path.startsWith( "/upload/drive/v3/files/" ) && method.equals( "PATCH" ) )
		{
			DriveFile f = files.get( path.substring( "/upload/drive/v3/files/".length() ) );
			if ( f == null )
			{
				reply( exchange, 404, error( 404, "File not found" ) );
				return;
			}
			startUpload( exchange, f );
			return;
		}
		if ( path.startsWith( "/drive/v3/files/" ) )
		{
			DriveFile f = files.get( path.substring( "/drive/v3/files/".length() ) );
			if ( f == null )
			{
				reply( exchange, 404, error( 404, "File not found" ) );
				return;
			}
			if ( method.equals( "DELETE" ) )
			{
				delete( f );
				exchange.sendResponseHeaders( 204, -1 );
				return;
			}
			if ( method.equals( "GET" ) && "media".equals( query.get( "alt" ) ) )
			{
				exchange.getResponseHeaders().set( "Content-Type", "application/octet-stream" );
				exchange.sendResponseHeaders( 200, f.content.length == 0 ? -1 : f.content.length );
				exchange.getResponseBody().write( f.content );
				return;
			}
			if ( method.equals( "GET" ) )
			{
				reply( exchange, 200, describe( f ) );
				return;
			}
		}
		reply( exchange, 404, error( 404, "Unknown call " + method + " " + path ) );
	}

	private DriveFile newFile( JSONObject metadata )
	{
		DriveFile f = new DriveFile();
		f.id = "f" + ( nextId++ );
		f.name = (String) metadata.get( "name" );
		f.mimeType = (String) metadata.get( "mimeType" );
		JSONArray parents = (JSONArray) metadata.get( "parents" );
		f.parent = ( parents == null || parents.isEmpty() ) ? "root" : (String) parents.get( 0 );
		return f;
	}

	private void startUpload( HttpExchange exchange, DriveFile f ) throws IOException
	{
		String uploadId = "u" + ( nextId++ );
		uploads.put( uploadId, f );
		exchange.getResponseHeaders().set( "Location", getRootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId );
		reply( exchange, 200, new JSONObject() );
	}

	private JSONObject list( String q )
	{
		String parent = null;
		String name = null;
		if ( q != null )
		{
			Matcher m = PARENT.matcher( q );
			if ( m.find() )
			{
				parent = m.group( 1 );
			}
			m = NAME.matcher( q );
			if ( m.find() )
			{
				name = m.group( 1 ).replace( "\\'", "'" ).replace( "\\\\", "\\" );
			}
		}
		JSONArray found = new JSONArray();
		for ( DriveFile f : files.values() )
		{
			if ( ( parent == null || f.parent.equals( parent ) ) && ( name == null || f.name.equals( name ) ) )
			{
				found.add( describe( f ) );
			}
		}
		JSONObject result = new JSONObject();
		result.put( "kind", "drive#fileList" );
		result.put( "files", found );
		return result;
	}

	private void delete( DriveFile f )
	{
		files.remove( f.id );
		for ( DriveFile child : files.values().toArray( new DriveFile[ 0 ] ) )
		{
			if ( child.parent.equals( f.id ) )
			{
				delete( child );
			}
		}
	}

	private static JSONObject describe( DriveFile f )
	{
		JSONObject o = new JSONObject();
		o.put( "kind", "drive#file" );
		o.put( "id", f.id );
		o.put( "name", f.name );
		o.put( "mimeType", f.mimeType != null ? f.mimeType : "application/octet-stream" );
		return o;
	}

	private static JSONObject error( int code, String message )
	{
		JSONObject e = new JSONObject();
		e.put( "code", code );
		e.put( "message", message );
		JSONObject o = new JSONObject();
		o.put( "error", e );
		return o;
	}

	private static void reply( HttpExchange exchange, int status, JSONObject json ) throws IOException
	{
		byte[] bytes = json.toJSONString().getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
		exchange.sendResponseHeaders( status, bytes.length );
		OutputStream out = exchange.getResponseBody();
		out.write( bytes );
	}

	private static Map< String, String > query( String raw ) throws IOException
	{
		Map< String, String > query = new HashMap<>();
		if ( raw != null )
		{
			for ( String pair : raw.split( "&" ) )
			{
				int i = pair.indexOf( '=' );
				if ( i > 0 )
				{
					query.put( URLDecoder.decode( pair.substring( 0, i ), "UTF-8" ), URLDecoder.decode( pair.substring( i + 1 ), "UTF-8" ) );
				}
			}
		}
		return query;
	}

	private static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 8192 ];
		int n;
		while ( ( n = in.read( buffer ) ) != -1 )
		{
			out.write( buffer, 0, n );
		}
		return out.toByteArray();
	}
}
