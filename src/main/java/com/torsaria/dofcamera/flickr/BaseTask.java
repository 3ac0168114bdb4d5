/*
 * Shared base for an upload session that does its network work on its own thread. Public calls
 * such as upload, loadAlbums or checkToken store their input and a TaskState under the lock. They
 * then call trigger, which starts the thread or signals its condition so the subclass run loop
 * handles that state. The pending flag covers a trigger that arrives while the loop is busy, so
 * the loop makes another pass instead of waiting, and cancel ends the loop between states. Static
 * helpers send HTTPS or plain HTTP requests and return the body as UTF-8 text, or null on a
 * non-200 status or any exception. multipartHeader builds the opening part of a file upload body.
 */
package com.torsaria.dofcamera.flickr;

import com.torsaria.dofcamera.ServiceUploader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

public abstract class BaseTask extends Thread
{
	// multipart-form data fields separator
	protected static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
	
	/**
	 * Size in bytes of each chunk copied from the image file into an upload request; progress is
	 * reported once per chunk.
	 */
	protected static final int BUFFER_SIZE = 20000;
	
	// data
	protected TaskState state = TaskState.State_Idle;
	/**
	 * Parallel lists filled by album loading: the id at index i belongs to the name at index i.
	 * The getters hand out these same list objects, so loadAlbums clearing them is visible to any
	 * holder.
	 */
	protected List<String> albumIds = new ArrayList<String>();
	protected List<String> albumNames = new ArrayList<String>();
	protected ServiceUploader uploader = null;
	/**
	 * The lock guards state and the request inputs set by callers. The idle run loop waits on the
	 * condition until trigger or cancel signals it.
	 */
	protected ReentrantLock lock = new ReentrantLock();
	protected Condition condition = lock.newCondition();
	/**
	 * Set by cancel to end the run loop and to stop an upload after the current chunk. Cleared
	 * again by trigger, so a cancelled session can take new work.
	 */
	protected boolean cancelled = false;
	/**
	 * Set by trigger before it signals. The run loop clears it at the start of each pass and skips
	 * its wait if it was set again meanwhile, so a request made while work is running still gets
	 * handled.
	 */
	protected boolean pending = false;
	
	/**
	 * Text sent with an uploaded photo; it stays set for later uploads until it is replaced.
	 */
	protected String message = null;
	
	public void setMessage( String message )
	{
		this.message = message;
	}
	/**
	 * Target album for uploads; a null or empty value makes the Facebook session post to the
	 * user's own photos instead. FacebookSession overwrites it with the result of album creation.
	 */
	protected String albumId = null;
	
	public void setAlbum( String albumId )
	{
		this.albumId = albumId;
	}
	/**
	 * Path of the file read and streamed during an upload.
	 */
	protected String imagePath = null;
	/**
	 * Name used when creating an album; FacebookSession sends it as both the message and the name
	 * of the album.
	 */
	protected String albumName = null;
	
	// getters
	public List<String> getAlbumIds() { return albumIds; }
	public List<String> getAlbumNames() { return albumNames; }
	
	// constructor
	public BaseTask( ServiceUploader uploader )
	{
		// The uploader receives every progress, auth and result callback made from the run loop.
		this.uploader = uploader;
	}
	
	// fill-in multipart form data part containing fields, file name, and data header
	public static String multipartHeader( String boundary, Hashtable<String, String> fields, String fileFieldName, String fileName, String fileMime )
	{
		// Builds everything that comes before the file bytes. With boundary B, fields {a: 1},
		// field source, file x.jpg and type image/jpeg, the result is --B, then a part named a
		// holding 1, then --B, then the source part header with filename x.jpg and Content-Type
		// image/jpeg, ending in a blank line. Each line ends in CRLF.
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append( "--" ).append( boundary ).append( "\r\n" );
		
		// Hashtable enumeration order is unspecified, so the field parts may come in any order.
		// Each part is closed by a boundary line, so the file part always follows a boundary.
		for ( Enumeration<String> e = fields.keys(); e.hasMoreElements(); )
		{
			String field = e.nextElement();
			String value = fields.get( field );
			
			strBuf.append( "Content-Disposition: form-data; " ).append( "name=\"" ).append( field ).append( "\"\r\n" )
				  .append( "\r\n" ).append( value ).append( "\r\n" )
				  .append( "--" ).append( boundary ).append( "\r\n" );
		}
		// The caller must write the raw file bytes right after the blank line that ends this
		// header, and then the closing boundary with its trailing dashes.
		strBuf.append( "Content-Disposition: form-data; " ).append( "name=\"" ).append( fileFieldName ).append( "\"; " ).append( "filename=\"" ).append( fileName ).append( "\"\r\n" )
			  .append( "Content-Type: " ).append( fileMime ).append( "\r\n\r\n" );
		
		return strBuf.toString();
	}
	
