/*
 * Runs a background loop that signs in to Flickr with OAuth 1.0 HMAC-SHA1, lists the user's photo
 * albums and uploads photos, reporting each outcome to the ServiceUploader callback. run() handles
 * whatever state the base class holds, then waits on the shared lock and condition until signalled
 * again. Sign-in first tests the stored token. If that fails it fetches a request token and hands
 * an authorization page to the callback. A later state fetches the verifier and trades it for an
 * access token, then rechecks. Every call builds an OAuthRequest, signs it with consumer secret
 * and token secret joined by "&", and sends it as the Authorization header.
 */
package com.torsaria.dofcamera.flickr;

import com.torsaria.dofcamera.ServiceUploader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The token pair starts from the constructor and is replaced by a successful exchange, so callers
 * read the new values back through the getters.
 */
public class FlickrWorker extends BaseTask {
	private String consumerKey;
	private String consumerSecret;

	private String callbackUrl;
	private String oauthToken;
	private String oauthTokenSecret;

	/**
	 * Null until verifyLogin or exchangeAccessToken fills it; loadAlbumList sends it as user_id,
	 * so one of those must succeed first.
	 */
	private String userId = null;
	private String pendingVerifier;
	/**
	 * Set by requestAuthorizationUrl and used only by exchangeAccessToken, whose signature needs
	 * this secret.
	 */
	private String requestToken;
	private String requestTokenSecret;

	public FlickrWorker(ServiceUploader callback, String oauthToken, String oauthTokenSecret, String consumerKey, String consumerSecret, String callbackUrl) {
		super(callback);
		this.oauthToken = oauthToken;
		this.oauthTokenSecret = oauthTokenSecret;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackUrl = callbackUrl;
	}

	public String getOauthToken() {
		return oauthToken;
	}

	public String getOauthTokenSecret() {
		return oauthTokenSecret;
	}
	
	/**
	 * Returns true only when the reply parses and holds a user id, which is stored in userId as a
	 * side effect.
	 */
	private boolean verifyLogin() {
		boolean readyToLoadAlbumList = false;
		OAuthRequest request = new OAuthRequest(consumerSecret);

		request.method = "POST";
		request.body = "";
		request.setUrl("https://api.flickr.com/services/rest");

		request.addParam("format", "json");
		request.addParam("method", "flickr.test.login");
		request.addParam("nojsoncallback", "1");
		request.addParam("oauth_consumer_key", consumerKey);
		request.addGeneratedParam("oauth_nonce");
		request.addParam("oauth_signature_method", "HMAC-SHA1");
		request.addTimestamp("oauth_timestamp");
		request.addParam("oauth_token", oauthToken);
		request.addParam("oauth_version", "1.0");
		request.sign(consumerSecret + "&" + oauthTokenSecret);

		// The form body is null, so method, format and nojsoncallback are repeated in the URL
		// query as well as being signed.
		String ret = httpPostForm("https://api.flickr.com/services/rest?nojsoncallback=1&format=json&method=flickr.test.login",
				null, new NameValuePair[] { new NameValuePair("Authorization", request.buildHeader()) }, true);

		if (ret == null) return false;

		try {
			// A missing key or a non-string id throws, and the empty catch leaves the result
			// false.
			userId = (String) new JSONObject(ret).getJSONObject("user").get("id");
			readyToLoadAlbumList = userId != null;
		} catch (Exception e) {

		}

		return readyToLoadAlbumList;

	}

