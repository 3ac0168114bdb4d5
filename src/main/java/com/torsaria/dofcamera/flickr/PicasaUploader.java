/*
 * Uploads photos to Picasa Web Albums for a ServiceUploader through a loop in run(). Each pass
 * performs one network step chosen by the inherited state, reports the outcome through an uploader
 * callback, then waits on the inherited lock and condition. CheckToken trades the stored refresh
 * token for an access token. If that fails, it opens a Google consent page whose state nonce
 * LoadTokenFromServer later sends to redirectUri to fetch a new refresh token. Every album and
 * upload request carries the access token in its URL, so a successful CheckToken must come first.
 */
package com.torsaria.dofcamera.flickr;

import com.torsaria.dofcamera.ServiceUploader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Upload task driven as a state machine: run() performs the step for the current state, then
 * sleeps until woken. albumIds, albumNames, albumId, albumName and imagePath come from
 * BaseTask.
 */
public class PicasaUploader extends BaseTask {
	/**
	 * Replaced by fetchRefreshToken and returned by getRefreshToken, so the caller can keep the
	 * newest one.
	 */
	private String refreshToken = null;
	private String clientId = null;
	private String redirectUri = null;
	/**
	 * Nonce created when the refresh fails; it is sent as the OAuth state and later as the sid
	 * query value, so it must be set before fetchRefreshToken runs.
	 */
	private String oauthState = null;
	private String clientSecret = null;
	/**
	 * Null until refreshAccessToken succeeds; every later Picasa request carries it as the
	 * oauth_token query parameter.
	 */
	private String accessToken = null;
	private String authCode = null;
	
	public PicasaUploader(ServiceUploader uploader, String refreshToken, String clientId, String clientSecret, String redirectUri) {
		super(uploader);
		this.refreshToken = refreshToken;
		this.clientId = clientId;
		this.redirectUri = redirectUri;
		this.clientSecret = clientSecret;
		
	}
	
    /**
     * Posts a refresh_token grant to the Google token endpoint. Returns true only when the reply
     * parses as JSON with an access_token; otherwise accessToken keeps its previous value.
     */
    private boolean refreshAccessToken() { 
    	boolean ret = false;
    	
		NameValuePair[] postData = { new NameValuePair("client_id", clientId),
				new NameValuePair("client_secret", clientSecret),
				new NameValuePair("refresh_token", refreshToken), 
				new NameValuePair("grant_type", "refresh_token") };    	
    	
    	String res = httpPostForm(NetUtils.normalizeUrl("https://accounts.google.com/o/oauth2/token"), 
    			postData, null, false);
    	if (res != null) {
 			try {
 				JSONObject json = new JSONObject(res);
 				accessToken = json.getString("access_token");
 				ret = true;
 			}catch(Exception e) {
 			}
     	}

    	return ret;
    }
    
    /**
     * Any non-null body from redirectUri, with sid set to the nonce, is taken as the new refresh
     * token.
     */
    private boolean fetchRefreshToken() {
    	boolean ret = false;
    	String url = redirectUri + "?sid=" + oauthState;
    	String token = getPlain(url);
    	if (token != null) {
    		refreshToken = token;
    		ret = true;
    	}
    	return ret;
    }
    