	// HTTPS GET
	public static String httpGet( String url, NameValuePair urlParams[] )
	{
		// Stays null unless a 200 response is read to the end. Any exception is swallowed and also
		// gives null, including the HttpsURLConnection cast failing on a non-HTTPS URL.
		String str = null;
	    try
	    {
	    	// make connection
	    	URL connectUrl = new URL( url );
	    	HttpsURLConnection conn = (HttpsURLConnection) connectUrl.openConnection();
	    	conn.setDoInput( true );
	    	
	    	// enter HTTP headers
	    	conn.setRequestProperty( "User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0" );
	    	
	    	// enter header parameters
	    	if ( urlParams != null )
	    	{
			    // The pairs become request headers, not query parameters, so any query string must
			    // already be part of url.
			    for ( int i = 0; i < urlParams.length; i++ )
			    	conn.setRequestProperty( urlParams[ i ].name, urlParams[ i ].value );
	    	}
	    	
	        // read feedback
	        if ( conn.getResponseCode() == HttpsURLConnection.HTTP_OK )
	        {
		        // Bytes are collected first and decoded as UTF-8 only at the end, so a multi-byte
		        // character is never split by the byte-at-a-time reading.
		        ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
		        InputStream is = conn.getInputStream();
		        while ( true )
		        {
		        	int data = is.read();
		        	if ( data == -1 )
		        		break;
		        	strBuf.write( data );
		        }
		        str = strBuf.toString( "UTF-8" );
		        is.close();
	        }

	        conn.disconnect();
	    }
	    catch ( Exception e )
	    {

	    }
	    
	    return str;
	}
	
	// HTTPS POST with an empty body
	public static String httpPostEmpty( String url, NameValuePair urlParams[], boolean doOauth )
	{
		// Declares a zero-length body and opens the output stream without writing to it, so the
		// POST carries only its headers. The doOauth argument plays no part in the request.
		String str = null;
	    try
	    {
	    	// make connection
	    	URL connectUrl = new URL( url );
	    	HttpsURLConnection conn = (HttpsURLConnection) connectUrl.openConnection();
	    	conn.setDoOutput( true );
	    	conn.setDoInput( true );
	    	
	    	// enter HTTP headers
	    	conn.setRequestProperty( "User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0" );
	    	conn.setRequestProperty( "Content-Length", Integer.toString( 0 ) );
	    	
	    	// enter header parameters
	    	if ( urlParams != null )
	    	{
			    for ( int i = 0; i < urlParams.length; i++ )
			    	conn.setRequestProperty( urlParams[ i ].name, urlParams[ i ].value );
	    	}
	    	// With setDoOutput set, the request is sent as a POST. The response code is read only
	    	// after the stream has been opened.
	    	OutputStream os = conn.getOutputStream();
	    	
	        // read feedback
	        if ( conn.getResponseCode() == HttpsURLConnection.HTTP_OK )
	        {
		        ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
		        InputStream is = conn.getInputStream();
		        while ( true )
		        {
		        	int data = is.read();
		        	if ( data == -1 )
		        		break;
		        	strBuf.write( data );
		        }
		        str = strBuf.toString( "UTF-8" );
		        is.close();
		        os.close();
	        }

	        conn.disconnect();
	    }
	    catch ( Exception e )
	    {

	    }
	    
	    return str;
	}
	