	/**
	 * First sign-in step: no user token exists yet, so the signing key is the consumer secret
	 * followed by an empty token secret.
	 */
	private String requestAuthorizationUrl() {

		String authorizationUrl = null;

		OAuthRequest request = new OAuthRequest(consumerSecret);

		request.method = "POST";
		request.body = "";
		request.setUrl("https://www.flickr.com/services/oauth/request_token");

		request.addParam("oauth_callback", callbackUrl);
		request.addParam("oauth_consumer_key", consumerKey);
		request.addGeneratedParam("oauth_nonce");
		request.addParam("oauth_signature_method", "HMAC-SHA1");
		request.addTimestamp("oauth_timestamp");
		request.addParam("oauth_version", "1.0");

		request.sign(consumerSecret + "&");

		String ret = httpPostForm("https://www.flickr.com/services/oauth/request_token", null, new NameValuePair[] { new NameValuePair("Authorization", request.buildHeader()) }, true);

		if (ret != null) {
			// Response: oauth_callback_confirmed=true&oauth_token=...&oauth_token_secret=...
			ret = ret.substring("oauth_callback_confirmed=true&oauth_token=".length(), ret.length());

			int pos = ret.indexOf("&");
			requestToken = ret.substring(0, pos);
			requestTokenSecret = ret.substring(pos + "&oauth_token_secret=".length(), ret.length());
			// Write permission is requested because uploads and album additions need it.
			authorizationUrl = "https://www.flickr.com/services/oauth/authorize?perms=write&oauth_token=" + requestToken;
		}

		return authorizationUrl;
	}

	private boolean exchangeAccessToken() {
		boolean result = false;

		// Reads the verifier as plain text from the callback URL, keyed by the request token as
		// sid; a null reply skips the exchange and returns false.
		String verifier = getPlain(callbackUrl + "?sid=" + requestToken);

		if (verifier != null) {
			OAuthRequest request = new OAuthRequest(consumerSecret);

			request.method = "POST";
			request.body = "";
			request.setUrl("https://www.flickr.com/services/oauth/access_token");

			request.addParam("oauth_consumer_key", consumerKey);
			request.addGeneratedParam("oauth_nonce");
			request.addParam("oauth_signature_method", "HMAC-SHA1");
			request.addTimestamp("oauth_timestamp");
			request.addParam("oauth_token", requestToken);
			request.addParam("oauth_verifier", verifier);
			request.addParam("oauth_version", "1.0");

			request.sign(consumerSecret + "&" + requestTokenSecret);

			String ret = httpPostForm("https://www.flickr.com/services/oauth/access_token", null, new NameValuePair[] { new NameValuePair("Authorization", request.buildHeader()) }, true);

			if (ret != null) {
				// Keep the part between "&oauth_token=" and "&username=": token, secret and user id
				ret = ret.substring(ret.indexOf("&oauth_token=") + "&oauth_token=".length(), ret.indexOf("&username="));

				int pos = ret.indexOf("&oauth_token_secret=");
				oauthToken = ret.substring(0, pos);
				oauthTokenSecret = ret.substring(pos + "&oauth_token_secret=".length(), ret.indexOf("&user_nsid="));
				pos = ret.indexOf("&user_nsid=");
				userId = URLDecoder.decode(ret.substring(pos + "&user_nsid=".length(), ret.length()));

				result = true;
			}
		}

		return result;
	}

	/**
	 * Appends to albumIds and albumNames in step, so index i pairs an id with its title; the lists
	 * are not cleared here, so repeated calls add entries again.
	 */
	private boolean loadAlbumList() {
		boolean result = false;
		OAuthRequest request = new OAuthRequest(consumerSecret);

		request.method = "POST";
		request.body = "";
		request.setUrl("https://api.flickr.com/services/rest");

		request.addParam("format", "json");
		request.addParam("method", "flickr.photosets.getList");
		request.addParam("nojsoncallback", "1");
		request.addParam("oauth_consumer_key", consumerKey);
		request.addGeneratedParam("oauth_nonce");
		request.addParam("oauth_signature_method", "HMAC-SHA1");
		request.addTimestamp("oauth_timestamp");
		request.addParam("oauth_token", oauthToken);
		request.addParam("oauth_version", "1.0");
		request.addParam("user_id", userId);
		request.sign(consumerSecret + "&" + oauthTokenSecret);

		String ret = httpPostForm("https://api.flickr.com/services/rest?nojsoncallback=1&format=json&method=flickr.photosets.getList" + "&user_id=" + userId, null,
				new NameValuePair[] { new NameValuePair("Authorization", request.buildHeader()) }, true);

		if (ret != null) {
			try {
				JSONArray list = new JSONObject(ret).getJSONObject("photosets").getJSONArray("photoset");

				for (int i = 0; i < list.length(); i++) {

					// The title is a nested object whose text sits under "_content".
					JSONObject albumTitle = list.getJSONObject(i).getJSONObject("title");
					albumIds.add((String) list.getJSONObject(i).get("id"));
					albumNames.add((String) albumTitle.get("_content"));

				}
			} catch (Exception e) {

			}
			// True whenever a reply arrived; entries parsed before any JSON error stay in the
			// lists.
			result = true;
		}

		return result;
	}

