/*
 * Runs a background worker that authorizes a Twitter account with OAuth 1.0 HMAC-SHA1, then
 * uploads a photo to TwitPic and tweets the returned link. run() loops over the inherited state,
 * performs one step per pass, reports the result through the uploader callbacks, and waits on the
 * shared condition until woken. Authorization starts with verifyCredentials; if that fails,
 * requestAuthorizationUrl stores the request token, its secret and the nonce in fields that
 * exchangeAccessToken later reads to obtain the access token pair. Every request builds its own
 * signature base string and Authorization header by hand and reconfigures the one shared signer
 * before signing.
 */
package com.torsaria.dofcamera.flickr;

import com.torsaria.dofcamera.ServiceUploader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import oauth.signer.hmac.util.OAuthSigner;

import org.json.JSONObject;

public class TwitterPostTask extends BaseTask {

	/**
	 * Shared by every request; each method sets its base string and key immediately before calling
	 * getSignature, so that order within a method must be kept.
	 */
	private OAuthSigner signer = null;
	/**
	 * Access token pair, supplied by the caller and replaced by exchangeAccessToken; exposed
	 * through the getters above.
	 */
	private String token;
	private String tokenSecret;
	/**
	 * Temporary pair from requestAuthorizationUrl, used only to sign the access-token exchange.
	 */
	private String requestToken;
	private String requestTokenSecret;
	private String consumerKey;
	private String consumerSecret;
	private String callbackUrl;
	/**
	 * Kept from the request-token call; exchangeAccessToken reuses this value instead of
	 * generating a new nonce.
	 */
	private String nonce;
	/**
	 * Sent as the key field of the TwitPic multipart form.
	 */
	private String apiKey;
	

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	/**
	 * Stores the credentials; the initial signer key of consumerSecret alone is overwritten by
	 * every method before it signs.
	 */
	public TwitterPostTask(ServiceUploader callback, String token,
			String tokenSecret, String apiKey, String consumerKey,
			String consumerSecret, String callbackUrl) {
		super(callback);
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.apiKey = apiKey;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackUrl = callbackUrl;

		signer = new OAuthSigner();
		signer.setKey(consumerSecret);
	}