	// HTTPS POST url encoded form data
	public static String httpPostForm( String url, NameValuePair urlParams[], NameValuePair headerParams[], boolean isOauth )
	{
		// urlParams become the url-encoded body and headerParams become request headers. isOauth
		// picks NetUtils.percentEncode over NetUtils.urlEncode for the values; the names are never
		// encoded.
		String str = null;
	    try
	    {
	    	// make connection
	    	URL connectUrl = new URL( url );
	    	HttpsURLConnection conn = (HttpsURLConnection) connectUrl.openConnection();
	    	conn.setDoOutput( true );
	    	conn.setDoInput( true );
	    	
	    	// enter HTTP headers, url encoded form
	    	conn.setRequestProperty( "User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0" );
	    	conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
	    	
	    	// compose post form data string
	    	StringBuffer postData = new StringBuffer();
	    	if ( urlParams != null )
	    	{
			    // Each pair is written as name=value& and the trailing ampersand is kept. For the
			    // pairs (a, 1) and (b, 2) the body is a=1&b=2& and Content-Length is 8.
			    for ( int i = 0; i < urlParams.length; i++ )
			    { 
		    		if ( isOauth )
			    		postData.append( urlParams[ i ].name + "=" + NetUtils.percentEncode( urlParams[ i ].value ) + "&" );
			    	else
			    		postData.append( urlParams[ i ].name + "=" + NetUtils.urlEncode( urlParams[ i ].value ) + "&" );
			    }
	    	}
	    	// Content-Length is set before the header pairs are added, so a Content-Length in
	    	// headerParams would replace it.
	    	conn.setRequestProperty( "Content-Length", Integer.toString( postData.length() ) );
	    	
	    	// enter HTTP header parameters
	    	if ( headerParams != null )
	    	{
			    for ( int i = 0; i < headerParams.length; i++ )
			    	conn.setRequestProperty( headerParams[ i ].name, headerParams[ i ].value );
	    	}
	    	
	    	// The body has to be written before getResponseCode, because that call completes the
	    	// request.
	    	OutputStream os = conn.getOutputStream();
	    	os.write( postData.toString().getBytes() );

	        if ( conn.getResponseCode() == HttpsURLConnection.HTTP_OK )
	        {
		        ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
		        InputStream is = conn.getInputStream();
		        while ( true ) { 
		        	int data = is.read();
		        	if ( data == -1 )
		        		break;
		        	strBuf.write( data );
		        }
		        str = strBuf.toString( "UTF-8" );
		        is.close();
		        os.close();
	        }

	        conn.disconnect();
	    }
	    catch ( Exception e ) {

	    }
	    
	    return str;
	}
	
	// plain HTTP GET
	public static String httpGetPlain( String url, NameValuePair urlParams[] )
	{
		// Same as httpGet, but through HttpURLConnection, so both plain and secure URLs pass the
		// cast.
		String str = null;
	    try
	    {
	    	// make connection
	    	URL connectUrl = new URL( url );
	    	HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
	    	conn.setDoInput( true );
	    	
	    	// enter HTTP headers
	    	conn.setRequestProperty( "User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0" );
	    	
	    	// enter header parameters
	    	if ( urlParams != null )
	    	{
			    for ( int i = 0; i < urlParams.length; i++ )
			    	conn.setRequestProperty( urlParams[ i ].name, urlParams[ i ].value );
	    	}
	    	
	        // read feedback
	        if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK )
	        {
		        ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
		        InputStream is = conn.getInputStream();
		        while ( true )
		        {
		        	int data = is.read();
		        	if ( data == -1 )
		        		break;
		        	strBuf.write( data );
		        }
		        str = strBuf.toString( "UTF-8" );
		        is.close();
	        }

	        conn.disconnect();
	    }
	    catch ( Exception e )
	    {

	    }
	    
