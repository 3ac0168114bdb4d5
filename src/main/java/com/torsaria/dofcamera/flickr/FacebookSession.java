/*
 * Runs a Facebook Graph session on the BaseTask thread, handling one TaskState per wake-up and
 * reporting each outcome through ServiceUploader callbacks. Authentication starts at CheckToken,
 * which fetches the current user. Without a valid token, it creates an OAuth state nonce and has
 * the uploader open the authorization page. continueAuthentication later fetches the token from
 * the redirect URI using that nonce and checks the token again. Album listing, album creation and
 * photo upload each send the stored access token.
 */
package com.torsaria.dofcamera.flickr;

import com.torsaria.dofcamera.ServiceUploader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookSession extends BaseTask
{
	// data
	private String accessToken = null;
	private String appId = null;
	private String redirectUri = null;
	/**
	 * Nonce created when the authorization page is opened. It must survive until
	 * continueAuthentication, which sends it to the redirect URI.
	 */
	private String oauthState = null;
	/**
	 * Set only when the token check returns a user id.
	 */
	private String userId = null;
	
	// fetch user info
	private String fetchUser()
	{
		// A null result means a non-200 status or a failed request, and the run loop treats that
		// as not authenticated.
		String url = "https://graph.facebook.com/me?access_token=" + accessToken;
		return get( url ); 
	}
	
	// fetch authentication token from the URL pointed by redirect URI parameters
	private boolean fetchAccessToken()
	{
		// The nonce is appended after an equals sign, so redirectUri must end with the name of the
		// parameter that carries it. The whole response body is then taken as the token.
		String url = redirectUri + "=" + oauthState;
		// getPlain uses HttpURLConnection, so the redirect URI may be either plain or secure.
		String retVal = getPlain( url );

		// save the retrieved token
		if ( retVal != null )
			accessToken = retVal;

		return retVal != null;
	}

	private boolean fetchAlbums()
	{
		// The limit=100 parameter caps the listing at 100 albums.
		String url = "https://graph.facebook.com/me/albums?access_token=" + accessToken + "&limit=100&fields=id,name,type";
		String retVal = get( url );

		if ( retVal != null )
		{			
			// A parse error stops the filling part way but the method still returns true, because
			// the body did arrive. Albums added before the error stay in the lists.
			try
			{
				// decode albums array
				JSONObject albumList = new JSONObject( retVal );
				JSONArray albumData = albumList.getJSONArray( "data" );
				for ( int i = 0; i < albumData.length(); i++ )
				{
					albumIds.add( (String)albumData.getJSONObject( i ).get( "id" ) );
					albumNames.add( (String)albumData.getJSONObject( i ).get( "name" ) );
				}
			}
			catch ( Exception e ) {}
		}

		return retVal != null;
	}

	// create album on user's profile
	private String createAlbum()
	{
		NameValuePair urlParams[] = {
	   			new NameValuePair( "access_token", accessToken ),
				new NameValuePair( "message", albumName ),
	   			new NameValuePair( "name", albumName )
	    	};

		// isOauth false makes the form values go through NetUtils.urlEncode; the album name is
		// sent both as message and as name.
		String retVal = httpPostForm( NetUtils.normalizeUrl( "https://graph.facebook.com/me/albums" ), urlParams, null, false );
		String newAlbumId = null;
		// A null response or a missing id lands in the catch, so a null return means creation
		// failed.
		try
		{
			// decode created album ID
			JSONObject jsonObj = new JSONObject( retVal );
			newAlbumId = (String)jsonObj.get( "id" );
		}
		catch ( Exception e ) {}

		return newAlbumId;
	}

	// upload image to user's album
	private boolean uploadPhoto()
	{
		uploader.showProgress();
		
		// choose either to post in the user's profile or in an album specified by album id
		String url = "";
		// A non-empty albumId posts into that album; a null or empty one posts to the user's own
		// photos.
		if ( albumId != null && albumId.length() != 0 )
			url = "https://graph.facebook.com/" + albumId + "/photos";
		else
			url = "https://graph.facebook.com/me/photos";

		long fileSize = NetUtils.fileSize( imagePath );

		Hashtable<String, String> fields = new Hashtable<String, String>();
		fields.put( "access_token", accessToken );
		fields.put( "message", message );

		// The request body is this header, then the raw file bytes, then the closing boundary.
		String reqBeginPartHeader = multipartHeader( BOUNDARY, fields, "source", NetUtils.getFileName( imagePath ), NetUtils.mimeType( imagePath ) );
		String reqEndPartHeader = "\r\n--" + BOUNDARY + "--\r\n";

		boolean result = false;
        try
		{	
        	// make connection
	    	URL connectUrl = new URL( url );
	    	HttpsURLConnection conn = (HttpsURLConnection) connectUrl.openConnection();
	    	conn.setDoOutput( true );
	    	conn.setDoInput( true );
        	// For example, a 150-byte header, a 40-byte ending and a 2,000,000-byte file give
        	// 2,000,190. Fixed-length mode needs exactly that many bytes written.
        	long fullFileSize = reqBeginPartHeader.getBytes().length + reqEndPartHeader.getBytes().length + fileSize; 
	    	// Fixed-length streaming sends the file as it is read, instead of buffering the whole
	    	// body in memory first.
	    	conn.setFixedLengthStreamingMode( (int)fullFileSize );
	    	
	    	// enter HTTP headers, multipart form
	    	conn.setRequestProperty( "User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0" );
	    	conn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + BOUNDARY );
	    	conn.setRequestProperty( "Content-Length", Long.toString( fullFileSize ) );
	    	
	    	OutputStream os = conn.getOutputStream();
	    	
	    	// Progress counts only file bytes, starting at zero of fileSize; the multipart headers
	    	// are not included.
	    	uploader.updateProgress( 0, fileSize );

	    	byte buf[] = new byte[ BUFFER_SIZE ];
	    	InputStream is = null;
	    	try
	    	{
		    	// write part header before the actual file data
		    	is = new FileInputStream( imagePath );
		    	os.write( reqBeginPartHeader.getBytes() );
		    	long uploadedSize = 0;
	
		    	// write image data to the request
		        while ( true ) 
		        {
		        	int readLength = is.read( buf );
		        	if ( readLength == -1 )
		        		break;

		        	os.write( buf, 0, readLength );
		        	
		        	uploadedSize += readLength;
		        	
		        	// Progress is reported after each chunk of up to BUFFER_SIZE bytes, and cancel
		        	// is checked only then, so an upload stops at a chunk boundary.
		        	uploader.updateProgress( uploadedSize, fileSize );
		        	
		        	// allow user to cancel an upload
		        	if ( cancelled )
		        		break;
		        }
		        os.write( reqEndPartHeader.getBytes() );
		        is.close();
	    	}
	    	catch ( Exception e )
	    	{
	    		// The file is closed before the error is rethrown to the outer catch, which turns
	    		// it into a false result.
	    		if ( is != null )
	    			is.close();
	    		throw( e );
	    	}

	    	// A cancelled upload counts as failed even when the server answered 200.
	    	if ( conn.getResponseCode() == HttpsURLConnection.HTTP_OK && !cancelled )
	        {
		        StringBuffer strBuf = new StringBuffer();
		        InputStream resIs = conn.getInputStream();
		        
		        // read response string
		        while ( true )
		        {
		        	int data = resIs.read();
		        	if ( data == -1 )
		        		break;
		        	strBuf.append( (char) data );
		        }
		        
		        resIs.close();
		        os.close();
				conn.disconnect();
		        
		        // upload successful
		        result = true;
	        }
	        else
	        {
	        	throw( new Exception( "Error sending request" ) );
	        }
		}
        catch ( Exception e )
		{

		}

     return result;
	}
	
	// constructor
	public FacebookSession( ServiceUploader uploader, String accessToken, String appId, String redirectUri )
	{
		// A token passed in here is used as it is until a CheckToken pass replaces or confirms it.
		super( uploader );
		
		this.accessToken = accessToken;
		this.appId = appId;
		this.redirectUri = redirectUri;
	}
	
	// getters
	public String getAccessToken()
	{ 
		return accessToken; 
	}

	// service run loop
	public void run()
	{
		try
		{
			// Each pass handles the current state once, then waits for the next trigger.
			while ( !cancelled )
			{
				// Cleared before the work starts, so a trigger made during the work sets it again
				// and the wait below is skipped.
				pending = false;

				switch ( state )
				{
					case State_LoadTokenFromServer:
					{
						// fetch the token from the redirect URI using the OAuth state
						boolean result = fetchAccessToken();
						if ( result )
						{
							// check the new token right away
							state = TaskState.State_CheckToken;
							// continue skips the wait, so the next pass checks the new token right
							// away.
							continue;
						}
						else
							uploader.onAuthResult(false);
						break;
					}
					
					case State_CheckToken:
					{
						String result = fetchUser();

						// response is empty for a user who hasn't been authenticated
						if ( result == null )
						{
							// prepare the parameters for the authorization page URL
							oauthState = NetUtils.generateNonce();
							// The nonce stays in oauthState so that the later token fetch can send
							// the same value. The redirect URI is percent-encoded because it
							// travels inside this URL.
							String authUrl = "https://www.facebook.com/dialog/oauth" +
											  "?client_id=" + appId +
											  "&redirect_uri=" + NetUtils.percentEncode( redirectUri ) +
											  "&scope=" + "create_event,offline_access,publish_stream,read_stream,user_about_me,user_photos" + 
					    		              "&state=" + oauthState;

					    	// ask user to authenticate on the authorization page
							uploader.openAuthPage(authUrl);
						}
						else // the user has been authenticated
						{
							// json parse the result
							JSONObject jsonObj = new JSONObject( result );
							// A response with no id field throws here, and the outer catch then
							// ends the run loop.
							String id = jsonObj.get( "id" ).toString();

							// if id is empty, then user hasn't been authenticated
							if ( id == null )
								uploader.onAuthResult(false);
							else
							{
								userId = id;
								uploader.onAuthResult(true);
							}
						}
						break;
					}
					
					case State_LoadAlbumList:
					{
						boolean result = fetchAlbums();
						uploader.onAlbumsLoaded(result);
						break;
					}
						
					case State_AddAlbum:
					{
						// The new id replaces albumId, so later uploads go into the created album;
						// a failed creation sets it to null, which sends them to the profile.
						albumId = createAlbum();
						uploader.onAlbumCreated( albumId != null, albumId );
						break;
					}
					
					case State_UploadPhoto:
					{
						boolean result = uploadPhoto();
						// The uploader always receives an empty string alongside the result.
						uploader.onUploadFinished( result, "" );
						break;
					}
					
					default:
						break;
				}
				
				// Checked again so that a cancel made during the work exits without waiting.
				if ( cancelled )
					break;

				// Without a new trigger the thread waits here. The state is not reset, so the next
				// pass runs whatever state the caller set last.
				lock.lock();
				if ( !pending )
					condition.await();
				pending = false;
				lock.unlock();
			}
		}
		catch ( Exception e )
		{
			// An interrupted wait or any uncaught error ends the thread here after printing the
			// trace.
			e.printStackTrace();
		}
	}
}