	/**
	 * Signs a GET to verify_credentials with the stored access token and treats any non-null reply
	 * from httpGet as valid credentials.
	 */
	private boolean verifyCredentials() {
		long timestamp = NetUtils.currentTimestamp();
		String nonce = NetUtils.generateNonce();

		String encodedUrl = NetUtils
				.percentEncode("https://api.twitter.com/1/account/verify_credentials.json");
		String encodedConsumerKey = NetUtils.percentEncode(consumerKey);
		String encodedNonce = NetUtils.percentEncode(nonce);
		String encodedToken = NetUtils.percentEncode(token);
		// Parameters appear in alphabetical order, joined by encoded '=' and '&' (%3D, %26), as
		// the OAuth 1.0 base string requires; a parameter out of order changes the signature.
		String baseString = "GET&"
				+ encodedUrl
				+ "&oauth_consumer_key%3D"
				+ encodedConsumerKey
				+ "%26oauth_nonce%3D"
				+ encodedNonce
				+ "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D"
				+ timestamp + "%26oauth_token%3D" + encodedToken
				+ "%26oauth_version%3D1.0";

		signer.setBaseString(baseString);
		// The signing key is the consumer secret and the token secret joined by '&'.
		signer.setKey(consumerSecret + "&" + tokenSecret);

		String headerString = "OAuth oauth_nonce=\"" + encodedNonce
				+ "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\""
				+ timestamp + "\", oauth_consumer_key=\"" + encodedConsumerKey
				+ "\", oauth_token=\"" + encodedToken + "\", oauth_signature=\""
				+ NetUtils.percentEncode(signer.getSignature())
				+ "\", oauth_version=\"1.0\"";
		NameValuePair[] headers = new NameValuePair[1];
		headers[0] = new NameValuePair("Authorization", headerString);

		String requestUrl = "https://api.twitter.com/1/account/verify_credentials.json";
		if (httpGet(requestUrl, headers) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Obtains a request token and returns the authorize URL for it, or null when the POST yields
	 * null; on success it also sets requestToken and requestTokenSecret for exchangeAccessToken.
	 */
	private String requestAuthorizationUrl() {
		String result = null;

		long timestamp = NetUtils.currentTimestamp();
		nonce = NetUtils.generateNonce();

		String encodedUrl = NetUtils
				.percentEncode("https://api.twitter.com/oauth/request_token");
		String encodedCallbackUrl = NetUtils.percentEncode(callbackUrl);
		// The callback is encoded twice for the base string, because the value is encoded once and
		// the whole parameter list is then encoded again; the header carries the single encoding.
		String encodedCallbackString = NetUtils
				.percentEncode(encodedCallbackUrl);
		String encodedConsumerKey = NetUtils.percentEncode(consumerKey);
		String encodedNonce = NetUtils.percentEncode(nonce);
		String baseString = "POST&"
				+ encodedUrl
				+ "&oauth_callback%3D"
				+ encodedCallbackString
				+ "%26oauth_consumer_key%3D"
				+ encodedConsumerKey
				+ "%26oauth_nonce%3D"
				+ encodedNonce
				+ "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D"
				+ timestamp + "%26oauth_version%3D1.0";

		signer.setBaseString(baseString);
		// No token secret exists yet, so the key is the consumer secret followed by a bare '&'.
		signer.setKey(consumerSecret + "&");

		String headerString = "OAuth oauth_nonce=\"" + encodedNonce
				+ "\", oauth_callback=\"" + encodedCallbackUrl
				+ "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\""
				+ timestamp + "\", oauth_consumer_key=\"" + encodedConsumerKey
				+ "\", oauth_signature=\""
				+ NetUtils.percentEncode(signer.getSignature())
				+ "\", oauth_version=\"1.0\"";
		NameValuePair[] headers = new NameValuePair[1];
		headers[0] = new NameValuePair("Authorization", headerString);

		String requestUrl = "https://api.twitter.com/oauth/request_token";
		String tokenInfo = httpPostForm(requestUrl, null, headers, true);
		if (tokenInfo != null) {
			// Positional parse, e.g. "oauth_token=abc&oauth_token_secret=xyz&more": the first '&'
			// is at 15, the token is substring(12,15) = "abc", and the secret starts at 20+15 = 35
			// and runs to the next '&' at 38, giving "xyz".
			int separatePos = tokenInfo.indexOf('&');
			int equalPos = ("oauth_token=").length();
			requestToken = tokenInfo.substring(equalPos, separatePos);
			equalPos = ("&oauth_token_secret=").length() + separatePos;
			// The token must come first and the secret second, with a further '&' field after the
			// secret; otherwise indexOf returns -1 and substring throws.
			separatePos = tokenInfo.indexOf('&', separatePos + 1);
			requestTokenSecret = tokenInfo.substring(equalPos, separatePos);
			requestUrl = "https://api.twitter.com/oauth/authorize?oauth_token="
					+ requestToken;
			result = requestUrl;
		}

		return result;
	}

	/**
	 * Needs requestAuthorizationUrl to have run first, for requestToken, requestTokenSecret and
	 * nonce; it asks the callback server for the verifier keyed by the request token, and returns
	 * false if either request yields null.
	 */
	private boolean exchangeAccessToken() {
		boolean result = false;

		String verifier = getPlain(callbackUrl + "?sid="
				+ requestToken);
		if (verifier != null) {
			long timestamp = NetUtils.currentTimestamp();

			String encodedUrl = NetUtils
					.percentEncode("https://api.twitter.com/oauth/access_token");
			String encodedConsumerKey = NetUtils.percentEncode(consumerKey);
			String encodedNonce = NetUtils.percentEncode(nonce);
			String encodedToken = NetUtils.percentEncode(requestToken);
			String encodedVerifier = NetUtils.percentEncode(verifier);

			String baseString = "POST&"
					+ encodedUrl
					+ "&oauth_consumer_key%3D"
					+ encodedConsumerKey
					+ "%26oauth_nonce%3D"
					+ encodedNonce
					+ "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D"
					+ timestamp + "%26oauth_token%3D" + encodedToken
					+ "%26oauth_verifier%3D" + encodedVerifier
					+ "%26oauth_version%3D1.0";

			signer.setBaseString(baseString);
			// Signed with the request token secret, not the access token secret.
			signer.setKey(consumerSecret + "&" + requestTokenSecret);
			String sig = NetUtils.percentEncode(signer.getSignature());
			String headerString = "OAuth oauth_nonce=\""
					+ encodedNonce
					+ "\", oauth_signature_method=\"HMAC-SHA1\""
					+ ", oauth_timestamp=\"" + timestamp + "\""
					+ ", oauth_consumer_key=\"" + encodedConsumerKey
					+ "\", oauth_token=\"" + encodedToken
					+ "\", oauth_verifier=\"" + encodedVerifier
					+ "\", oauth_signature=\"" + sig
					+ "\", oauth_version=\"1.0\"";
			NameValuePair[] headers = new NameValuePair[1];
			headers[0] = new NameValuePair("Authorization", headerString);

			String requestUrl = "https://api.twitter.com/oauth/access_token";
			String tokenInfo = httpPostForm(requestUrl, null, headers, true);
			if (tokenInfo != null) {
				int separatePos = tokenInfo.indexOf('&');
				// Same positional parse as for the request token, so the reply also needs a field
				// after the secret.
				token = tokenInfo.substring(("oauth_token=").length(),
						separatePos);
				tokenSecret = tokenInfo.substring(separatePos
						+ ("&oauth_token_secret=").length(),
						tokenInfo.indexOf('&', separatePos + 1));
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns true only when the upload answers 200, is not cancelled, parses as JSON and the
	 * status POST yields a non-null reply; any exception leaves it false.
	 */
	private boolean uploadPhotoAndTweet() {
		boolean result = false;
		
		uploader.showProgress();

		long timestamp = NetUtils.currentTimestamp();
		String nonce = NetUtils.generateNonce();

		String encodedUrl = NetUtils
				.percentEncode("https://api.twitter.com/1/account/verify_credentials.json");
		String encodedConsumerKey = NetUtils.percentEncode(consumerKey);
		String encodedNonce = NetUtils.percentEncode(nonce);
		String encodedToken = NetUtils.percentEncode(token);
		// This signature covers a GET to verify_credentials, not the TwitPic URL; TwitPic receives
		// it with X-Auth-Service-Provider so it can check the user with Twitter (OAuth Echo).
		String baseString = "GET&"
				+ encodedUrl
				+ "&oauth_consumer_key%3D"
				+ encodedConsumerKey
				+ "%26oauth_nonce%3D"
				+ encodedNonce
				+ "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D"
				+ timestamp + "%26oauth_token%3D" + encodedToken
				+ "%26oauth_version%3D1.0";

		signer.setBaseString(baseString);
		signer.setKey(consumerSecret + "&" + tokenSecret);

		String headerString = "OAuth realm=\"http://api.twitter.com/\", oauth_nonce=\""
				+ encodedNonce
				+ "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\""
				+ timestamp
				+ "\", oauth_consumer_key=\""
				+ encodedConsumerKey
				+ "\", oauth_token=\""
				+ encodedToken
				+ "\", oauth_signature=\""
				+ NetUtils.percentEncode(signer.getSignature())
				+ "\", oauth_version=\"1.0\"";
		
		
		
		HttpURLConnection connection;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		FileInputStream fileInputStream = null;

		int bytesRead;
		long totalWritten = 0;
		byte[] buffer;

		String url = "https://api.twitpic.com/2/upload.json";
		String twoHyphens = "--";

		Hashtable<String, String> text = new Hashtable<String, String>();
		text.put("key", apiKey);
		text.put("message", message);
		String requestStart = multipartHeader(BOUNDARY, text, "media", NetUtils.getFileName(imagePath), NetUtils.mimeType(imagePath));
		String requestEnd = "\r\n" + twoHyphens + BOUNDARY + twoHyphens + "\r\n";

		try {
			long fileLen = NetUtils.fileSize(imagePath);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Fixed-length streaming needs the exact body size up front, e.g. a 1000-byte file
			// with a 200-byte header part and a 50-byte closing boundary gives 1250.
			long requestLength = fileLen + requestStart.getBytes().length + requestEnd.getBytes().length;
			connection.setFixedLengthStreamingMode((int)requestLength);
			
			connection.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Confirguration/CLDC-1.0");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary="
							+ BOUNDARY);
			connection.setRequestProperty("Content-Length", Long.toString(requestLength));
			
			connection.setRequestProperty("Authorization", headerString);
			connection.setRequestProperty("X-Auth-Service-Provider",  "https://api.twitter.com/1/account/verify_credentials.json");
			

			outputStream = connection.getOutputStream();

			
			// Progress starts at zero and is updated after each buffer, measured in file bytes
			// only.
			uploader.updateProgress(0, fileLen);
			
			buffer = new byte[BUFFER_SIZE];
			fileInputStream = new FileInputStream(imagePath);

			outputStream.write(requestStart.getBytes());
			// On cancellation the loop stops early; the check after the closing boundary then
			// skips reading the response, so result stays false.
			while ((bytesRead = fileInputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
				totalWritten += bytesRead;
				
				uploader.updateProgress(totalWritten, fileLen);
				
				if (cancelled) {
					break;
				}
			}

			outputStream.write(requestEnd.getBytes());

			fileInputStream.close();
			// A non-200 status also leaves result false without reading the body.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && cancelled == false) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();

				inputStream = connection.getInputStream();

				int ch;
				while ((ch = inputStream.read()) != -1) {
					b.write(ch);
				}

				inputStream.close();
				outputStream.close();
				connection.disconnect();

				// Decoded as UTF-8; getString throws if "url" or "text" is missing, which lands in
				// the catch below.
				JSONObject j = new JSONObject(b.toString("UTF-8"));
				
				String photoUrl = j.getString("url");
				String oldMessage = j.getString("text");
				// E.g. text "Sunset" and url U give "Sunset U"; an empty text gives " U", trimmed
				// to "U".
				message = oldMessage + " " + photoUrl;
				message = message.trim();
				if (photoUrl != null) {
					long ts = NetUtils.currentTimestamp();
					String n = NetUtils.generateNonce();
			
					String requestBaseUrl = "https://api.twitter.com/1/statuses/update.json";
					encodedUrl = NetUtils.percentEncode(requestBaseUrl);
					encodedConsumerKey = NetUtils.percentEncode(consumerKey);
					encodedNonce = NetUtils.percentEncode(n);
					encodedToken = NetUtils.percentEncode(token);
					// status sorts after oauth_version, so it is appended last; its value is
					// encoded twice as part of the base string.
					baseString = "POST&"
							+ encodedUrl
							+ "&oauth_consumer_key%3D"
							+ encodedConsumerKey
							+ "%26oauth_nonce%3D"
							+ encodedNonce
							+ "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D"
							+ ts + "%26oauth_token%3D" + encodedToken
							+ "%26oauth_version%3D1.0%26status%3D"
							+ NetUtils.percentEncode(NetUtils.percentEncode(message));
			
					signer.setBaseString(baseString);
					signer.setKey(consumerSecret + "&" + tokenSecret);
			
					String statusHeader = "OAuth oauth_nonce=\"" + encodedNonce
							+ "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\""
							+ ts + "\", oauth_consumer_key=\"" + encodedConsumerKey
							+ "\", oauth_token=\"" + encodedToken
							+ "\", oauth_signature=\""
							+ NetUtils.percentEncode(signer.getSignature())
							+ "\", oauth_version=\"1.0\"";
					NameValuePair[] headers = new NameValuePair[1];
					headers[0] = new NameValuePair("Authorization", statusHeader);
			
					String requestUrl = "https://api.twitter.com/1/statuses/update.json";
					NameValuePair[] params = new NameValuePair[1];
					// The status sent in the form is the same message that was signed, so the two
					// must stay identical.
					params[0]= new NameValuePair("status", message);
					String response = httpPostForm(requestUrl, params, headers, true);
					if (response != null) {
						result = true;
					}
				}
			}
			
			
		} catch (Exception ex) {
			// Any failure during upload or tweet reports false
			try {
				// Only the file stream is closed on failure.
				if (fileInputStream != null) fileInputStream.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * One worker loop: each pass handles the current state once, then sleeps on the condition
	 * until another thread signals it or cancels.
	 */
	@Override
	public void run() {

		try {
			while (cancelled == false) {
				// Cleared before each step; if it is true again when the lock is taken below, the
				// wait is skipped.
				pending = false;
				switch (state) {
				case State_CheckToken:
					if (!verifyCredentials()) {
						String url = requestAuthorizationUrl();
						if (url != null) {
							// The user authorizes in the browser; this thread then waits below
							// until signalled.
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
						// continue skips the wait and reruns CheckToken at once, which verifies
						// the new access token.
						state = TaskState.State_CheckToken;
						continue;
					} else {
						uploader.onAuthResult(false);

					}
					break;

				// These two states only report failure.
				case State_LoadAlbumList:
					uploader.onAlbumsLoaded(false);
					break;

				case State_AddAlbum:
					uploader.onAlbumCreated(false, null);
					break;

				case State_UploadPhoto:
					boolean retVal = uploadPhotoAndTweet();
					uploader.onUploadFinished(retVal, "");
					break;
				}

				// Leaves without waiting when cancelled during the step.
				if (cancelled) {
					break;
				}

				lock.lock();
				if (pending == false) {
					// await releases the lock while waiting; an interruption throws and ends the
					// loop through the catch below.
					condition.await();
				}
				pending = false;
				lock.unlock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