	private boolean uploadPhoto() {
		uploader.showProgress();

		OAuthRequest request = new OAuthRequest(consumerSecret);

		request.method = "POST";
		request.body = "";
		request.setUrl("https://api.flickr.com/services/upload/");

		// The same text fields go into the signature and into the multipart body; the photo bytes
		// themselves are not signed.
		request.addParam("description", message);
		request.addParam("format", "json");
		request.addParam("is_public", "1");
		request.addParam("nojsoncallback", "1");
		request.addParam("oauth_consumer_key", consumerKey);
		request.addGeneratedParam("oauth_nonce");
		request.addParam("oauth_signature_method", "HMAC-SHA1");
		request.addTimestamp("oauth_timestamp");
		request.addParam("oauth_token", oauthToken);
		request.addParam("oauth_version", "1.0");
		request.addParam("title", message);
		request.sign(consumerSecret + "&" + oauthTokenSecret);

		Hashtable<String, String> values = new Hashtable<String, String>();

		values.put("description", message);
		values.put("title", message);
		values.put("is_public", "1");
	    values.put("format", "json");
		values.put("nojsoncallback", "1");

		boolean result = false;
		InputStream in = null;

		// Prefix carries the form fields and the photo part header; suffix closes the boundary.
		String prefix = multipartHeader(BOUNDARY, values, "photo", NetUtils.getFileName(imagePath), NetUtils.mimeType(imagePath));

		String suffix = "\r\n--" + BOUNDARY + "--" + "\r\n";

		try {
			long fileLength = NetUtils.fileSize(imagePath);
			HttpURLConnection conn = (HttpURLConnection) new URL("https://api.flickr.com/services/upload/").openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);

			// E.g. a 2,000,000-byte file with a 300-byte prefix and 44-byte suffix gives
			// 2,000,344. Fixed-length streaming sends without buffering the whole body, and the
			// int cast holds only below 2^31 bytes.
			long packetLength = fileLength + prefix.getBytes().length + suffix.getBytes().length;

			conn.setFixedLengthStreamingMode((int)packetLength);
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			conn.setRequestProperty("Content-Length", Long.toString(packetLength));
			conn.setRequestProperty("Authorization", request.buildHeader());

			OutputStream out = conn.getOutputStream();

			long written = 0;

			uploader.updateProgress(written, fileLength);

			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			in = new FileInputStream(imagePath);

			// Prefix, file and suffix must be written in this order, and their total must match
			// the declared length.
			out.write(prefix.getBytes());

			while ( (bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);

				written += bytesRead;

				uploader.updateProgress(written, fileLength);

				// Cancel is seen only after each chunk; the later !cancelled test then sends
				// control to the catch, so the upload reports false.
				if (cancelled) {
					break;
				}
			}

			out.write(suffix.getBytes());

			in.close();

			// Reading the response code completes the request and waits for the server.
			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK && !cancelled) {
				StringBuffer bfb = new StringBuffer();
				InputStream is = conn.getInputStream();
				
				// Reads the reply one byte at a time, each byte widened to a char.
				while (true) {
					int ch = is.read();
					if (ch == -1) {
						break;
					}
					bfb.append((char) ch);
				}
				
				is.close();
    			out.close();
    			conn.disconnect();
    			
    			// Add the uploaded photo to the chosen album, if any
    			if (albumId != null && albumId.length() > 0) {
    				String photo = bfb.toString();
	    			// The new photo id is taken from between the photoid tags in the reply.
	    			String photoId = photo.substring(photo.indexOf("<photoid>") + "<photoid>".length(), photo.indexOf("</photoid>"));
    				
    				request = new OAuthRequest(consumerSecret);

    				request.method = "POST";
    				request.body = "";
    				request.setUrl("https://api.flickr.com/services/rest");

    				request.addParam("format", "json");
    				request.addParam("method", "flickr.photosets.addPhoto");
    				request.addParam("nojsoncallback", "1");
    				request.addParam("oauth_consumer_key", consumerKey);
    				request.addGeneratedParam("oauth_nonce");
    				request.addParam("oauth_signature_method", "HMAC-SHA1");
    				request.addTimestamp("oauth_timestamp");
    				request.addParam("oauth_token", oauthToken);
    				request.addParam("oauth_version", "1.0");
    				request.addParam("photo_id", photoId);
    				request.addParam("photoset_id", albumId);

    				request.sign(consumerSecret + "&" + oauthTokenSecret);

    				// The outcome of this call does not affect the result; the upload already
    				// counts as done.
    				httpPostForm("https://api.flickr.com/services/rest?nojsoncallback=1&format=json&method=flickr.photosets.addPhoto", 
    					new NameValuePair[] { new NameValuePair("photo_id", photoId), new NameValuePair("photoset_id", albumId) }, 
    					new NameValuePair[] { new NameValuePair("Authorization", request.buildHeader()) }, true);
				}
    			result = true;
			} else {
				// A non-200 code or a cancel is thrown into the shared catch, which closes the
				// file and leaves result false.
				throw new Exception();
			}
		} catch (Exception e) {
			try {
				if (in != null) in.close();
			} catch (Exception e2) {
			}
		}

		return result;
	}

	@Override
	public void run() {
		try {
			// Handle the current state, then wait until signalled for the next one
			while (!cancelled) {
				// Cleared before the work so that a signal arriving while this state runs sets it
				// again and skips the wait below.
				pending = false;

				switch (state) {
				case State_CheckToken:
					// A valid stored token reports success at once; otherwise the callback is
					// given the authorization page, or told of failure if no request token came
					// back.
					if (!verifyLogin()) {
						String url = requestAuthorizationUrl();
						if (url != null) {
							uploader.openAuthPage(url);
						} else {
							uploader.onAuthResult(false);
						}
					} else {
						uploader.onAuthResult(true);
					}
					break;

				case State_LoadTokenFromServer:
					if (exchangeAccessToken()) {
						// continue skips the wait, so the freshly obtained token is tested at
						// once.
						state = TaskState.State_CheckToken;
						continue;
					}
					uploader.onAuthResult(false);
					break;

				case State_LoadAlbumList:
					boolean res = loadAlbumList();
					uploader.onAlbumsLoaded(res);
					break;

				case State_AddAlbum:
					// Album creation is not done here; the callback is always told it failed.
					uploader.onAlbumCreated(false, null);
					break;

				case State_UploadPhoto:
					uploader.onUploadFinished(uploadPhoto(), "");
					break;

				default:
					break;
				}

				if (cancelled) return;

				lock.lock();

				// Waits only if no signal came during the work, so a wakeup is not lost; after
				// waking, the loop handles whatever state is then set.
				if (!pending) {
					condition.await();
				}

				pending = false;
				lock.unlock();
			}

		} catch (Exception e) {
			// Any exception, including an interrupt during await, ends the loop after printing its
			// trace.
			e.printStackTrace();
		}
	}
}