	    return str;
	}
	
	// HTTP POST url encoded form data
	public static String httpPostFormPlain( String url, NameValuePair urlParams[], NameValuePair headerParams[], boolean isOauth )
	{
		// Same form POST as httpPostForm, but through HttpURLConnection, so plain URLs work as
		// well.
		String str = null;
	    try
	    {
	    	// make connection
	    	URL connectUrl = new URL( url );
	    	HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
	    	conn.setDoOutput( true );
	    	conn.setDoInput( true );
	    	
	    	// enter HTTP headers, url encoded form
	    	conn.setRequestProperty( "User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0" );
	    	conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
	    	
	    	// compose post form data string
	    	StringBuffer postData = new StringBuffer();
	    	if ( urlParams != null )
	    	{
			    for ( int i = 0; i < urlParams.length; i++ )
			    { 
		    		if ( isOauth )
			    		postData.append( urlParams[ i ].name + "=" + NetUtils.percentEncode( urlParams[ i ].value ) + "&" );
			    	else
			    		postData.append( urlParams[ i ].name + "=" + NetUtils.urlEncode( urlParams[ i ].value ) + "&" );
			    }
	    	}
	    	conn.setRequestProperty( "Content-Length", Integer.toString( postData.length() ) );
	    	
	    	// enter HTTP header parameters
	    	if ( headerParams != null )
	    	{
			    for ( int i = 0; i < headerParams.length; i++ )
			    	conn.setRequestProperty( headerParams[ i ].name, headerParams[ i ].value );
	    	}
	    	
	    	OutputStream os = conn.getOutputStream();
	    	os.write( postData.toString().getBytes() );

	        if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK )
	        {
		        ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
		        InputStream is = conn.getInputStream();
		        while ( true ) { 
		        	int data = is.read();
		        	if ( data == -1 )
		        		break;
		        	strBuf.write( data );
		        }
		        str = strBuf.toString( "UTF-8" );
		        is.close();
		        os.close();
	        }

	        conn.disconnect();
	    }
	    catch ( Exception e ) {

	    }
	    
	    return str;
	}
	
	// static shorthand calls of GETs with no parameters
	public static String get( String url )
	{
		// Shorthands that send no extra headers. FacebookSession uses get for its Graph calls and
		// getPlain for the redirect URI.
		return BaseTask.httpGet( url, null );
	}
    public static String getPlain( String url )
	{
		return BaseTask.httpGetPlain( url, null );
	}
	
	// stop the run loop and wake the thread if it is waiting
	public void cancel()
	{
		// The flag is set before the lock is taken, so a loop working between states sees it at
		// its next check. The signal wakes a loop blocked in await, which then leaves the while
		// loop because cancelled is set.
		cancelled = true;
		lock.lock();
		condition.signal();
		lock.unlock();
	}
	
	/**
	 * Queues album creation under the given name. In FacebookSession the new id reaches the
	 * uploader through onAlbumCreated.
	 */
	public void createAlbum( String albumName )
	{
		lock.lock();
		this.albumName = albumName;
		state = TaskState.State_AddAlbum;
		lock.unlock();
		trigger();
	}
	
	// start the thread on first use, otherwise wake it up to process the new state
	public void trigger()
	{
		// pending is set before the signal, so a loop that is busy rather than waiting still makes
		// another pass for this request.
		cancelled = false;
		pending = true;
		// The thread is started only on the first trigger. Later triggers signal the condition
		// while holding the lock, which Condition.signal requires.
		if ( !isAlive() )
			start();
		else
		{
			lock.lock();
			condition.signal();
			lock.unlock();
		}
	}
	
	/**
	 * Queues an upload of the file at imagePath. The path and state are set under the same lock
	 * the run loop uses for its wait.
	 */
	public void upload( String imagePath )
	{
		lock.lock();
		this.imagePath = imagePath;
		state = TaskState.State_UploadPhoto;
		lock.unlock();
		trigger();
	}
	
	/**
	 * Queues a token check; if no valid token exists, FacebookSession responds by opening the
	 * authorization page.
	 */
	public void checkToken()
	{
		lock.lock();
		state = TaskState.State_CheckToken;
		lock.unlock();
		trigger();
	}
	
	/**
	 * Queues fetching the token, meant to follow the authorization page opened during a token
	 * check.
	 */
	public void continueAuthentication()
	{
		lock.lock();
		state = TaskState.State_LoadTokenFromServer;
		lock.unlock();
		trigger();
	}
	
	/**
	 * The lists are cleared here because album loading only appends to them; without the clear, a
	 * second load would list every album twice.
	 */
	public void loadAlbums()
	{
		lock.lock();
		albumIds.clear();
		albumNames.clear();
		state = TaskState.State_LoadAlbumList;
		lock.unlock();
		trigger();
	}
}