	/**
	 * Appends one id and one title per feed entry, so albumIds and albumNames stay aligned by
	 * index. The lists are not cleared here, and a parse error keeps the pairs already added.
	 */
	private boolean loadAlbumList() {
		String url = NetUtils.normalizeUrl("https://picasaweb.google.com/data/feed/api/user/default?oauth_token=" + accessToken +
				"&fields=entry(gphoto:id,media:group(media:title))&max-results=500&alt=json");
		String reply = get(url);
		boolean ret = false;
		if (reply != null) {
			try {
				JSONObject json = new JSONObject(reply);
				JSONArray entries = json.getJSONObject("feed").getJSONArray("entry");
				for (int i = 0; i < entries.length(); ++i) {
					String albumId = entries.getJSONObject(i).getJSONObject("gphoto$id").getString("$t");
					String title = entries.getJSONObject(i).getJSONObject("media$group").getJSONObject("media$title").getString("$t");
					albumIds.add(albumId);
					albumNames.add(title);
				}
			}catch(Exception e) {				
			}
			// a reply was received, even if it could not be fully parsed
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Posts an Atom entry for a private album and returns the new album id from the JSON reply.
	 * Returns null on a status other than 201 Created, a parse failure, or a thrown request.
	 */
	private String createAlbum() {
		// the album name is inserted into XML text, so markup characters are escaped
		String title = albumName == null ? null : albumName.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("'", "&apos;");
		String postData = "<entry xmlns='http://www.w3.org/2005/Atom' " +
				"   xmlns:media='http://search.yahoo.com/mrss/' " +
				"   xmlns:gphoto='http://schemas.google.com/photos/2007'>" +				
				"  <title type='text'>" + title + "</title>" +
				"  <summary type='text'>" + title + "</summary>" +
				"  <gphoto:access>private</gphoto:access>" +
				"  <category scheme='http://schemas.google.com/g/2005#kind'" +
				"    term='http://schemas.google.com/photos/2007#album'></category>" +
				"</entry>";
		// Content-Length and the fixed streaming length are both taken from these bytes, so they
		// match what is written.
		byte[] postBytes = postData.getBytes();
		
		String url = "https://picasaweb.google.com/data/feed/api/user/default?oauth_token=" + accessToken + "&alt=json";
		String json = null;
		HttpsURLConnection httpConn = null;
		String ret = null;
		try {
			httpConn = (HttpsURLConnection) new URL(url).openConnection();

			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			
			httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
			httpConn.setRequestProperty("Content-Type", "application/atom+xml");
			httpConn.setRequestProperty("Content-Length", Integer.toString(postBytes.length));
			
			httpConn.setFixedLengthStreamingMode(postBytes.length);
			OutputStream out = httpConn.getOutputStream();
						
			out.write(postBytes);
			
			// Any other status leaves json null, which the parse block below turns into a null
			// result.
			if(httpConn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {	
			
				StringBuffer bf = new StringBuffer();
				
				int ch = 0;
		        InputStream sis = httpConn.getInputStream();
		        while((ch = sis.read()) != -1) {
					bf.append((char)ch);
		        }
		        json = bf.toString();
		        sis.close();
				out.close();
				httpConn.disconnect();			
			}
			
	        try {
	        	if (json != null) {
					JSONObject jObj = new JSONObject(json);
					ret = jObj.getJSONObject("entry").getJSONObject("gphoto$id").getString("$t");
				}
				
			}catch(Exception jse) {
				ret = null;
			}
		}		
		catch (Exception e) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Streams the image file to the album, reporting progress after each buffer. Returns true only
	 * on 201 Created; the reply body is read and dropped.
	 */
	private boolean uploadPhoto() {		
		uploader.showProgress();
		String url;
		if (albumId == null || albumId.length() == 0) {
			url = "https://picasaweb.google.com/data/feed/api/user/default/albumid/default?oauth_token=" + accessToken;
		}else {
			url = "https://picasaweb.google.com/data/feed/api/user/default/albumid/" + albumId +
					"?oauth_token=" + accessToken;
		}		
		long fileLength = NetUtils.fileSize(imagePath);
		boolean ret = false;
		HttpsURLConnection httpConn = null;
		InputStream inStream = null;
		try {
			httpConn = (HttpsURLConnection) new URL(url).openConnection();

			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			
			httpConn.setFixedLengthStreamingMode((int)fileLength);
			httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
			httpConn.setRequestProperty("Content-Type", NetUtils.mimeType(imagePath));
			httpConn.setRequestProperty("Content-Length", Long.toString(fileLength));
			httpConn.setRequestProperty("Slug", NetUtils.getFileName(imagePath));
			OutputStream out = httpConn.getOutputStream();
			uploader.updateProgress(0, fileLength);
			long nWritten = 0;
			int nCopied = 0;
			byte[] buf = new byte[BUFFER_SIZE];
			inStream = new FileInputStream(imagePath);
			while ((nCopied = inStream.read(buf)) != -1) {
				out.write(buf, 0, nCopied);
				nWritten += nCopied;			
				uploader.updateProgress(nWritten, fileLength);
				if (cancelled)
					break;
			}
			inStream.close();
			if(httpConn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {				
				StringBuffer bf = new StringBuffer();
				int ch = 0;
		        InputStream sis = httpConn.getInputStream();
		        while((ch = sis.read()) != -1) {	
					bf.append((char)ch);
		        }
		        sis.close();
				out.close();
				httpConn.disconnect();
				ret = true; 
			}
		}		
		catch (Exception jse) {			
			// On failure only the file stream is closed here, and the method returns false.
			try {
				if (inStream != null) inStream.close();
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	public String getRefreshToken() {
		return refreshToken;
	}
		    
    @Override
	public void run() {
		try {
			boolean ret;
			while (!cancelled) {				
				pending = false;
				switch (state) {					
				case State_CheckToken:
					// A failed refresh is not reported to the uploader; the consent page opens
					// instead, and the result arrives later through the LoadTokenFromServer step.
					if (!refreshAccessToken()) {
							oauthState = NetUtils.generateNonce();
							// access_type=offline with approval_prompt=force asks Google to issue
							// a refresh token on every consent.
							String authUrl = "https://accounts.google.com/o/oauth2/auth?client_id=" + clientId + "&redirect_uri=" + 
									NetUtils.urlEncode(redirectUri) +
									"&scope=http://picasaweb.google.com/data/&response_type=code&state=" +
									oauthState + "&access_type=offline&approval_prompt=force";
							uploader.openAuthPage(authUrl);
					}else {
						uploader.onAuthResult(true);
					}
					break;
				case State_LoadTokenFromServer:
					ret = fetchRefreshToken();
					if (ret) {
						state = TaskState.State_CheckToken;
						// continue skips the wait below, so the new refresh token is tried at
						// once.
						continue;
					}else {
						uploader.onAuthResult(false);
						break;
					}
				case State_LoadAlbumList:
					ret = loadAlbumList();
					uploader.onAlbumsLoaded(ret);
					break;
				case State_AddAlbum:
					// The result overwrites albumId, so a later upload goes to the new album, or
					// to the default one if creation failed.
					albumId = createAlbum();
					uploader.onAlbumCreated(albumId != null, albumId);
					break;
				case State_UploadPhoto:
					ret = uploadPhoto();
					uploader.onUploadFinished(ret, "");
					break;					
				default:
					break;
				}
				// Stops before waiting so a cancelled task does not block on the condition.
				if (cancelled)
					break;
				lock.lock();
				// Testing pending under the lock keeps a wake sent after the step ended from
				// being lost.
				if (!pending)
					condition.await();
				pending = false;
				lock.unlock();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
